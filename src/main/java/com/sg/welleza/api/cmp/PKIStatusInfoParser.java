/*
 * Turns a CMP PKIStatusInfo into a status code, the first failure bit and joined status text, and
 * throws from verity when the status is not granted. The constructor does all extraction; the
 * getters and toString only map the stored codes to names.
 */
package com.sg.welleza.api.cmp;

import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.cmp.PKIFailureInfo;
import org.bouncycastle.asn1.cmp.PKIFreeText;
import org.bouncycastle.asn1.cmp.PKIStatusInfo;

import java.io.UnsupportedEncodingException;

public class PKIStatusInfoParser {
	/**
	 * 0 (granted) by default; together with failureInfoCode -1 and a null statusString this is the
	 * state reset restores.
	 */
	private int				statusCode = 0;
	private int				failureInfoCode = -1;
	private String			statusString;
	
	
	/**
	 * For a granted status the constructor stops early, so failure info and text stay unset even
	 * if the input carries them.
	 */
	public PKIStatusInfoParser(PKIStatusInfo psi) {
		statusCode = psi.getStatus().intValue();
		if (statusCode == 0) { // granted
			return;
		}
		if (psi.getFailInfo() != null) {
			failureInfoCode = failureBit(psi.getFailInfo());
		}
		PKIFreeText	statStr = psi.getStatusString();
		if (statStr != null) {
			StringBuffer 	buffer = new StringBuffer();
			// Each non-null entry is appended followed by CRLF; the EUC-KR round trip replaces
			// characters that charset cannot encode, and an unsupported charset falls back to the
			// raw text.
			for (int i = 0; i < statStr.size(); i++) {
				if (statStr.getStringAt(i) == null) continue;
				if (statStr.getStringAt(i).getString() == null) continue;
				try {
					buffer.append(new String(statStr.getStringAt(i).getString().getBytes("EUC-KR"), "EUC-KR") + "\r\n");
				} catch (UnsupportedEncodingException e) {
					buffer.append(statStr.getStringAt(i).getString() + "\r\n");
				}
			}
			statusString = buffer.toString();
		}
	}
	
	/**
	 * The first named bit set in a PKIFailureInfo (-1 for none): its bit n is bit 7 - n % 8 of
	 * byte n / 8, which intValue() puts at byte n / 8 of the int.
	 */
	public static int failureBit(DERBitString failInfo) {
		int bits = failInfo.intValue();
		// Example: badPOP is bit 9, bit 0x40 of byte 1, so intValue holds 0x4000, and the mask for
		// n = 9 is 0x80 >> 1 << 8 = 0x4000, returning 9.
		for (int n = 0; n < 32; n++)
			if ((bits & (0x80 >> (n % 8) << (8 * (n / 8)))) != 0)
				return n;
		return -1;
	}

	public String getFailureInfo() {
		return getFailureInfo(failureInfoCode);
	}
	
	/**
	 * Names only bits 0 to 9; any other code, including -1 when no bit was found, throws
	 * IllegalArgumentException.
	 */
	String getFailureInfo(int fInfoCode) {
		switch(fInfoCode) {
		case 0: return "badAlg";        			
		case 1: return "badMessageCheck";
		case 2: return "badRequest";
		case 3: return "badTime";
		case 4: return "badCertId";
		case 5: return "badDataFormat";        			
		case 6: return "wrongAuthority";
		case 7: return "incorrectData";
		case 8: return "missingTimeStamp";
		case 9: return "badPOP";
		default: 
			throw new IllegalArgumentException("Invalid PKIFailureInfo Data: " + (new PKIFailureInfo(fInfoCode)).toString());
		}
	}
	
	public int getFailureInfoCode() {
		return this.failureInfoCode;
	}
	
	/**
	 * Codes outside 0 to 6 throw, so toString and verity throw IllegalArgumentException rather
	 * than IllegalStateException for an unknown status.
	 */
	String getPKIStatus(int statusCode) {
		switch (statusCode) {
		case 0:
			return "granted";
		case 1:
			return "grantedWithMods";
		case 2:
			return "rejection";
		case 3:
			return "waiting";
		case 4:
			return "revocationWaring";
		case 5:
			return "revocationNotification";
		case 6:
			return "keyUpdateWarning";
		default:
			throw new IllegalArgumentException("Invalid PKIStatus Data: " + statusCode);
		}
	}
	
	public String getStatus() {
		return getPKIStatus(statusCode);
	}
	
	public int getStatusCode() {
		return this.statusCode;
	}
	
	public String getStatusString() {
		return this.statusString;
	}
	
	public void reset() {
		this.statusCode			= 0;
		this.failureInfoCode 	= -1;
		this.statusString 		= null;
	}
	
	@Override
	public String toString() {
		StringBuffer	sb = new StringBuffer();
		sb.append(getStatus() + ": ");
		if (getFailureInfoCode() >= 0) {
			sb.append(getFailureInfo() + ", ");
		}
		if (statusString != null) {
			sb.append(statusString);
		}
		return sb.toString();		
	}
	
	public void verity() {
		if (statusCode != 0) {
			throw new IllegalStateException(this.toString());
		}
	}
}
