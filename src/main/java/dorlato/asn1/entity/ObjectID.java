package dorlato.asn1.entity;

import java.util.StringTokenizer;
import java.util.Vector;

public class ObjectID extends BaseASN1Object {
	private String value;

	private static int twoGroupWeight = (int) Math.pow(2.0d, 7.0d * 2.0d);

	private static int threeGroupWeight = (int) Math.pow(2.0d, 7.0d * 3.0d);

	private static int[] groupWeights = { 1, (int) Math.pow(2.0d, 7.0d * 1.0d),
			twoGroupWeight, threeGroupWeight };

	/**
	 * Constructor with an empty name
	 */
	public ObjectID() {
		super("");
		setTagClass((byte) 0);
		setTaggingMethod(0);
		setType(6);
		setTagNumber(6);
	}

	/**
	 * Null constructor
	 * 
	 * @param name
	 *            the element's name
	 */
	public ObjectID(String name) {
		super(name);
		setTagClass((byte) 0);
		setTaggingMethod(0);
		setType(6);
		setTagNumber(6);
	}

	/**
	 * 2 Parameter Constructor
	 * 
	 * @param name
	 *            the element's name
	 * @param o
	 *            the element's content, a dotted OID string
	 */
	public ObjectID(String name, Object o) {
		super(name);
		setTagClass((byte) 0);
		setTaggingMethod(0);
		setType(6);
		setTagNumber(6);
		if (o instanceof String) {
			value = (String) o;
		}

	}

	/**
	 * Main method for debugging
	 */
	public static void main(String[] arg) {
		ObjectID VNO = new ObjectID("RSADSI");
		VNO.decode(new byte[] {});
		System.out.println(VNO.toString());
		byte[] s = VNO.getEncoded();
		int i;
		for (i = 0; i < s.length; i++) {
			System.out.println(Integer.toString(s[i] & 0x0ff, 16));
		}
		VNO = new ObjectID("DSA");
		VNO.decode(new byte[] {});
		System.out.println(VNO.toString());
		s = VNO.getEncoded();
		for (i = 0; i < s.length; i++) {
			System.out.println(Integer.toString(s[i] & 0x0ff, 16));
		}

	}

	/**
	 * Decodes an encoded OID element into its dotted string form.
	 */
	@Override
	public void decode(byte[] content) {
		TagInfo tagInfo = readTag(content, 0);
		setTagClass(tagInfo.tagClass);
		setTaggingMethod(tagInfo.taggingMethod);
		setTagNumber(tagInfo.tagNumber);

		byte[] oidBytes = new byte[tagInfo.length];

		System.arraycopy(content, tagInfo.contentOffset, oidBytes, 0, tagInfo.length);

		Vector tuple = new Vector();

		// The first byte encodes the first two arcs as first * 40 + second.
		int first = oidBytes[0] / 40;
		tuple.addElement(new Integer(first));

		int second = oidBytes[0] % 40;
		tuple.addElement(new Integer(second));

		for (int j = 1, i = 1; j < oidBytes.length; j += i, i = 1) {

			// a set high bit means the value continues in the next byte;
			// i counts the bytes of the current value
			if ((oidBytes[j] & 0x80) != 0) {
				i = 1;
				while ((oidBytes[j + i] & 0x80) != 0) {
					i++;
				}
				i++;
			}

			// combine the 7-bit groups, most significant first
			int value = 0;
			for (int k = 0; k < i; k++) {
				int b = groupWeights[i - k - 1] * (oidBytes[j + k] & 0x7F);
				value += b;
			}
			tuple.addElement(new Integer(value));
		}

		// Convert the elements the vector into a single string and
		// make value that string
		value = new String(tuple.elementAt(0).toString());
		for (int i = 1; i < tuple.size(); i++) {
			value = value.concat(".");
			value = value.concat(tuple.elementAt(i).toString());
		}
	}

	@Override
	public boolean equals(Object o) {
		if (value == null)
			return false;
		String s = null;
		if (o instanceof ObjectID) {
			ObjectID oid = (ObjectID) o;
			s = (String) oid.getValue();
		}
		if (o instanceof String) {
			s = (String) o;
		}
		return value.equals(s);
	}

	@Override
	protected byte[] getContentEncoding() {
		Vector vector = new Vector();
		Vector byteVector = new Vector();
		if (value == null) {
			log("ObjectID." + getName()
					+ ".getContentEncoding: null value!");
			return null;
		}
		StringTokenizer tokenizer = new StringTokenizer(value, ".", false);
		while (tokenizer.hasMoreElements())
			vector.addElement(tokenizer.nextElement());
		int bytes = 0;
		byte firstByte;
		firstByte = (byte) (Integer.parseInt((String) vector.elementAt(0))
				* 40 + Integer.parseInt((String) vector.elementAt(1)));
		bytes = 1;
		byte[] b = { firstByte };
		byteVector.add(b);
		for (int i = 2; i < vector.size(); i++) {
			byte mb;
			int value = Integer.parseInt((String) vector.elementAt(i));
			if (value / groupWeights[3] > 0)
				mb = 4;
			else if (value / groupWeights[2] > 0)
				mb = 3;
			else if (value / groupWeights[1] > 0)
				mb = 2;
			else
				mb = 1;
			b = new byte[mb];
			for (int j = 0; j < mb; j++) {
				b[j] = (byte) (value / groupWeights[mb - j - 1]);
				value -= (b[j] * groupWeights[mb - j - 1]);
				if (j < mb - 1)
					b[j] |= 1 << 7;
			}
			byteVector.add(b);
			bytes += mb;
		}
		byte[] r = new byte[bytes];
		int i = 0;
		for (int j = 0; j < byteVector.size(); j++) {
			b = (byte[]) byteVector.elementAt(j);
			System.arraycopy(b, 0, r, i, b.length);
			i += b.length;
		}
		return r;
	}

	@Override
	public Object getValue() {
		return value;
	}

	@Override
	public void setValue(Object o) {
		if (o instanceof String) {
			value = (String) o;
		}
		if (o instanceof ObjectID) {
			ObjectID oid = (ObjectID) o;
			value = (String) oid.getValue();
		}
		log("ObjectID." + getName() + ".setValue: new value is " + o);
	}

	/**
	 * Object ID display method
	 * 
	 * @return the element as a String
	 */
	@Override
	public String toString() {
		if (value != null)
			return new String(super.toString() + " value = " + value.toString());
		else
			return new String(super.toString());
	}
}
