/*
 * Holds the two public integers in encoding order, with getters that look elements up by name and
 * setters that copy only the value across.
 */
package dorlato.asn1.pkcs.pkcs1;

import dorlato.asn1.entity.ASN1Integer;
import dorlato.asn1.entity.Sequence;

/**
 * PKCS#1 RSAPublicKey ::= SEQUENCE { modulus INTEGER, publicExponent INTEGER }.
 */
public class RSAPublicKey extends Sequence {

    public RSAPublicKey(String name) {
        super(name);
        addElement(new ASN1Integer("modulus"));
        addElement(new ASN1Integer("publicExponent"));
    }

    public ASN1Integer getmodulus() {
        return (ASN1Integer) getElement("modulus");
    }

    public void setmodulus(ASN1Integer modulus) {
        getmodulus().setValue(modulus.getValue());
    }

    public ASN1Integer getpublicExponent() {
        return (ASN1Integer) getElement("publicExponent");
    }

    public void setpublicExponent(ASN1Integer publicExponent) {
        // A source integer with no value leaves the held one unchanged, because setValue ignores
        // null.
        getpublicExponent().setValue(publicExponent.getValue());
    }
}
