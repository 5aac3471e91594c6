/*
 * A VISIBLE STRING value filled by decoding; the constructor, placed last, sets its tag, and info
 * prints the bytes with the platform default charset.
 */
package zenvetia.core.crypto.asn1;

public final class VisibleString extends RawValue {

    public static Asn1Object parse(byte in[], int pos[]) throws Asn1Exception2
                  {
        VisibleString visiblestring = new VisibleString();
        visiblestring.doDecode(in, pos);
        return visiblestring;
    }

    @Override
    public final void info(int i){
        depth = i + 1;
        spit();
        System.out.print("VISIBLE STRING ");
        System.out.println(new String(contents));
    }

    public VisibleString() {
        tagNum = TAG_VISIBLESTRING;
    }
}
