/*
 * Maps CMP PKIStatus and PKIFailureInfo integer codes to their names, and turns any non-granted
 * status into an exception that carries the status name and any free-text lines. Subclasses call
 * checkPKIStatusInfo on each response before they use its contents.
 */
package com.sg.welleza.api.cmp2.impl;

import org.bouncycastle.asn1.cmp.PKIFailureInfo;
import org.bouncycastle.asn1.cmp.PKIFreeText;
import org.bouncycastle.asn1.cmp.PKIStatusInfo;

public class CertRepMessageCommon {
	/**
	 * Returns normally only for status 0 or 1; every other value throws. For example, status 2
	 * gives an IllegalStateException whose message starts "rejection: ". A status above 6 makes
	 * getPKIStatusString throw IllegalArgumentException before the free text is read.
	 */
	void checkPKIStatusInfo(PKIStatusInfo aStatusInfo) {
		int status = aStatusInfo.getStatus().intValue();
		
		if (status == 0 || status == 1) // granted, grantedWithMods
			return;
		
		StringBuffer message = new StringBuffer();
		message.append(getPKIStatusString(status) + ": ");
		
		PKIFreeText freeText = aStatusInfo.getStatusString();

		if( freeText != null )
		{
			StringBuffer freeTextString = new StringBuffer();
			for (int i=0; i<freeText.size();i++) {
				// Null entries are skipped, and each kept string ends with CRLF.
				if (freeText.getStringAt(i) != null)
					freeTextString.append(freeText.getStringAt(i).getString() + "\r\n");
			}
			message.append(freeTextString.toString());
		}

		throw new IllegalStateException(message.toString());
	}
	
	String getFailureInfoString(int failureInfo) {
		String retVal = null;
		
		switch (failureInfo) {
			case 0 : retVal = "badAlg"; break;
			case 1 : retVal = "badMessageCheck"; break;
			case 2 : retVal = "badRequest"; break;
			case 3 : retVal = "badTime"; break;
			case 4 : retVal = "badCertId"; break;
			case 5 : retVal = "badDataFormat"; break;
			case 6 : retVal = "wrongAuthority"; break;
			case 7 : retVal = "incorrectData"; break;
			case 8 : retVal = "missingTimeStamp"; break;
			case 9 : retVal = "badPOP"; break;
			default:
				// Codes outside 0 to 9 throw instead of returning null.
				throw new IllegalArgumentException("Invalid PKIFailureInfo Data: " + new PKIFailureInfo(failureInfo).toString());
		}

		return retVal;
	}
	
	String getPKIStatusString(int status) {
		String retVal = null;
		
		switch ( status ) {
			case 0 : retVal = "granted"; break;
			case 1 : retVal = "grantedWithMods"; break;
			case 2 : retVal = "rejection"; break;
			case 3 : retVal = "waiting"; break;
			case 4 : retVal = "revocationWaring"; break;
			case 5 : retVal = "revocationNotification"; break;
			case 6 : retVal = "keyUpdateWarning"; break;
			default :
				throw new IllegalArgumentException("Invalid PKIStatus Data: " + status);
		}
		
		return retVal;
	}
}
