/*
 * Wraps one DER-encoded CMP PKIMessage, decoded once in the constructor, and exposes its header
 * fields as plain Java values. Each accessor returns null when the optional header field is
 * absent, and otherwise converts it. Octet strings become byte arrays, general names become
 * strings, and the protection bits become bytes. getEncoded and toString re-encode the held
 * message, the second one as Base64 text.
 */
package com.sg.welleza.api.cmp;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.cmp.PKIFreeText;
import org.bouncycastle.asn1.cmp.PKIMessage;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import com.sg.welleza.common.util.Base64;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CMPMessage {
	
	private PKIMessage message;

	/**
	 * Any decoding failure becomes an IllegalArgumentException carrying only the original message.
	 */
	public CMPMessage(byte[] mesg) {
		ASN1InputStream is = new ASN1InputStream(mesg);
		try {
			message = PKIMessage.getInstance(is.readObject());
		} catch (IOException e) {
			throw new IllegalArgumentException(e.getMessage());
		}
	}

	public byte[] getEncoded() {
		try {
			return message.getEncoded();
		} catch (IOException e) {
			// Encoding failure is turned into an unchecked exception, so toString never declares
			// an IOException.
			throw new IllegalStateException(e.getMessage());
		}
	}
	
	public List getFreeText() {
		// Returns null, not an empty list, when the header has no free text.
		if (this.message.getHeader().getFreeText() == null) {
			return null;
		}

		PKIFreeText txt = PKIFreeText.getInstance(this.message.getHeader().getFreeText());
		List list = new ArrayList();
		for (int i = 0; i < txt.size(); i++) {
			try {
				// Encoding to EUC-KR and decoding back means characters that EUC-KR cannot
				// represent come back as the charset's replacement character.
				String t = new String(txt.getStringAt(i).getString().getBytes("EUC-KR"), "EUC-KR");
				list.add(t);
			} catch (UnsupportedEncodingException e) {
				// Falls back to the raw string if the runtime lacks the EUC-KR charset.
				list.add(txt.getStringAt(i).getString());
			}
		}
		return list;
	}

	public Date getMessageTime() throws ParseException {
		if (this.message.getHeader().getMessageTime() != null) {
			return this.message.getHeader().getMessageTime().getDate();
		} else {
			return null;
		}

	}

	public byte[] getProtection() {
		if (this.message.getProtection() == null) {
			return null;
		} else {
			return this.message.getProtection().getBytes();
		}
	}

	public AlgorithmIdentifier getProtectionAlg() {
		if (this.message.getHeader().getProtectionAlg() == null) {
			return null;
		} else {
			return this.message.getHeader().getProtectionAlg();
		}
	}

	public byte[] getRecipNonce() {
		if (this.message.getHeader().getRecipNonce() == null) {
			return null;
		} else {
			return this.message.getHeader().getRecipNonce().getOctets();
		}
	}

	public String getRecipient() {
		if (this.message.getHeader().getRecipient() == null) {
			return null;
		} else {
			return this.message.getHeader().getRecipient().getName().toString();
		}
	}

	public byte[] getRecipientKID() {
		if (this.message.getHeader().getRecipKID() == null) {
			return null;
		} else {
			return this.message.getHeader().getRecipKID().getOctets();
		}
	}

	public String getSender() {
		if (this.message.getHeader().getSender() == null) {
			return null;
		} else {
			return this.message.getHeader().getSender().getName().toString();
		}
	}

	public byte[] getSenderKID() {
		if (this.message.getHeader().getSenderKID() == null) {
			return null;
		} else {
			return this.message.getHeader().getSenderKID().getOctets();
		}
	}

	public byte[] getSenderNonce() {
		if (this.message.getHeader().getSenderNonce() == null) {
			return null;
		} else {
			return this.message.getHeader().getSenderNonce().getOctets();
		}
	}

	public byte[] getTransactionID() {
		if (this.message.getHeader().getTransactionID() == null) {
			return null;
		} else {
			return this.message.getHeader().getTransactionID().getOctets();
		}
	}

	public int getVersion() {
		// The pvno INTEGER is narrowed to int.
		return this.message.getHeader().getPvno().getValue().intValue();
	}
	
	public String toString() {
		return Base64.encode(this.getEncoded(), false);
	}
}
