/*
 * Builds the nine-integer schema in declaration order, so that decoding the sequence fills the
 * fields by position. Each getter looks an element up by the exact name given at construction.
 * Each setter copies only the value of the integer passed in, leaving the held element's tag
 * settings untouched and not keeping the argument.
 */
package dorlato.asn1.pkcs.pkcs1;

import dorlato.asn1.entity.ASN1Integer;
import dorlato.asn1.entity.Sequence;

/**
 * PKCS#1 RSAPrivateKey ::= SEQUENCE { version, modulus, publicExponent, privateExponent, prime1, prime2,
 * exponent1, exponent2, coefficient } (all INTEGER).
 */
public class RSAPrivateKey extends Sequence {

    public RSAPrivateKey(String name) {
        super(name);
        // The order of these addElement calls is the order of the encoding; reordering them would
        // assign the integers to the wrong fields.
        addElement(new ASN1Integer("version"));
        addElement(new ASN1Integer("modulus"));
        addElement(new ASN1Integer("publicExponent"));
        addElement(new ASN1Integer("privateExponent"));
        addElement(new ASN1Integer("prime1"));
        addElement(new ASN1Integer("prime2"));
        addElement(new ASN1Integer("exponent1"));
        addElement(new ASN1Integer("exponent2"));
        addElement(new ASN1Integer("coefficient"));
    }

    public ASN1Integer getversion() {
        return (ASN1Integer) getElement("version");
    }

    public void setversion(ASN1Integer version) {
        // ASN1Integer.setValue accepts only a BigInteger or a String, so a source integer with no
        // value leaves the held value in place.
        getversion().setValue(version.getValue());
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
        getpublicExponent().setValue(publicExponent.getValue());
    }

    public ASN1Integer getprivateExponent() {
        return (ASN1Integer) getElement("privateExponent");
    }

    public void setprivateExponent(ASN1Integer privateExponent) {
        getprivateExponent().setValue(privateExponent.getValue());
    }

    public ASN1Integer getprime1() {
        return (ASN1Integer) getElement("prime1");
    }

    public void setprime1(ASN1Integer prime1) {
        getprime1().setValue(prime1.getValue());
    }

    public ASN1Integer getprime2() {
        return (ASN1Integer) getElement("prime2");
    }

    public void setprime2(ASN1Integer prime2) {
        getprime2().setValue(prime2.getValue());
    }

    public ASN1Integer getexponent1() {
        return (ASN1Integer) getElement("exponent1");
    }

    public void setexponent1(ASN1Integer exponent1) {
        getexponent1().setValue(exponent1.getValue());
    }

    public ASN1Integer getexponent2() {
        return (ASN1Integer) getElement("exponent2");
    }

    public void setexponent2(ASN1Integer exponent2) {
        getexponent2().setValue(exponent2.getValue());
    }

    public ASN1Integer getcoefficient() {
        return (ASN1Integer) getElement("coefficient");
    }

    public void setcoefficient(ASN1Integer coefficient) {
        // As with every setter here, a null argument throws NullPointerException at getValue.
        getcoefficient().setValue(coefficient.getValue());
    }
}
