/*
 * Holds an ASN.1 UTCTime (universal tag 23) as a java.util.Date. decode parses the ASCII time
 * text, with or without seconds, ending in either Z or a +hhmm/-hhmm offset. getContentEncoding
 * always writes the time back in GMT with seconds and a trailing Z.
 */
package dorlato.asn1.entity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class UTCTime extends BaseASN1Object {
	/**
	 * Null until decode succeeds or setValue is called; getContentEncoding returns null while it
	 * is null.
	 */
	private Date date;

	public static void main(String args[]) {
		// examination sample
		String s = new String("9905260909+1000");
		byte e[] = new byte[s.length() + 2];
		e[0] = 23;
		e[1] = (byte) s.length();
		System.arraycopy(s.getBytes(), 0, e, 2, s.length());
		UTCTime utc = new UTCTime(s);
		utc.decode(e);

		System.out.println(utc.toString());

		e = utc.getEncoded();
		for (int i = 0; i < e.length; ++i) {
			System.out.print(Integer.toString((int) e[i] & 0xff, 16) + " ");
		}
		System.out.println("");
	}

	public UTCTime(String name) {
		super(name);
		setTagClass((byte) 0);
		setTaggingMethod(0);
		setType(23);		// message type
		setTagNumber(23);	// tag number
	}

	public UTCTime(String name, Object timeDescription) {
		super(name);
		setTagClass((byte) 0);
		setTaggingMethod(0);
		setType(23);		// message type
		setTagNumber(23);	// tag number

		// A byte[] is taken as a full encoding and decoded; anything else goes to setValue, which
		// casts it to Date.
		if (timeDescription instanceof byte[]) {
			this.decode((byte[]) timeDescription);
		} else {
			this.setValue(timeDescription);
		}
	}

	public void decode(byte[] encodedBytes) {
		TagInfo tagInfo = this.readTag(encodedBytes, 0);
		this.setTagClass(tagInfo.tagClass);
		this.setTaggingMethod(tagInfo.taggingMethod);
		this.setTagNumber(tagInfo.tagNumber);
		this.setType(23);
		try {
			// The contents are read with the platform default charset.
			String value = new String(
					encodedBytes, tagInfo.contentOffset, tagInfo.length);
			log("UTCTime.decode: " + value);

			// Determine if seconds are included, if so decode them
			String shortValue;
			SimpleDateFormat formatter;
			// Character 10 is the one after YYMMDDhhmm, and a digit there means ss follows. For
			// "9905260909+1000" it is '+', so only the first ten characters are parsed.
			if ((value.charAt(10) >= '0') && (value.charAt(10) <= '9')) {
				log("UTCTime.decode: seconds are included");
				shortValue = value.substring(0, 12);
				formatter = new SimpleDateFormat("yyMMddHHmmss");
			} else {
				log("UTCTime.decode: seconds are not included");
				shortValue = value.substring(0, 10);
				formatter = new SimpleDateFormat("yyMMddHHmm");
			}

			// Create a time zone
			String tz;
			if (value.indexOf('Z') != -1) {
				log("UTCTime.decode: using UTC");
				tz = "GMT";
			} else {
				int tzNameStart = value.indexOf('+');
				if (tzNameStart == -1) {
					tzNameStart = value.indexOf('-');
					if (tzNameStart == -1) {
						log(	"UTCTime.decode: no time zone specified in "
								+ value);
						// Without Z or a sign, decode returns and date keeps its previous value.
						return;
					}
				}
				// Builds a GMT+hh:mm ID from the sign and the next four characters, so "+1000"
				// becomes "GMT+10:00".
				tz = new String("GMT" + value.substring(tzNameStart, tzNameStart + 3));
				tz += new String(":" + value.substring(tzNameStart + 3, tzNameStart + 5));
				log("UTCTime.decode: creating a time zone of " + tz);
			}
			formatter.setTimeZone(TimeZone.getTimeZone(tz));
			log("UTCTime.decode: short string is " + shortValue);
			// A ParseException is printed and also leaves date unchanged.
			this.date = formatter.parse(shortValue);
		} catch (ParseException e) {
			e.printStackTrace();
			return;
		}
	}

	protected byte[] getContentEncoding() {
		if (date != null) {
			// DER encoding
			TimeZone tz = TimeZone.getTimeZone("GMT");
			// The output always carries seconds and Z in GMT, so the sample 990526 0909 at +10:00
			// is written as 990525230900Z.
			SimpleDateFormat formatter = new SimpleDateFormat("yyMMddHHmmss'Z'");
			formatter.setTimeZone(tz);
			String timeString = formatter.format(this.date);
			return timeString.getBytes();
		}
		return null;
	}

	public Object getValue() {
		return date;
	}
	public void setValue(Object o) {
		this.date = (Date) o;
	}

	public String toString() {
		if (date != null) {
			return new String(super.toString() + " " + date.toString());
		}
		return new String(super.toString());
	}
}
