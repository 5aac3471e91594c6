/*
 * A plain record that readTag fills and decode methods read back; ASN1Integer, for one, copies
 * length bytes starting at contentOffset.
 */
package dorlato.asn1.entity;

/**
 * What readTag found at a position of an encoding.
 */
class TagInfo {
    /** Index of the tag octet. */
    int offset;
    /** Index of the first contents octet. */
    int contentOffset;
    /** Number of contents octets. */
    int length;
    byte tagClass;
    int tagNumber;
    /** 0 untagged, 1 implicit, 2 explicit. */
    int taggingMethod;
    /** Type number of the (inner) element. */
    int constructed;

    @Override
    public String toString() {
        // tagClass is masked with 0xff, so a class byte with the high bit set prints as a value
        // from 0 to 255 rather than as a negative number.
        return "tag at " + offset + ", class " + (tagClass & 0xff) + ", number " + tagNumber + ", tagging "
                + taggingMethod + ", type " + constructed + ", contents at " + contentOffset + ", length " + length;
    }
}
