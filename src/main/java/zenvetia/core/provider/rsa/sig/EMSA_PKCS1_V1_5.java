/*
 * Builds PKCS#1 v1.5 signature padding for a digest: getInstance turns the hash name into its OID
 * once, and encode wraps each digest in a DigestInfo carrying that OID and pads it to the
 * requested length.
 */
package zenvetia.core.provider.rsa.sig;

import java.security.NoSuchAlgorithmException;

import zenvetia.core.crypto.asn1.Asn1OctetString;
import zenvetia.core.crypto.asn1.Sequence;
import zenvetia.core.crypto.x509.AlgorithmId;
import zenvetia.core.provider.oid.OID;

/**
 * EMSA-PKCS1-v1_5 encoding of PKCS#1: 00 01 FF..FF 00 DigestInfo(hash algorithm, hash).
 */
public final class EMSA_PKCS1_V1_5 {

  private final String mdOid;

  private EMSA_PKCS1_V1_5(String mdOid) {
    this.mdOid = mdOid;
  }

  /** The encoding for the named hash ("SHA1", "SHA-256", "MD5", ...). */
  public static EMSA_PKCS1_V1_5 getInstance(String md) throws NoSuchAlgorithmException {
    String oid = OID.getAlgOid(md);
    if (oid == null) {
      throw new NoSuchAlgorithmException("Unknown hash " + md);
    }
    return new EMSA_PKCS1_V1_5(oid);
  }

  /** The encoded message of emLen bytes for the hash mHash. */
  public byte[] encode(byte[] mHash, int emLen) {
    Sequence digestInfo = new Sequence();
    digestInfo.addComponent(new AlgorithmId(mdOid));
    digestInfo.addComponent(new Asn1OctetString(mHash));
    byte[] t = digestInfo.encode();
    // The 11 bytes are 00 01, at least eight FF bytes and the 00 separator; e.g. emLen 128 with a
    // 51-byte DigestInfo gives 128 - 51 - 3 = 74 FF bytes.
    if (emLen < t.length + 11) {
      throw new IllegalArgumentException("intended encoded message length too short");
    }
    // A new array is zero-filled, so em[0] and the separator just before the DigestInfo are
    // already the required 00 bytes.
    byte[] em = new byte[emLen];
    em[1] = 0x01;
    for (int i = 2; i < emLen - t.length - 1; i++) {
      em[i] = (byte) 0xFF;
    }
    System.arraycopy(t, 0, em, emLen - t.length, t.length);
    return em;
  }
}
