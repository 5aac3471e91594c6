/*
 * Holds transaction content with its MIME type and optional PNG display characteristics. content
 * is always stored as a Base64URL string: the set methods encode it and the get methods decode it.
 * Two hashes are offered, one over the encoded string and one over the decoded bytes. Both return
 * null when hashing fails.
 */
package com.ellazo.android.exp.fido.uaf.protocol;

import com.ellazo.android.exp.fido.uaf.application.GJson;
import com.ellazo.android.exp.fido.uaf.auth.common.AuthException;
import com.ellazo.android.exp.fido.uaf.auth.crypto.CryptoHelper;
import com.ellazo.android.exp.fido.uaf.metadata.DisplayPNGCharacteristicsDescriptor;
import com.ellazo.android.exp.fido.uaf.util.Base64URLHelper;

@SuppressWarnings("unused")
public class Transaction implements UAFObject {
	/**
	 * MIME strings for contentType. setContentType accepts any value.
	 */
	public static final String text = "text/plain";
	public static final String image = "image/png";

	private String contentType;
	private String content;
	private DisplayPNGCharacteristicsDescriptor tcDisplayPNGCharacteristics;
	
	@Override
	public void fromJSON(final String jsonStr) {
		final Transaction fromJSON = GJson.gson.fromJson(jsonStr, Transaction.class);
		contentType = fromJSON.getContentType();
		content = fromJSON.getContent();
		tcDisplayPNGCharacteristics = fromJSON.getTcDisplayPNGCharacteristics();
	}

	/**
	 * @return the content
	 */
	public String getContent() {
		return content;
	}
	/**
	 * Hashes the Base64URL text itself, read as default-charset bytes, rather than the decoded
	 * content; getDecodedContentHash covers the decoded bytes.
	 */
	public byte[] getContentHash() {
		byte[] bTextContentHash = null;
		try {
			bTextContentHash = CryptoHelper.hashWithSHA256(content.getBytes());
		} catch (final AuthException e) {
			e.printStackTrace();
		}
		return bTextContentHash;
	}
	/**
	 * @return the contentType
	 */
	public String getContentType() {
		return contentType;
	}
	/**
	 * Decodes content first and hashes the raw bytes. On AuthException it prints the trace and
	 * returns null.
	 */
	public byte[] getDecodedContentHash() {
		byte[] bDecodedContentHash = null;
		try {
			bDecodedContentHash = CryptoHelper.hashWithSHA256(Base64URLHelper.decode(content));
		} catch (final AuthException e) {
			e.printStackTrace();
		}
		return bDecodedContentHash;
	}
	public byte[] getImageContent() {
		return Base64URLHelper.decode(content);
	}
	public DisplayPNGCharacteristicsDescriptor getTcDisplayPNGCharacteristics() {
		return tcDisplayPNGCharacteristics;
	}
	public String getTextContent() {
		final byte[] decodedString = Base64URLHelper.decode(content);
		// Decodes with the platform default charset, the same one setTextContent uses when
		// encoding.
		return new String(decodedString);
	}
	/**
	 * @param contentType the contentType to set
	 */
	public void setContentType(final String contentType) {
		this.contentType = contentType;
	}
	public void setImageContent(final byte[] content) {
		this.content = Base64URLHelper.encodeToString(content);
	}
	public void setTcDisplayPNGCharacteristics
	(final DisplayPNGCharacteristicsDescriptor dpcd) {
		tcDisplayPNGCharacteristics = dpcd;
	}
	public void setTextContent(final String content) {
		this.content = Base64URLHelper.encodeToString(content.getBytes());
	}
	@Override
	public String toJSON() {
		return GJson.gson.toJson(this);
	}
	/**
	 * Performs no checks, so any content and type pass.
	 */
	@Override
	public void validate() {
	}
}
