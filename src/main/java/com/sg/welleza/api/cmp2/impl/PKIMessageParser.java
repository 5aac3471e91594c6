package com.sg.welleza.api.cmp2.impl;

import java.io.IOException;
import com.sg.welleza.api.cmp.PKIMessageCommon;
import com.sg.welleza.api.cmp.PKIMessageType;
import com.sg.welleza.api.cmp.UserInfo;
import org.bouncycastle.asn1.cmp.CMPObjectIdentifiers;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.cmp.CMPCertificate;
import org.bouncycastle.asn1.cmp.ErrorMsgContent;
import org.bouncycastle.asn1.cmp.PKIBody;
import org.bouncycastle.asn1.cmp.PKIHeader;
import org.bouncycastle.asn1.cmp.PKIMessage;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import com.ellazo.security.util.OID;
import com.sg.welleza.api.crypto.SGSignVerifier;
import com.sg.welleza.api.exception.SGCryptoException;
import com.sg.welleza.api.exception.SGException;
import com.sg.welleza.api.key.SGCertificate;
import com.sg.welleza.api.key.SGCertificateFactory;
import com.sg.welleza.common.util.ByteUtils;

/**
 * 응답 PKIMessage에 대한 파싱 및 검증처리<br>
 */
public class PKIMessageParser extends PKIMessageCommon implements PKIMessageType {
	private PKIMessage pkiMsg;
	
	private PKIMessage requestMessage = null;
	private SGCertificate issuerCert = null;
		
	/**
	 * @param userInfo
	 */
	public PKIMessageParser(UserInfo userInfo){
		this(userInfo.getReferNumber(), userInfo.getAuthCode());
	}
	/**
	 * @param referenceNumber
	 * @param authCode
	 */
	public PKIMessageParser(String referenceNumber, String authCode) {
		this(referenceNumber, authCode == null ? null : authCode.getBytes());
	}
	/**
	 * @param referenceNumber
	 * @param authCode
	 */
	public PKIMessageParser(String referenceNumber, byte[] authCode) {
		super(referenceNumber, authCode);
	}

	/**
	 * 응답의 ASN.1구조의 ErrorMsgContent 바디에 대한 유효성 체크
	 */
	private void checkError() {
		// 23 : error 메시지 바디
		if(pkiMsg.getBody().getType() != 23) {
			return;
		}

		ErrorMsgContent body = ErrorMsgContent.getInstance(pkiMsg.getBody().getContent());
		PKIStatusInfoParser statusInfo = new PKIStatusInfoParser(body);
		statusInfo.verity();
	}

	/**
	 * 전달된 메시지의 protection 값을 MAC으로 검증
	 * @throws SGCryptoException
	 */
	private void verifyMac() throws SGCryptoException {
		if(!ByteUtils.equals(generateMac(pkiMsg.getHeader(),
					pkiMsg.getBody()), pkiMsg.getProtection().getBytes())) {
			throw new IllegalStateException("protection verify failure!");
		}
	}

	/**
	 * 전달된 메시지의 recipNonce값에 대한 유효성 체크
	 */
	private void verifyNonce() {
		if( requestMessage == null || requestMessage.getHeader().getSenderNonce() == null ) {
			return;
		}
		if(!ByteUtils.equals(requestMessage.getHeader().getSenderNonce().getOctets(),
				pkiMsg.getHeader().getRecipNonce().getOctets())) {
			throw new IllegalStateException("Nonce Verify Failure!");
		}
	}

