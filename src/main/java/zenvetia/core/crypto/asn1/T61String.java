/*
 * A T61 STRING value filled only by decoding; getString and info both read its content bytes with
 * the platform default charset.
 */
package zenvetia.core.crypto.asn1;

public final class T61String extends RawValue {

    public T61String() {
        tagNum = TAG_T61STRING;
    }

    public static Asn1Object parse(byte in[], int pos[]) throws Asn1Exception2 {
        T61String t61string = new T61String();
        t61string.doDecode(in, pos);
        return t61string;
    }

    public final String getString(){
        return new String(contents);
    }

    @Override
    public final void info(int i){
        depth = i + 1;
        spit();
        System.out.print("T61 STRING ");
        System.out.println(new String(contents));
    }
}
