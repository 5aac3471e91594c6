/*
 * Holds an ASN.1 GeneralizedTime as a java.util.Date and converts it to and from its encoded
 * element. decode reads the tag with readTag and parses the content bytes as a GMT timestamp,
 * while getContentEncoding formats the date back as fourteen digits followed by 'Z'. setDate
 * builds an encoded element and decodes it, so a date set that way keeps only whole seconds.
 */
package dorlato.asn1.entity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class GeneralizedTime extends BaseASN1Object {
	private Date date;

	/**
	 * Null constructor
	 * @param name the element's name
	 */
	public GeneralizedTime(String name) {
		super(name);
		setTagClass((byte) 0);
		setTaggingMethod(0);
		setType(24);
		setTagNumber(24);
	}

	/**
	 * 2 Parameter Constructor
	 * @param name the element's name
	 * @param value the element's content
	 */
	public GeneralizedTime(String name, Object value) {
		super(name);
		setTagClass((byte) 0);
		setTaggingMethod(0);
		setType(24);
		setTagNumber(24);
		// A byte array is taken as a whole encoded element, tag and length included; any other
		// value is cast to Date by setValue, so a value of another type throws ClassCastException.
		if (value instanceof byte[])
			decode((byte[]) value);
		else
			setValue(value);
	}

	@Override
	public void decode(byte[] octet) {
		TagInfo tagInfo = readTag(octet, 0);
		setTagClass(tagInfo.tagClass);
		setTaggingMethod(tagInfo.taggingMethod);
		setTagNumber(tagInfo.tagNumber);
		setType(24);

		try {
			String dateString = new String(octet, tagInfo.contentOffset, tagInfo.length);
			log("GeneralizedTime.decode: " + dateString);
			// The pattern has no 'Z', but parse(String) stops once the pattern is matched, so a
			// trailing 'Z' is accepted and ignored.
			SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
			formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
			date = formatter.parse(dateString);
		} catch (ParseException e) {
			// On a parse failure the assignment is skipped and the previous date is kept.
			e.printStackTrace();
		}
	}
	@Override
	protected byte[] getContentEncoding() {
		if (date != null) {
			SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss'Z'");
			formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
			// The formatted text is 15 ASCII characters, 14 digits plus 'Z', so the content is 15
			// bytes.
			String dateString = formatter.format(date);
			return dateString.getBytes();
		} else
			return null;
	}
	@Override
	public Object getValue() {
		return date;
	}
	/**
	 * @param date the date to set
	 */
	public void setDate(Date date) {
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss'Z'");
		formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
		String dateString = formatter.format(date);
		// Two header bytes precede the 15 content bytes; a single length byte is valid short form
		// because 15 is below 128.
		byte[] octet = new byte[dateString.length() + 2];
		octet[0] = 24;
		octet[1] = (byte) dateString.length();
		System.arraycopy(dateString.getBytes(), 0, octet, 2, dateString.length());
		// Decoding the built element drops milliseconds, because the parse pattern stops at
		// seconds.
		decode(octet);
	}


	@Override
	public void setValue(Object o) {
		date = (Date) o;
	}
	/**
	 * 
	 * GeneralizedTime display method
	 * 
	 * @return the element as a String
	 */
	@Override
	public String toString() {
		if (date != null)
			return new String(super.toString() + " " + date.toString());
		else
			return new String(super.toString());
	}

}