	/**
	 * 메시지의 protection 값을 서명으로 검증
	 * @throws SGException
	 */
	private void verifySign() throws SGException {
		SGSignVerifier verifier = new SGSignVerifier(OID.getAlgName(protectionAlg.getObjectId().getId()));
		SGCertificate cert;
		// extraCerts가 있으면 첫 인증서로, 없으면 issuerCert로 검증
		if(pkiMsg.getExtraCerts() == null 
				|| pkiMsg.getExtraCerts()[0] == null) {
			cert = this.issuerCert;
		}else {
			CMPCertificate _cert = pkiMsg.getExtraCerts()[0];
			SGCertificateFactory certFactory = SGCertificateFactory.getInstance("NPKI");
			cert = certFactory.generateCertificate(_cert.getX509v3PKCert().getDEREncoded());			
			// The CA's own certificate needs no chain check; any other must be issued by it.
			if (!ByteUtils.equals(cert.getEncoded(), this.issuerCert.getEncoded())) {
				SGSignVerifier certVerifier = new SGSignVerifier(OID.getAlgName(
						_cert.getX509v3PKCert().getSignatureAlgorithm().getObjectId().getId()));
				certVerifier.init(this.issuerCert);
				certVerifier.update(_cert.getX509v3PKCert().getTBSCertificate().getDEREncoded());
				if (!certVerifier.verify(_cert.getX509v3PKCert().getSignature().getBytes()))
					throw new IllegalStateException("protection verify failure!");
			}
		}
		verifier.init(cert);
		verifier.update(getProtectedPart(getHeader(), getBody()));
		if (!verifier.verify(pkiMsg.getProtection().getBytes()))
			throw new IllegalStateException("protection verify failure!");
	}

	/**
	 * 파싱된 pkiMsg가 가진 CMP body(PKIBody)에 대한 getter
	 * @return 메시지 body(PKIBody)
	 */
	public PKIBody getBody() {
		return pkiMsg.getBody();
	}
	/**
	 * 파싱된 pkiMsg가 가진 CMP header(PKIHeader)에 대한 getter
	 * @return 메시지 header(PKIHeader)
	 */
	public PKIHeader getHeader() {
		return pkiMsg.getHeader();
	}

	/**
	 * 전달된 데이터를 pkiMsg로 hold하고 pkiMsg의 필드중 일부(현재 protectionAlg)를 검증하기 위해
	 * ProtectedPKIMessage에 해당 내용을 전달함
	 * 
	 * @param encodedMessage : 응답메시지(PKIMessage)
	 */
	public void parse(byte[] encodedMessage) throws IOException {
		ASN1InputStream in = new ASN1InputStream(encodedMessage);
		pkiMsg = PKIMessage.getInstance(in.readObject());
		this.protectionAlg = pkiMsg.getHeader().getProtectionAlg();
	}
	
	/**
	 * @param issuerCert
	 */
	public void setIssuerCert(SGCertificate issuerCert) {
		this.issuerCert = issuerCert;
	}	
	
	/**
	 * 요청메시지
	 * @param requestMessage
	 */
	public void setRequestMessage(PKIMessage requestMessage) {
		this.requestMessage = requestMessage;
	}
	
	/**
	 * pkiMsg의 header에 설정된 protectionAlg에 대한 OID에 따라 protection 값에 대한 검증 수행<br>
	 * - id-PasswordBasedMac : Mac 값으로 검증<br>
	 * - sha1/sha256/sha512WithRSAEncryption : 서명 검증<br>
	 * @throws SGException
	 */
	public void verify() throws SGException {
		if (pkiMsg.getHeader().getProtectionAlg() == null) {
			if(pkiMsg.getProtection() == null){
				checkError();
				// Only the CA certificate answer (genp) and an error may come unprotected.
				if(pkiMsg.getBody().getType() != 22 && pkiMsg.getBody().getType() != 23) {
					throw new IllegalStateException("protection verify failure!");
				}
				verifyNonce();
				return;
			}
			verifyMac();
		} else if (pkiMsg.getHeader().getProtectionAlg().getObjectId().
				equals(CMPObjectIdentifiers.passwordBasedMac)) {
			verifyMac();
		}
		else if (pkiMsg.getHeader().getProtectionAlg().getObjectId().
				equals(PKCSObjectIdentifiers.sha1WithRSAEncryption) || pkiMsg.getHeader().
				getProtectionAlg().getObjectId().equals(PKCSObjectIdentifiers.sha256WithRSAEncryption) ||
				pkiMsg.getHeader().getProtectionAlg().getObjectId().equals(PKCSObjectIdentifiers.sha512WithRSAEncryption) ) {
			verifySign();
		} else {
			throw new IllegalArgumentException("cannot supported protection algorithm. oid="
					+ pkiMsg.getHeader().getProtectionAlg().getObjectId().getId());
		}
		verifyNonce();
		checkError();
	}
}
