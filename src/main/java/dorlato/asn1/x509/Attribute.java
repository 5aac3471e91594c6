/*
 * Describes one attribute as an OID plus a set of values. The values are kept as raw Any
 * encodings, so values of any type need no further schema.
 */
package dorlato.asn1.x509;

import dorlato.asn1.entity.Any;
import dorlato.asn1.entity.ObjectID;
import dorlato.asn1.entity.Sequence;
import dorlato.asn1.entity.SetOf;

/**
 * Attribute ::= SEQUENCE { type OBJECT IDENTIFIER, values SET OF ANY }; each value is an
 * {@link Any} holding its encoding.
 */
public class Attribute extends Sequence {

    public Attribute() {
        this("attribute");
    }

    public Attribute(String name) {
        super(name);
        addElement(new ObjectID("type"));
        // Each value decodes into an Any, which keeps its full tag-and-length encoding.
        addElement(new SetOf("values", Any.class));
    }

    public ObjectID gettype() {
        return (ObjectID) getElement("type");
    }

    public SetOf getvalues() {
        return (SetOf) getElement("values");
    }
}
