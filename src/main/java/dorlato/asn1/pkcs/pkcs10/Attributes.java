/*
 * Members are typed as Attribute, the class passed to SetOf.
 */
package dorlato.asn1.pkcs.pkcs10;

import dorlato.asn1.entity.SetOf;
import dorlato.asn1.x509.Attribute;

/**
 * Attributes ::= SET OF Attribute; getValue() gives the Vector of {@link Attribute}s.
 */
public class Attributes extends SetOf {

    public Attributes(String name) {
        super(name, Attribute.class);
    }
}
