/*
 * Holds an ASN.1 UTF8String (universal tag 12). decode keeps two readings of the same content
 * bytes, one as UTF-8 and one as EUC-KR. Only the UTF-8 reading is used by getValue, toString and
 * re-encoding.
 */
package dorlato.asn1.entity;

public class UTF8String extends BaseASN1Object {

	private String utf8Value;
	/**
	 * Set only by decode, because setValue leaves it unchanged; getValue2 can therefore return a
	 * reading from an earlier decode, or null.
	 */
	private String eucKrValue;

	public UTF8String() {
		this("uTF8String");
	}

	public UTF8String(String stringName) {
		super(stringName);
		this.setTagClass((byte) 0);
		this.setTaggingMethod(0);
		this.setType(12);
		this.setTagNumber(12);
	}

	public UTF8String(String stringName, Object stringData) {
		super(stringName);
		this.setTagClass((byte) 0);
		this.setTaggingMethod(0);
		this.setType(12);
		this.setTagNumber(12);
		this.setValue(stringData);
	}

	public static void main(String args[]) {
		UTF8String e = new UTF8String("TestUTF8String", "\ufffd\u0471\ufffd");
		System.out.println(e.toString());
		byte[] b = e.getEncoded();
		for (int i = 0; i < b.length; ++i) {
			System.out.println(Integer.toString((int) b[i] & 0xff, 16));
		}
	}

	public void decode(byte[] encodedBytes) {
		TagInfo tagInfo = this.readTag(encodedBytes, 0);
		this.setTagClass(tagInfo.tagClass);
		this.setTaggingMethod(tagInfo.taggingMethod);
		this.setTagNumber(tagInfo.tagNumber);
		this.setType(12);

		// Keep both a UTF-8 and an EUC-KR reading of the contents
		try {
			// A failure in either charset is only logged to stderr and leaves that field as it
			// was.
			utf8Value = new String(encodedBytes, tagInfo.contentOffset, tagInfo.length, "UTF-8");
		}
		catch (Exception e) {
			System.err.println("<WARN> unsupported charset: " + e);
		}
		try {
			eucKrValue = new String(encodedBytes, tagInfo.contentOffset, tagInfo.length, "euc-kr");
		}
		catch (Exception e) {
			System.err.println("<WARN> unsupported charset: " + e);
		}
	}

	protected byte[] getContentEncoding() {
		byte[] contents = null;
		try {
			// If utf8Value is null, the resulting NullPointerException is caught and null content
			// is returned.
			contents = utf8Value.getBytes("UTF8");
		} catch (Exception e) {
		}
		return contents;
	}

	public Object getValue() {
		return utf8Value;
	}

	public Object getValue2() {
		return eucKrValue;
	}

	public void setValue(Object stringData) {
		if (stringData instanceof String) {
			try {
				this.utf8Value = (String) stringData;
			} catch (Exception e) {
				this.utf8Value = null;
			}
		}
	}

	/**
	 * Returns the text itself when a value is present, otherwise the inherited name-based form.
	 */
	public String toString() {
		if (utf8Value != null) {
			return utf8Value;
		}
		return new String(super.toString());
	}
}
