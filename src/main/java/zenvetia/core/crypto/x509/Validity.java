package zenvetia.core.crypto.x509;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

import zenvetia.core.crypto.asn1.Asn1Exception2;
import zenvetia.core.crypto.asn1.Sequence;
import zenvetia.core.crypto.asn1.UtcTime;

public class Validity extends Sequence {

	// ---------------------------------------------------------
	//	 	ASN.1 Description :(According to X.509 specification)
	// ---------------------------------------------------------
	//		Validity  ::=  SEQUENCE {
	//			notBefore	UtcTime,
	//			notAfter	UtcTime
	//		}
	// ---------------------------------------------------------

	private String notBefore;
	private String notAfter;


	/**
	 * Pads one- digit values to two characters, so 7 becomes "07" in the time string.
	 */
	private void append(StringBuffer buf, int val) {
		if (val<10)
			buf.append((new StringBuffer("0")).append(val).toString());
		else
			buf.append(val);
	}


	/**
	 * Creates a new Validity object with the specified number of days.
	 * @param days Represents the elapsed dates from now.
	 */
	public Validity(int days) {
		// Times are taken in GMT so the trailing "Z" is accurate.
		Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		StringBuffer fecha = new StringBuffer();

		// Keeps the last two digits of the year, so 2031 becomes "31" (YYMMDDHHMMSSZ).
		fecha.append((String.valueOf(calendar.get(Calendar.YEAR))).substring(2, 4));
		append(fecha, calendar.get(Calendar.MONTH)+1);
		append(fecha, calendar.get(Calendar.DAY_OF_MONTH));
		append(fecha, calendar.get(Calendar.HOUR_OF_DAY));
		append(fecha, calendar.get(Calendar.MINUTE));
		append(fecha, calendar.get(Calendar.SECOND));
		fecha.append("Z");

		this.notBefore = fecha.toString();
		this.addComponent(new UtcTime(this.notBefore));

		// Adding days to the same calendar keeps the same time of day for notAfter.
		calendar.add(Calendar.DATE, days);

		fecha = new StringBuffer();
		fecha.append((String.valueOf(calendar.get(Calendar.YEAR))).substring(2, 4));
		append(fecha, calendar.get(Calendar.MONTH)+1);
		append(fecha, calendar.get(Calendar.DAY_OF_MONTH));
		append(fecha, calendar.get(Calendar.HOUR_OF_DAY));
		append(fecha, calendar.get(Calendar.MINUTE));
		append(fecha, calendar.get(Calendar.SECOND));
		fecha.append("Z");

		this.notAfter = fecha.toString();
		this.addComponent(new UtcTime(this.notAfter));
	}


	Validity(Object obj) throws Asn1Exception2 {
		if(!(obj instanceof Sequence)) throw new Asn1Exception2("Bad Validity info...");
		Sequence seq = (Sequence)obj;
		super.doDecode(seq.encode());
		Vector vcts = seq.getComponents();
		this.notBefore = (((UtcTime)vcts.elementAt(0)).getString());
		this.notAfter = ((UtcTime)vcts.elementAt(1)).getString();
	}


	Validity(String notBefore, String notAfter) {
		this.notBefore = notBefore;
		this.addComponent(new UtcTime(notBefore));
		this.notAfter = notAfter;
		this.addComponent(new UtcTime(notAfter));
	}


	Validity(byte[] encoded) {
		super.doDecode(encoded);
		this.notBefore = ((UtcTime)components.elementAt(0)).getString();
		this.notAfter = ((UtcTime)components.elementAt(1)).getString();
	}


	/**
	 * Obtains the expiration date of the certificate.
	 * <p><code>Date notAfter = aValidity.getNotAfter();</code></p>
	 * @see #getNotBefore()
	 * @return Returns the Date object containing information on the expiration date of the certificate.
	 */
	Date getNotAfter() { return getDate(this.notAfter); }


	/**
	 * Obtains the start date of the certificate.
	 * <p><code>Date notBefore = aValidity.getNotBefore();</code></p>
	 * @see #getNotAfter()
	 * @return Returns the Date object containing information on the start date of the certificate.
	 */
	Date getNotBefore() { return getDate(this.notBefore); }

	/**
	 * Returns null for strings not ending in "Z"; lengths other than 11 or 13 return the current
	 * time because the calendar is never set.
	 */
	static final Date getDate(String date) {
		int year;
		if (date.endsWith("Z")){
			Calendar calendar = Calendar.getInstance(TimeZone
					.getTimeZone("GMT"));
			int len = date.length();
			switch (len) {
			case 11: // YYMMDDHHMMZ
				year = Integer.parseInt(date.substring(0, 2));
				// Two-digit years from 50 on map to 19xx, the rest to 20xx, so "49" gives 2049 and
				// "50" gives 1950.
				if (year >= 50)
					year += 1900;
				else
					year += 2000;
				// Calendar months are zero-based, hence the minus one.
				calendar.set(year, Integer.parseInt(date.substring(2, 4)) - 1, Integer.parseInt(date.substring(4, 6)), Integer
						.parseInt(date.substring(6, 8)), Integer
						.parseInt(date.substring(8, 10)));
				break;
			case 13: // YYMMDDHHMMSSZ
				year = Integer.parseInt(date.substring(0, 2));
				if (year >= 50)
					year += 1900;
				else
					year += 2000;
				calendar.set(year, Integer.parseInt(date.substring(2, 4)) - 1, Integer.parseInt(date.substring(4, 6)), Integer
						.parseInt(date.substring(6, 8)), Integer
						.parseInt(date.substring(8, 10)), Integer
						.parseInt(date.substring(10, 12)));
			}
			// Milliseconds are cleared; seconds the 11-character form leaves out keep their current
			// value.
			calendar.set(Calendar.MILLISECOND, 0);
			return calendar.getTime();
		}
		return null;
	}


	public String toString() { return new StringBuffer((new StringBuffer("Not Before: ")).append(this.notBefore).append("\nNot After:\t ").append(this.notAfter).toString()).toString(); }
}
