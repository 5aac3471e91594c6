/*
 * A SEQUENCE value: the constructor fixes its tag and name, and decode fills a new instance
 * through the inherited doDecode.
 */
package zenvetia.core.crypto.asn1;

public class Sequence extends Asn1Constructed {

    public Sequence() {
        tagNum = TAG_SEQUENCE;
        typeName = "SEQUENCE";
    }

    public static Asn1Object decode(byte data[], int pos[]) throws Asn1Exception2
       {
        Sequence sequence = new Sequence();
        sequence.doDecode(data, pos);
        return sequence;
    }
}
