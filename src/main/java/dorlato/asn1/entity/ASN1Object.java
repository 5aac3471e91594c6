/*
 * Defines the contract every schema element follows. Containers can then hold mixed elements and
 * match each one against tags by class, number and tagging method. They can also encode or decode
 * each element without knowing its concrete type.
 */
package dorlato.asn1.entity;

/**
 * An ASN.1 element of a schema: it has a name, a tag (class, number, implicit or explicit
 * tagging), a value, and decodes from and encodes to DER.
 */
public interface ASN1Object {

    void decode(byte[] encoded);

    byte[] getEncoded();

    Object getValue();

    void setValue(Object value);

    Object getDefaultValue();

    void setDefaultValue(Object defaultValue);

    boolean isDefaultValue();

    String getName();

    void setName(String name);

    byte getTagClass();

    void setTagClass(byte tagClass);

    int getTagNumber();

    void setTagNumber(int tagNumber);

    /** 0 untagged, 1 implicit, 2 explicit. */
    int getTaggingMethod();

    void setTaggingMethod(int taggingMethod);

    /** The universal type number; 0 matches any tag. */
    int getType();

    void setType(int type);

    boolean isConstructed();

    void setConstructed(boolean constructed);

    /**
     * An optional element may be absent from an encoding.
     */
    boolean isOptional();

    void setOptional(boolean optional);

    boolean isExplicityTagged();

    boolean isImplicitlyTagged();
}
