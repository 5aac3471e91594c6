/*
 * Turns a CMP PKIStatusInfo, alone or inside an ErrorMsgContent, into a status code, a failure
 * info code and the server's text, and maps the codes to names for messages. verity is the check
 * callers use: any status other than granted throws IllegalStateException with the toString
 * summary. Each instance holds the state from one construction, and reset returns it to the
 * granted defaults.
 */
package com.sg.welleza.api.cmp2.impl;

import org.bouncycastle.asn1.cmp.ErrorMsgContent;
import org.bouncycastle.asn1.cmp.PKIFailureInfo;
import org.bouncycastle.asn1.cmp.PKIFreeText;
import org.bouncycastle.asn1.cmp.PKIStatusInfo;

/**
 * PKIStatusInfo 에 대한 파서
 */
public class PKIStatusInfoParser {
	/**
	 * statusCode defaults to 0 (granted); failureInfoCode -1 means no failure info was recorded.
	 */
	private int statusCode = 0;
	private String statusString;
	private int failureInfoCode = -1;

	/**
	 * build statusInfo using the error message contents of the response message<br>
	 * statusString과 errorDetails 값이 머지된다.
	 * 
	 * @param errMsgContent
	 */
	 public PKIStatusInfoParser(ErrorMsgContent errMsgContent) {
		this(errMsgContent.getPKIStatusInfo());

		// Only the first errorDetails string is appended, after any status text. For example,
		// status text "A\r\n" plus details "B" gives "A\r\nB\r\n". When the status is granted,
		// statusString is still null, so only the details remain.
		statusString = (statusString == null ? "" : statusString)
				+ ((errMsgContent.getErrorDetails() == null) ? "" 
				: errMsgContent.getErrorDetails().getStringAt(0).getString() + "\r\n");

	}

	/**
	 * @param statusInfo : ASN.1 구조의 로그에 출력할 응답서버 상태정보
	 */
	public PKIStatusInfoParser(PKIStatusInfo statusInfo) {
		statusCode = statusInfo.getStatus().intValue();
		// 0 : granted
		if(statusCode == 0) {
			// A granted status skips failInfo and text, leaving failureInfoCode at -1 and
			// statusString null.
			return;
		}

		if(statusInfo.getFailInfo() != null) {
			// The int that failureBit returns is the code getFailureInfo(int) turns into a name.
			failureInfoCode = com.sg.welleza.api.cmp.PKIStatusInfoParser.failureBit(statusInfo.getFailInfo());
		}
		PKIFreeText serverMsg = statusInfo.getStatusString();

		if(serverMsg != null) {
			StringBuffer sb = new StringBuffer();
			// Each non-null string is followed by CRLF, and null entries are skipped.
			for(int i=0; i<serverMsg.size(); i++) {
				if(serverMsg.getStringAt(i) != null) {
					sb.append(serverMsg.getStringAt(i).getString() + "\r\n");
				}
			}
			statusString = sb.toString();
		}
	}

	public String getFailureInfo() {
		return getFailureInfo(failureInfoCode);
	}

	/**
	 * 전달된 failureInfoCode(<code>PKIFailureInfo</code>)값을 문자열로 변환<br>
	 * 전달된 값이 PKIFailureInfo 값의 범위를 벗어난 경우 에러처리함.
	 * 
	 * @param failureInfoCode
	 * @return : error string
	 */
	String getFailureInfo(int failureInfoCode) {
		String status = null;

		// Only codes 0 to 9 have names. Anything else, including the -1 default, throws, so the
		// no-argument getFailureInfo must only be used when a code was recorded.
		switch(failureInfoCode) {
			case 0: status = "badAlg";
				break;
			case 1: status = "badMessageCheck";
				break;
			case 2: status = "badRequest";
				break;
			case 3: status = "badTime";
				break;
			case 4: status = "badCertId";
				break;
			case 5: status = "badDataFormat";
				break;
			case 6: status = "wrongAuthority";
				break;
			case 7: status = "incorrectData";
				break;
			case 8: status = "missingTimeStamp";
				break;
			case 9: status = "badPOP";
				break;
			default:
				throw new IllegalArgumentException("Invalid PKIFailureInfo Data: " +
						new PKIFailureInfo(failureInfoCode).toString());
		}

		return status;
	}

	/**
	 * get PKI Failure Info Code
	 * @return failureInfoCode
	 */
	public int getFailureInfoCode() {
		return this.failureInfoCode;
	}

	/**
	 * 전달된 statusCode<code>(PKIStatus)</code>를 문자열로 변환<br>
	 * 전달된 값이 PKIStatus 값에 일치하지 않는 것은 무조건 에러처리함.
	 * 
	 * @param statusCode
	 * @return : error string
	 */
	String getPKIStatus(int statusCode) {
		String status = null;

		// Codes 0 to 6 have names and any other value throws.
		switch(statusCode) {
			case 0: status = "granted";
				break;
			case 1: status = "grantedWithMods";
				break;
			case 2: status = "rejection";
				break;
			case 3: status = "waiting";
				break;
			case 4: status = "revocationWaring";
				break;
			case 5: status = "revocationNotification";
				break;
			case 6: status = "keyUpdateWarning";
				break;
			default:
				throw new IllegalArgumentException("Invalid PKIStatus Data: " + statusCode);
		}

		return status;
	}

	public String getStatus() {
		return getPKIStatus(statusCode);
	}

	public int getStatusCode() {
		return statusCode;
	}

	public String getStatusString() {
		return statusString;
	}

	public void reset() {
		// These are the same defaults a new instance starts with.
		statusCode = 0;
		failureInfoCode = -1;
		statusString = null;
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		
		// getStatus throws IllegalArgumentException for a status outside 0 to 6, so toString, and
		// verity through it, fail that way instead.
		sb.append(getStatus() + ": ");
		// This guard avoids the exception getFailureInfo throws for the -1 default.
		if(getFailureInfoCode() >= 0) {
			sb.append(getFailureInfo() + ", ");
		}
		if(statusString != null) {
			sb.append(statusString);
		}

		return sb.toString();
	}
	
	public void verity() {
		// Every status except granted fails, including grantedWithMods (1).
		if(statusCode != 0) {
			throw new IllegalStateException(toString());
		}
	}
}
