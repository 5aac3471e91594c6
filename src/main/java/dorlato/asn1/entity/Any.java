/*
 * Keeps raw bytes as they are, so parts of a structure can be carried without a schema. decode
 * copies its input, while setValue takes a byte array as given.
 */
package dorlato.asn1.entity;

/**
 * An element of any type (type 0, which matches every tag); its value is the whole encoding,
 * tag and length included, left undecoded.
 */
public class Any extends BaseASN1Object {
    private byte[] encoding;

    public Any() {
        this("");
    }

    public Any(String name) {
        super(name);
        setType(0);
    }

    public Any(String name, Object value) {
        this(name);
        setValue(value);
    }

    @Override
    public void decode(byte[] encoded) {
        // Cloned so that later changes to the caller's buffer do not reach this element.
        encoding = encoded.clone();
    }

    @Override
    public byte[] getEncoded() {
        if (encoding == null && isOptional())
            return null;
        return encoding;
    }

    @Override
    public Object getValue() {
        return encoding;
    }

    @Override
    public void setValue(Object value) {
        // Any other type leaves the encoding unchanged.
        if (value instanceof byte[])
            encoding = (byte[]) value;
    }
}
