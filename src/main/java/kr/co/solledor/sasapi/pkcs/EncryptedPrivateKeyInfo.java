/*
 * Collects the parts of an encrypted private key while a DER parser walks its encoding: an
 * algorithm OID, a salt, an iteration count, an optional IV and the encrypted data. parse() must
 * run before the getters; otherwise they return the empty OID, a zero count and null arrays. The
 * parser calls setOID, setInt and setOctets in encoding order, and the OID already stored decides
 * which field each OCTET STRING fills.
 */
package kr.co.solledor.sasapi.pkcs;

import java.io.IOException;

public class EncryptedPrivateKeyInfo {
    private String objectIdentifier = "";
    private byte[] salt = null;
    private int iterationCount = 0;
    private byte[] iv = null;
    private byte[] data = null;
    private byte[] encoded = null;

    public EncryptedPrivateKeyInfo(byte[] encoded) {
        this.encoded = encoded;

    }

    public byte[] getData() {
        return this.data;
    }

    public byte[] getIV() {
        return this.iv;
    }

    public int getIterationCount() {
        return this.iterationCount;
    }

    public String getOID() {
        return this.objectIdentifier;
    }

    public byte[] getSalt() {
        return this.salt;
    }

    public void parse() throws IOException {
        EncryptedPrivateKeyParser parser = new EncryptedPrivateKeyParser(this.encoded, this);
        parser.readObject();
    }

    public void setInt(int value) {
        // Keeps the first non-zero INTEGER; once the count is set, later INTEGERs are ignored.
        if (this.iterationCount == 0) {
            this.iterationCount = value;
        }
    }

    public void setOID(String value) {
        // The first OID is kept, except that the one listed OID replaces whatever is stored, even
        // when it comes after another OID.
        if (this.objectIdentifier.length() == 0 || value.equals(new String("1.2.410.100001.1.20"))) {
            this.objectIdentifier = value;
        }
    }

    public void setOctets(byte[] octets) {
        // Under these two OIDs, octet strings fill salt, then data. Under the next two, they fill
        // salt, then iv, then data. Strings beyond those slots, or any that arrive before a
        // matching OID is stored, are dropped. Each accepted string is copied into a fresh array.
        if (this.objectIdentifier.compareTo("1.2.410.200004.1.15") == 0 || this.objectIdentifier.compareTo("1.2.410.200004.1.4") == 0) {

            if (this.salt != null) {
                if (this.data != null)
                    return;

                this.data = new byte[octets.length];
                System.arraycopy(octets, 0, this.data, 0, octets.length);
            } else {
                this.salt = new byte[octets.length];
                System.arraycopy(octets, 0, this.salt, 0, octets.length);
            }

        } else if(this.objectIdentifier.compareTo("1.2.840.113549.1.5.13") == 0 || this.objectIdentifier.compareTo("1.2.410.100001.1.20") == 0) {
            if (this.salt != null) {
                if (this.iv != null) {
                    if (this.data == null) {
                        this.data = new byte[octets.length];
                        System.arraycopy(octets, 0, this.data, 0, octets.length);
                    }
                }
                else {
                    this.iv = new byte[octets.length];
                    System.arraycopy(octets, 0, this.iv, 0, octets.length);
                }
            }
            else {
                this.salt = new byte[octets.length];
                System.arraycopy(octets, 0, this.salt, 0, octets.length);
            }
        }
    }
}
