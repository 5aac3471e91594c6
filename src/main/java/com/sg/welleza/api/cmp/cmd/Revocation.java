/*
 * Sends a certificate revocation request over a CMP connection and checks the reply. The caller
 * gives user info to the constructor, must call setConnection, and normally calls setIssuerCert
 * and setReason, before calling execute. execute builds request type 11 with the reason in an
 * extension map and sends its DER encoding. It then parses and verifies the reply against the
 * issuer certificate and the sent request, requires body type 12, and checks every status entry
 * before firing the success event.
 */
package com.sg.welleza.api.cmp.cmd;

import org.bouncycastle.asn1.cmp.PKIMessage;
import org.bouncycastle.asn1.cmp.PKIStatusInfo;
import org.bouncycastle.asn1.cmp.RevRepContent;
import com.sg.welleza.api.cmp.CMPCommand;
import com.sg.welleza.api.cmp.CMPConnection;
import com.sg.welleza.api.cmp.CMPException;
import com.sg.welleza.api.cmp.PKIMessageParser;
import com.sg.welleza.api.cmp.PKIMessageType;
import com.sg.welleza.api.cmp.PKIStatusInfoParser;
import com.sg.welleza.api.cmp.UserInfo;
import com.sg.welleza.api.crmf.RequestBuilder;
import com.sg.welleza.api.exception.SGCryptoException;
import com.sg.welleza.api.exception.SGException;
import com.sg.welleza.api.key.SGCertificate;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * 인증서를 폐지하기 위한 명령어
 */
public class Revocation extends Command implements CMPCommand, PKIMessageType
{
	public static final int FROM_CA = 1;
	public static final int FROM_USER = 0;

	/**
	 * 인증기관과의 접속매개자
	 */
	private CMPConnection conn;

	/**
	 * 폐지하고자 하는 발급자(CA)의 인증서
	 */
	private SGCertificate issuerCert;

	/**
	 * 폐지 사유
	 */
	private int reasonFlag = 64;

	/**
	 * 사용자 정보
	 */
	private UserInfo userInfo;

	/**
	 * 사용자 정보를 설정한다.
	 * 
	 * @param userInfo 유저 정보
	 */
	public Revocation(UserInfo userInfo)
	{
		this.userInfo = userInfo;
	}

	/**
	 * 폐지요청명령을 실행한다.
	 */
	@Override
	public void execute() throws CMPException
	{
		// This check runs before anything is built, so a missing connection fails with
		// IllegalStateException instead of being wrapped in CMPException.
		if(conn == null)
			throw new IllegalStateException("Connection is not set");

		try
		{
			Map extMap = new HashMap();
			// The reason is 64 unless setReason was called, and it is passed unchanged under the
			// ReasonFlag key.
			extMap.put("ReasonFlag", new Integer(reasonFlag));
			// 11: 폐지 요청 메시지
			PKIMessage requestMessage = RequestBuilder.getInstance(11, userInfo).getRequest(extMap);
			byte[] b = conn.sendAndReceive(requestMessage.getDEREncoded());
			PKIMessageParser rpkiMessage = new PKIMessageParser(userInfo);
			rpkiMessage.setIssuerCert(issuerCert);
			// The parser receives the exact request object that was sent, together with the issuer
			// certificate from setIssuerCert, which is still null if that setter was never called.
			rpkiMessage.setRequestMessage(requestMessage);
			rpkiMessage.parse(b);
			rpkiMessage.verify();
			// 12: 폐지 응답 메시지
			if(rpkiMessage.getBody().getType() != 12)
				throw new IllegalStateException("Invalid Response TagNo=" + rpkiMessage.getBody().getType());

			RevRepContent revRepContent = RevRepContent.getInstance(rpkiMessage.getBody().getContent().getDERObject());
			PKIStatusInfo[] status = revRepContent.getStatus();
			// Every status entry must pass: the first one whose verity call throws ends the loop,
			// and eventOnSuccess is then never reached.
			for(int i = 0; i < status.length; i++)
			{
				PKIStatusInfoParser statusInfo = new PKIStatusInfoParser(status[i]);
				statusInfo.verity();
			}

			eventOnSuccess(null);
		} catch(IOException e)
		{
			// Only IOException, SGCryptoException and SGException are wrapped; the
			// IllegalStateException for a wrong body type propagates as it is.
			throw new CMPException(e);
		} catch(SGCryptoException e)
		{
			throw new CMPException(e);
		} catch(SGException e)
		{
			throw new CMPException(e);
		}
	}

	public void setConnection(CMPConnection conn)
	{
		this.conn = conn;
	}

	/**
	 * CA의 인증서를 설정한다.
	 * 
	 * @param caCert CA의 인증서
	 */
	public void setIssuerCert(SGCertificate caCert)
	{
		this.issuerCert = caCert;
	}

	/**
	 * 폐지원인을 설정한다.
	 * 
	 * @param reason 폐지원인
	 */
	public void setReason(int reason)
	{
		this.reasonFlag = reason;
	}

	public void setUserInfo(UserInfo userInfo)
	{
		this.userInfo = userInfo;
	}
}
