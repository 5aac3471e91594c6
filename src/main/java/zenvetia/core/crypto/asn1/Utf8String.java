/*
 * A UTF8 STRING value filled by decoding; getString decodes its bytes as UTF-8 and info prints
 * them.
 */
package zenvetia.core.crypto.asn1;

import java.io.UnsupportedEncodingException;

public final class Utf8String extends RawValue {

    public Utf8String() {
        tagNum = TAG_UTF8STRING;
    }

    public static Asn1Object parse(byte in[], int pos[]) throws Asn1Exception2 {
        Utf8String utf8string = new Utf8String();
        utf8string.doDecode(in, pos);
        return utf8string;
    }

    public final String getString(){
        String rv = null;
        try{
            rv = new String(contents, "UTF8");
        }catch(UnsupportedEncodingException uee){
            // If the UTF8 charset is unsupported, the stack trace is printed and getString returns
            // null.
            uee.printStackTrace();
        }
        return rv;
    }

    @Override
    public final void info(int i){
        depth = i + 1;
        spit();
        System.out.print("UTF8 STRING ");
        System.out.println(new String(contents));
    }
}
