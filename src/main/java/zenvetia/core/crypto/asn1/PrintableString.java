/*
 * A PRINTABLE STRING value whose content bytes come from a String in the platform default charset
 * or from decoding; getString and info turn them back the same way.
 */
package zenvetia.core.crypto.asn1;

public final class PrintableString extends RawValue {

    public PrintableString() {
        tagNum = TAG_PRINTABLESTRING;
    }

    public PrintableString(String src){
        tagNum = TAG_PRINTABLESTRING;
        contents = src.getBytes();
    }

    public static Asn1Object parse(byte in[], int pos[]) throws Asn1Exception2 {
        PrintableString printablestring = new PrintableString();
        printablestring.doDecode(in, pos);
        return printablestring;
    }

    public final String getString(){
        return new String(contents);
    }

    @Override
    public final void info(int i){
        depth = i + 1;
        spit();
        System.out.print("PRINTABLE STRING ");
        System.out.println(new String(contents));
    }
}
