/*
 * Wraps an ASN.1 OCTET STRING as a raw byte array. decode copies the content bytes out of an
 * encoded element, while setValue and getValue pass the array reference itself, so a caller that
 * keeps the array it passed in or got back shares it with this element. getContentEncoding returns
 * that same array, or null after logging when no value has been set.
 */
package dorlato.asn1.entity;

public class OctetString extends BaseASN1Object {
	private byte[] bytes;

	/**
	 * Constructor with an empty name
	 */
	public OctetString() {
		super("");
		setTagClass((byte) 0);
		setTaggingMethod(0);
		setType(4);
		setTagNumber(4);
	}

	/**
	 * Null constructor
	 */
	public OctetString(String name) {
		super(name);
		setTagClass((byte) 0);
		setTaggingMethod(0);
		setType(4);
		setTagNumber(4);
	}

	/**
	 * 2 Parameter Constructor
	 * 
	 * @param name
	 *            the element's name
	 * @param value
	 *            the element's content
	 */
	public OctetString(String name, Object value) {
		super(name);
		setTagClass((byte) 0);
		setTaggingMethod(0);
		setType(4);
		setTagNumber(4);
		// Values other than byte arrays are ignored, leaving the content null.
		if (value instanceof byte[])
			setValue(value);
	}

	/**
	 * Main method for debugging
	 */
	public static void main(String[] arg) {
		byte[] test = new byte[8];
		test[0] = (byte) 0x04;
		// Length 6 from offset 2 covers indexes 2 to 7, so the decoded content is the five letters
		// followed by the zero left at index 7.
		test[1] = 6;
		test[2] = 'd';
		test[3] = 'a';
		test[4] = 't';
		test[5] = 'i';
		test[6] = 'd';

		OctetString VNO = new OctetString("TestOctetString");
		VNO.decode(test);
		System.out.println(VNO.toString());
		byte[] s = VNO.getEncoded();
		for (int i = 0; i < s.length; i++) {
			System.out.println(Integer.toString(s[i] & 0x0ff, 16));
		}
	}

	@Override
	public void decode(byte[] octet) {
		TagInfo tagInfo = readTag(octet, 0);
		setTagClass(tagInfo.tagClass);
		setTaggingMethod(tagInfo.taggingMethod);
		setTagNumber(tagInfo.tagNumber);
		setType(4);
		// A fresh array is allocated, so the decoded value does not share storage with the input
		// buffer.
		bytes = new byte[tagInfo.length];
		System.arraycopy(octet, tagInfo.contentOffset, bytes, 0, tagInfo.length);
	}

	@Override
	protected byte[] getContentEncoding() {
		if (bytes == null) 
			log("OctetString.getContentEncoding: value is null!");
			
		return bytes;
	}

	@Override
	public Object getValue() {
		return bytes;
	}

	@Override
	public void setValue(Object o) {
		log("OctetString.setValue: setting value to " + o);
			// Any non-null value that is not a byte array throws ClassCastException; null is
			// stored and later reported by getContentEncoding.
			bytes = (byte[]) o;
	}

	/**
	 * OctetString display method
	 * 
	 * @return the element as a String
	 */
	@Override
	public String toString() {
		if (bytes != null)
			return new String(super.toString() + " length =\t" + bytes.length);
		else
			return new String(super.toString()); 
	}
}
