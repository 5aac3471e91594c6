/*
 * Saves the results of a successful CMP exchange by passing the map's caPubs, signCert and kmCert
 * entries to BioInfoCMPUtil.saveIssuedCerts, together with the util, user info, seed and tag given
 * to the constructor.
 */
package com.ellazo.android.exp.fido.authenticator.kfido;

import com.sg.welleza.api.cmp.CMPEventListener;
import com.sg.welleza.api.cmp.CMPException;
import com.sg.welleza.api.cmp.UserInfo;
import com.sg.welleza.api.key.SGCertificate;

import java.util.Map;

final class CmpTracingSuccessListener implements CMPEventListener
{
	private BioInfoCMPUtil util = null;
	private UserInfo userInfo = null;
	private byte[] seed = null;
	private String tag = null;

	CmpTracingSuccessListener(BioInfoCMPUtil util, UserInfo userInfo, byte[] seed, String tag)
	{
		this.util = util;
		this.userInfo = userInfo;
		this.seed = seed;
		this.tag = tag;
	}

	@Override
	public final void onSuccess(Object response)
			throws CMPException
	{
		Map map = (Map) response;
		try
		{
			BioInfoCMPUtil.saveIssuedCerts(this.util, this.userInfo, (byte[])map.get("caPubs"), (SGCertificate) map.get("signCert"), (SGCertificate) map.get("kmCert"), this.seed, this.tag);
		}
		catch (Exception e)
		{
			// The trace is printed before wrapping, so the failure leaves a record even if the
			// CMPException is later swallowed.
			e.printStackTrace();
			throw new CMPException(e);
		}
	}
}
