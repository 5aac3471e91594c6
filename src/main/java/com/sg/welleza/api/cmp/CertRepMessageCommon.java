/*
 * Shared checks for CMP certificate response messages. checkPKIStatusInfo lets a granted status
 * pass silently and turns any other status into an IllegalStateException. That exception's text is
 * built from the status name, the failure reason and the server's free text, using the lookup
 * methods below. Subclasses call it before extracting certificates, so a rejected response never
 * reaches extraction.
 */
package com.sg.welleza.api.cmp;

import org.bouncycastle.asn1.cmp.PKIFailureInfo;
import org.bouncycastle.asn1.cmp.PKIFreeText;
import org.bouncycastle.asn1.cmp.PKIStatusInfo;

import java.io.UnsupportedEncodingException;

/**
 * <P>
 * DESC : CertRep Message Info List Class
 * </P>
 * 
 * <P>
 * SC_TB
 * </P>
 * 
 */
public class CertRepMessageCommon {

	void checkPKIStatusInfo(PKIStatusInfo statusInfo) {
		int status;
		String freeText;

		status = statusInfo.getStatus().intValue();
		// Free text is computed even for granted statuses, although it is used only on failure.
		freeText = this.getFreeTextMessage(statusInfo);
		StringBuffer sb;
		
		switch (status) {
		// granted, grantedWithMods
		case 0:
		case 1: {
			break;
		}
		default: {
			sb = new StringBuffer();
			// A status outside 0 to 6 makes getPKIStatusString throw IllegalArgumentException, so
			// such a response ends with that exception instead of the IllegalStateException below.
			// For example, status 2 with a badPOP failure yields rejection: badPOP, followed by
			// the free text.
			sb.append(this.getPKIStatusString(status) + ": ");
			if(statusInfo.getFailInfo() != null) {
				// The failure bit string is reduced to one number by
				// PKIStatusInfoParser.failureBit and then named; an unmapped number throws
				// IllegalArgumentException.
				sb.append(this.getFailureInfoString(PKIStatusInfoParser.failureBit(statusInfo.getFailInfo())) + ", ");
			}
			sb.append(freeText);
			throw new IllegalStateException(sb.toString());
		}
		}
	}

	/**
	 * Maps failure numbers 0 through 9 to PKIFailureInfo names; any other value throws.
	 */
	String getFailureInfoString(int value) {
		switch (value) {
		case 0:
			return "badAlg";
		case 4:
			return "badCertId";
		case 5:
			return "badDataFormat";
		case 1:
			return "badMessageCheck";
		case 9:
			return "badPOP";
		case 2:
			return "badRequest";
		case 3:
			return "badTime";
		case 7:
			return "incorrectData";
		case 8:
			return "missingTimeStamp";
		case 6:
			return "wrongAuthority";
		default:
			throw new IllegalArgumentException("Invalid PKIFailureInfo Data: " + new PKIFailureInfo(value).toString());
		}
	}

	/**
	 * Joins all non-null strings with CRLF and returns an empty string when there is no status
	 * string. Each entry goes through the same EUC-KR round trip as CMPMessage.getFreeText.
	 */
	public String getFreeTextMessage(PKIStatusInfo statusInfo) {
		PKIFreeText freeTexts = statusInfo.getStatusString();
		if (freeTexts != null) {
			StringBuffer message = new StringBuffer();
			String msg = "";
			for (int i = 0; i < freeTexts.size(); i++) {
				if (freeTexts.getStringAt(i) == null)
					continue;
				if (freeTexts.getStringAt(i).getString() == null)
					continue;
				if (message.length() > 0) {
					message.append("\r\n");
				}
				try {
					msg = new String(freeTexts.getStringAt(i).getString().getBytes("EUC-KR"), "EUC-KR");
				} catch (UnsupportedEncodingException e) {
					msg = freeTexts.getStringAt(i).getString();
				}
				message.append(msg);
			}
			return message.toString();
		} else
			return "";
	}

	String getPKIStatusString(int value) {
		switch (value) {
		case 0:
			return "granted";
		case 1:
			return "grantedWithMods";
		case 6:
			return "keyUpdateWarning";
		case 2:
			return "rejection";
		case 5:
			return "revocationNotification";
		case 4:
			return "revocationWaring";
		case 3:
			return "waiting";
		default:
			throw new IllegalArgumentException("Invalid PKIStatus Data: " + value);
		}
	}
}
