package dorlato.asn1.entity;

public class Null extends BaseASN1Object {
	public Null() {
		setTagClass((byte) 0);
		setTaggingMethod(0);
		setType(5);
		setTagNumber(5);
	}

	/**
	 * Null constructor
	 * 
	 * @param name
	 *            the element's name
	 */
	public Null(String name) {
		super(name);
		setTagClass((byte) 0);
		setTaggingMethod(0);
		setType(5);
		setTagNumber(5);
	}

	/**
	 * 2 Parameter Constructor
	 * 
	 * @param name
	 *            the element's name
	 * @param value
	 *            ignored, a Null has no content
	 */
	public Null(String name, Object value) {
		super(name);
		setTagClass((byte) 0);
		setTaggingMethod(0);
		setType(5);
		setTagNumber(5);
	}

	@Override
	public void decode(byte[] octet) {
	}

	public byte[] getContentEncoded() {
		byte[] b = new byte[1];
		b[0] = 0x00;
		return b;
	}

	@Override
	public byte[] getEncoded() {
		byte[] b = new byte[2];
		b[0] = 0x05;
		b[1] = 0x00;
		return b;
	}

	@Override
	public Object getValue() {
		return null;
	}

	@Override
	public void setValue(Object o) {
		log("Null.setValue: this should not have been called");
	}

	/**
	 * Null display method
	 * 
	 * @return the element as a String
	 */
	@Override
	public String toString() {
		return new String("[Null]");
	}

}
