/*
 * A UTC TIME value kept as its text bytes, made from a String or by decoding. getDate parses that
 * text into a Date for the two lengths it handles, while getString and info show the text
 * unchanged.
 */
package zenvetia.core.crypto.asn1;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public final class UtcTime extends RawValue {

    public UtcTime() {
        tagNum = TAG_UTCTIME;
    }

    public UtcTime(String src){
        tagNum = TAG_UTCTIME;
        contents = src.getBytes();
    }

    public static Asn1Object parse(byte in[], int pos[]) throws Asn1Exception2 {
        UtcTime utctime = new UtcTime();
        utctime.doDecode(in, pos);
        return utctime;
    }

    public final String getString(){
        return new String(contents);
    }

    public final Date getDate(){
        Date date = null;
        String timeString = new String(contents);
        // Text without a trailing Z yields null.
        if(timeString.endsWith("Z")){
            // The calendar is built for the zone ID AEST, so the fields set below are read in that
            // zone; it starts at the current time.
            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("AEST"));
            int length = timeString.length();
            switch(length){
            default:
                break;

            // Length 11 is YYMMDDhhmmZ and length 13 is YYMMDDhhmmssZ, and the substring positions
            // follow that layout.
            case 11:
                // Two-digit years below 50 map to 20xx and the rest to 19xx, and the month is zero-based.
                calendar.set(Integer.parseInt(timeString.substring(0, 2)) + (Integer.parseInt(timeString.substring(0, 2)) < 50 ? 2000 : 1900), Integer.parseInt(timeString.substring(2, 4)) - 1, Integer.parseInt(timeString.substring(4, 6)), Integer.parseInt(timeString.substring(6, 8)), Integer.parseInt(timeString.substring(8, 10)));
                break;

            case 13:
                calendar.set(Integer.parseInt(timeString.substring(0, 2)) + (Integer.parseInt(timeString.substring(0, 2)) < 50 ? 2000 : 1900), Integer.parseInt(timeString.substring(2, 4)) - 1, Integer.parseInt(timeString.substring(4, 6)), Integer.parseInt(timeString.substring(6, 8)), Integer.parseInt(timeString.substring(8, 10)), Integer.parseInt(timeString.substring(10, 12)));
                break;
            }
            // Clears the milliseconds that getInstance took from the current time.
            calendar.set(Calendar.MILLISECOND, 0);
            date = calendar.getTime();
        }
        return date;
    }

    @Override
    public final void info(int i){
        depth = i + 1;
        spit();
        System.out.print("UTC TIME ");
        System.out.println(new String(contents));
    }
}
