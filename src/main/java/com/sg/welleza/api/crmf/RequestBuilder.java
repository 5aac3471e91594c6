/*
 * Factory and base for the CMP request builders. getInstance maps a body type number to a builder
 * bound to the user, and getRequest turns a map of settings into the PKI message. The keys of the
 * map differ by builder: the commands pass, for example, "issuerCert" and "keyBackup" for
 * issuance, and "SenderNonce", "RecipNonce", "SessionKey" or "PrivateKey" for pkiconf.
 */
package com.sg.welleza.api.crmf;

import com.sg.welleza.api.cmp.CMPException;
import com.sg.welleza.api.cmp.UserInfo;
import com.sg.welleza.api.crmf.impl.GEMM;
import com.sg.welleza.api.crmf.impl.IR;
import com.sg.welleza.api.crmf.impl.KRR;
import com.sg.welleza.api.crmf.impl.KUR;
import com.sg.welleza.api.crmf.impl.PKICONF;
import com.sg.welleza.api.crmf.impl.RR;

import java.util.Map;

import org.bouncycastle.asn1.cmp.PKIMessage;

/**
 * Builds the request PKI message of a CMP body type for a user.
 */
public abstract class RequestBuilder {
	protected UserInfo userInfo;

	protected RequestBuilder(UserInfo userInfo) {
		this.userInfo = userInfo;
	}

	/**
	 * The builder of the body type: 0 ir, 7 kur, 9 krr, 11 rr, 19 pkiconf, 21 genm.
	 */
	public static RequestBuilder getInstance(int bodyType, UserInfo userInfo) {
		switch (bodyType) {
		case 0:
			return new IR(userInfo);
		case 7:
			return new KUR(userInfo);
		case 9:
			return new KRR(userInfo);
		case 11:
			return new RR(userInfo);
		case 19:
			return new PKICONF(userInfo);
		case 21:
			return new GEMM(userInfo);
		// Response types such as 1 (ip) or 24 (certConf) are not built and land here.
		default:
			throw new IllegalArgumentException("not supported body type: " + bodyType);
		}
	}

	/** The request, made with the given settings. */
	public abstract PKIMessage getRequest(Map params) throws CMPException;
}
