/*
 * Holds an ASN.1 VisibleString (universal tag 26) as a Java String, decoding and encoding the
 * contents with the platform default charset.
 */
package dorlato.asn1.entity;

public class VisibleString extends BaseASN1Object {

	private String text;

	public VisibleString(String name) {
		super(name);
		this.setTagClass((byte) 0);
		this.setTaggingMethod(0);
		this.setType(26);
		this.setTagNumber(26);
	}

	public VisibleString(String name, Object stringDescription) {
		super(name);
		this.setTagClass((byte) 0);
		this.setTaggingMethod(0);
		this.setType(26);
		this.setTagNumber(26);
		this.setValue(stringDescription);
	}

	public static void main(String args[]) {
		VisibleString e = new VisibleString("TestVisibleString", "Test string");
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
		this.setType(26);

		// The contents are exactly length bytes starting at contentOffset; the header is not
		// included.
		text = new String(encodedBytes, tagInfo.contentOffset, tagInfo.length);
	}

	protected byte[] getContentEncoding() {
		return text.getBytes();
	}

	public Object getValue() {
		return text;
	}
	/**
	 * Non-String values are ignored, leaving text as it was.
	 */
	public void setValue(Object o) {
		if (o instanceof String)
			this.text = (String) o;
	}

	/**
	 * Returns the text itself when set, otherwise the inherited form.
	 */
	public String toString() {
		if (text != null) return text;
		return new String(super.toString());
	}

}
