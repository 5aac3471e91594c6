/*
 * Holds an RSA private key as a modulus and private exponent, built either from the two numbers or
 * from DER-encoded PKCS#8 PrivateKeyInfo bytes given as an array or a stream. Parsing decodes the
 * PrivateKeyInfo, then the PKCS#1 RSAPrivateKey inside it, and keeps only the modulus and private
 * exponent. It also searches the optional attributes for one fixed attribute type, whose BitString
 * value becomes the random bytes. Keys built from numbers have no encoding and no random value, so
 * getEncoded and getRandom return null for them.
 */
package dorlato.jce.provider.rsa;

import dorlato.asn1.entity.Any;
import dorlato.asn1.entity.BitString;
import dorlato.asn1.pkcs.pkcs10.Attributes;
import dorlato.asn1.pkcs.pkcs8.PrivateKeyInfo;
import dorlato.asn1.x509.Attribute;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.Vector;

public final class PKCS8PrivateKeyDorlato implements java.security.interfaces.RSAPrivateKey {
    
    private static final long SERIAL_VERSION_UID = 1001;

    private BigInteger modulus;

    private BigInteger privateExponent;

    /**
     * Exactly the bytes handed to parse, returned as they are by getEncoded.
     */
    private byte encoded[];

    /**
     * Value of the matching attribute, or null when parsing found none.
     */
    private byte[] random;

    public PKCS8PrivateKeyDorlato (BigInteger modulus, BigInteger privateExponent) {
        this.modulus =
            modulus;
        this.privateExponent =
            privateExponent;
    }

    public PKCS8PrivateKeyDorlato (byte buffer[]) {
        this.parse(buffer);
    }

    /**
     * Decodes a PKCS#8 PrivateKeyInfo and reads the optional random value from its attributes.
     */
    private void parse (byte encoded[]) {
        PrivateKeyInfo privateKeyInfo =
            new PrivateKeyInfo("prvkeyInfo");
        privateKeyInfo.decode(encoded);
        byte privateKey[] =
            (byte[]) privateKeyInfo.getprivateKey().getValue();
        dorlato.asn1.pkcs.pkcs1.RSAPrivateKey rsaPrivateKey =
            new dorlato.asn1.pkcs.pkcs1.RSAPrivateKey("rprvk");
        rsaPrivateKey.decode(privateKey);
        this.modulus =
            (BigInteger) rsaPrivateKey.getmodulus().getValue();
        // The other CRT numbers are decoded and then dropped; only the modulus and private
        // exponent are kept.
        BigInteger publicExponent =
            (BigInteger) rsaPrivateKey.getpublicExponent().getValue();
        this.privateExponent =
            (BigInteger) rsaPrivateKey.getprivateExponent().getValue();
        BigInteger prime1 =
            (BigInteger) rsaPrivateKey.getprime1().getValue();
        BigInteger prime2 =
            (BigInteger) rsaPrivateKey.getprime2().getValue();
        BigInteger exponent1 =
            (BigInteger) rsaPrivateKey.getexponent1().getValue();
        BigInteger exponent2 =
            (BigInteger) rsaPrivateKey.getexponent2().getValue();
        BigInteger coefficient =
            (BigInteger) rsaPrivateKey.getcoefficient().getValue();
        // Raw attribute bytes; the null check below skips the scan when there are none.
        byte attributes[] =
            (byte[]) privateKeyInfo.getAny().getValue();
        if (attributes != null) {
            // Copied so the re-tagging below does not alter the caller's array, which is also kept
            // as encoded.
            byte value[] =
                new byte[attributes.length];
            System.arraycopy(attributes, 0, value, 0, attributes.length);
            // re-tag the implicit [0] attribute set as a SEQUENCE for decoding
            value[0] =
                (byte) 0x30;
            Attributes attribute =
                new Attributes("attrs");
            attribute.decode(value);
            Vector vector =
                (Vector) attribute.getValue();
            for (int i = 0;i < vector.size();i ++) {
                Attribute attr =
                    (Attribute) vector.elementAt(i);
                String oid =
                    (String) attr.gettype().getValue();
                // Only the first value in each attribute's value set is examined.
                Object any =
                    ((Vector) attr.getvalues().getValue()).elementAt(0);
                // Matches one fixed attribute type; its value is an ANY holding a DER BitString,
                // and the scan stops at the first match.
                if (oid.equals("1.2.410.200004.10.1.1.3")) {
                    BitString bitStr =
                        new BitString("r");
                    bitStr.decode((byte[]) ((Any) any).getValue());
                    this.random =
                        (byte[]) bitStr.getValue();
                    break;
                }
            }
        }
        this.encoded =
            encoded;
    }

    @Override
    public String getAlgorithm () {
        return "RSA";
    }

    @Override
    public byte[] getEncoded () {
        // Returns the stored array itself, not a copy, so changing it changes this key's encoding.
        return this.encoded;
    }

    @Override
    public String getFormat () {
        return "PKCS8";
    }

    @Override
    public BigInteger getModulus () {
        return this.modulus;
    }

    @Override
    public BigInteger getPrivateExponent () {
        return this.privateExponent;
    }

    public byte[] getRandom () {
        return this.random;
    }

    /**
     * Reads an encoded PrivateKeyInfo from the stream.
     */
    public PKCS8PrivateKeyDorlato (InputStream is) {
        byte privateKeyInfo[];
        try {
            // The array is sized by available() and filled by a single read, so the whole encoding
            // must already be available in the stream.
            privateKeyInfo =
                new byte[is.available()];
            is.read(privateKeyInfo);
        } catch (IOException e) {
            // An IOException becomes an unchecked RuntimeException that carries its text.
            throw new RuntimeException("pkcs1 private-key load failed : " + e.toString());
        }
        this.parse(privateKeyInfo);
    }

}
