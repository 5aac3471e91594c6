package dorlato.asn1.entity;

/**
 * Represents the PrintableString data type.
 * 
 */
public class PrintableString extends BaseASN1Object {

	/**
	 * The element content
	 */
	private String value;

	/**
	 * Null constructor
	 * 
	 * @param name
	 *            the element's name
	 */
	public PrintableString(String name) {
		super(name);
		setTagClass((byte) 0);
		setTaggingMethod(0);
		setType(19);
		setTagNumber(19);
	}

	/**
	 * 2 Parameter Constructor
	 * 
	 * @param name
	 *            the element's name
	 * @param v
	 *            the element's content
	 */
	public PrintableString(String name, Object v) {
		super(name);
		setTagClass((byte) 0);
		setTaggingMethod(0);
		setType(19);
		setTagNumber(19);
		setValue(v);

	}

	/**
	 * Main method for debugging
	 */
	public static void main(String[] arg) {
		PrintableString VNO = new PrintableString("TestPrintableString",
				"Test string");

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
		setType(19);
		value = new String(octet, tagInfo.contentOffset, tagInfo.length);
	}

	@Override
	protected byte[] getContentEncoding() {
		return value.getBytes();
	}

	@Override
	public Object getValue() {
		return value;
	}

	@Override
	public void setValue(Object o) {
		if (o instanceof String)
			value = (String) o;
	}

	/**
	 * PrintableString display method
	 * 
	 * @return the element as a String
	 */
	@Override
	public String toString() {
		if (value != null)
			return value;
		else
			return new String(super.toString());
	}

}
