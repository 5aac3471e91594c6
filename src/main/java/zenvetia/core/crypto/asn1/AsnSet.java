/*
 * A SET value: the constructor fixes its tag and name, and decode fills a new instance through the
 * inherited doDecode.
 */
package zenvetia.core.crypto.asn1;

public class AsnSet extends Asn1Constructed {

    public AsnSet(){
        tagNum = TAG_SETOF;
        typeName = "SET";
    }

    public static Asn1Object decode(byte data[], int pos[]) throws Asn1Exception2 {
        AsnSet asnset = new AsnSet();
        asnset.doDecode(data, pos);
        return asnset;
    }
}
