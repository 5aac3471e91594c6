/*
 * Signs and verifies KCDSA over a digest picked by variant name. Both init methods store the
 * domain parameters and y, then start a digest already fed with z, so updates hash z || M.
 * engineSign and engineVerify finish that digest and call start again, so one init serves a run of
 * messages. A signing init derives y from x itself, and a verifying init clears x so that
 * engineSign refuses.
 */
package dorlato.jce.provider.kcdsa;

import dorlato.xcrypto.MessageDigest;
import dorlato.xcrypto.SignatureSpi;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.spec.AlgorithmParameterSpec;

/**
 * KCDSA signature (TTAS.KO-12.0001, the 1998 scheme "kcdsa1") with HAS-160 or SHA-1.
 * z = y mod 2^512 (64 bytes), H = h(z || M); signing takes a random k, W = g^k mod p, R = h(W),
 * E = (R xor H) mod q, S = x(k - E) mod q; verifying checks h(y^S g^E mod p) = R. The signature
 * is R followed by S in as many bytes as q.
 */
public class KCDSA extends SignatureSpi {

  private static final BigInteger TWO_POW_512 = BigInteger.ONE.shiftLeft(512);

  private final String hashName;
  private MessageDigest md;
  private KCDSAParams params;
  private BigInteger x;
  private BigInteger y;
  private SecureRandom random;

  /** name: "kcdsa1WithHAS160" or "kcdsa1WithSHA1". */
  public KCDSA(String name) {
    if (name.equalsIgnoreCase("kcdsa1WithHAS160"))
      hashName = "HAS-160";
    else if (name.equalsIgnoreCase("kcdsa1WithSHA1"))
      hashName = "SHA-1";
    else
      throw new IllegalArgumentException("unknown KCDSA variant " + name);
  }

  /**
   * Writes v as exactly len unsigned bytes, right-aligned: shorter values gain leading zeros, and
   * longer ones keep their low len bytes, which drops the sign byte. For 255, toByteArray gives
   * {0x00, 0xFF}, and len 1 yields {0xFF}.
   */
  private static byte[] toBytes(BigInteger v, int len) {
    byte[] b = v.toByteArray();
    byte[] out = new byte[len];
    int n = Math.min(b.length, len);
    System.arraycopy(b, b.length - n, out, len - n, n);
    return out;
  }

  // starts h(z || M)
  private void start() {
    md = MessageDigest.getInstance(hashName);
    md.update(toBytes(y.mod(TWO_POW_512), 64));
  }

  private byte[] hashOf(BigInteger w) {
    // W is hashed as a fixed-length string of as many bytes as p, so leading zeros count.
    return MessageDigest.getInstance(hashName).digest(toBytes(w, (params.getP().bitLength() + 7) / 8));
  }

  @Override
  protected void engineInitSign(PrivateKey key) throws InvalidKeyException {
    engineInitSign(key, null);
  }

  @Override
  protected void engineInitSign(PrivateKey key, SecureRandom random) throws InvalidKeyException {
    if (!(key instanceof KCDSAPrivateKeyDorlato) || ((KCDSAPrivateKeyDorlato) key).getParams() == null)
      throw new InvalidKeyException("KCDSA private key with domain parameters required");
    params = ((KCDSAPrivateKeyDorlato) key).getParams();
    x = ((KCDSAPrivateKeyDorlato) key).getX();
    // y = g^(x^-1 mod q) mod p, the public value matching x.
    y = params.getG().modPow(x.modInverse(params.getQ()), params.getP());
    // When the caller gives no source, a new SecureRandom draws k.
    this.random = random != null ? random : new SecureRandom();
    start();
  }

  @Override
  protected void engineInitVerify(PublicKey key) throws InvalidKeyException {
    if (!(key instanceof KCDSAPublicKeyDorlato) || ((KCDSAPublicKeyDorlato) key).getParams() == null)
      throw new InvalidKeyException("KCDSA public key with domain parameters required");
    params = ((KCDSAPublicKeyDorlato) key).getParams();
    y = ((KCDSAPublicKeyDorlato) key).getY();
    x = null;
    start();
  }

  @Override
  protected void engineSetParameter(String name, Object value) {
    throw new java.security.InvalidParameterException("no parameter " + name);
  }

  @Override
  protected void engineSetParameter(AlgorithmParameterSpec params) throws InvalidAlgorithmParameterException {
    throw new InvalidAlgorithmParameterException("no parameters accepted");
  }

  @Override
  protected void engineUpdate(byte b) throws SignatureException {
    md.update(b);
  }

  @Override
  protected void engineUpdate(byte[] b, int off, int len) throws SignatureException {
    md.update(b, off, len);
  }

  @Override
  protected byte[] engineSign() throws SignatureException {
    if (x == null)
      throw new SignatureException("not initialized for signing");
    BigInteger p = params.getP(), q = params.getQ(), g = params.getG();
    byte[] h = md.digest();
    // Restarting right after the digest lets the next message be signed without another init.
    start();
    int qLen = (q.bitLength() + 7) / 8;
    while (true) {
      // k has as many bits as q and is redrawn until 0 < k < q; an s of zero also causes k to be
      // redrawn.
      BigInteger k = new BigInteger(q.bitLength(), random);
      if (k.signum() == 0 || k.compareTo(q) >= 0)
        continue;
      byte[] r = hashOf(g.modPow(k, p));
      BigInteger e = new BigInteger(1, xor(r, h)).mod(q);
      BigInteger s = x.multiply(k.subtract(e)).mod(q);
      if (s.signum() == 0)
        continue;
      // R keeps the digest's length, and S is padded to qLen bytes.
      byte[] sig = new byte[r.length + qLen];
      System.arraycopy(r, 0, sig, 0, r.length);
      System.arraycopy(toBytes(s, qLen), 0, sig, r.length, qLen);
      return sig;
    }
  }

  @Override
  protected boolean engineVerify(byte[] sigBytes) throws SignatureException {
    BigInteger p = params.getP(), q = params.getQ(), g = params.getG();
    byte[] h = md.digest();
    start();
    // R is as long as the digest, so the signature must be exactly that plus the byte length of q.
    // Any other length, or an S outside 1..q-1, returns false without throwing an exception.
    int rLen = h.length;
    if (sigBytes.length != rLen + (q.bitLength() + 7) / 8)
      return false;
    byte[] r = new byte[rLen];
    System.arraycopy(sigBytes, 0, r, 0, rLen);
    BigInteger s = new BigInteger(1, java.util.Arrays.copyOfRange(sigBytes, rLen, sigBytes.length));
    if (s.signum() == 0 || s.compareTo(q) >= 0)
      return false;
    BigInteger e = new BigInteger(1, xor(r, h)).mod(q);
    // y^S g^E mod p gives back W = g^k when S was made from the matching x, so hashing it must
    // reproduce R.
    BigInteger w = y.modPow(s, p).multiply(g.modPow(e, p)).mod(p);
    return java.util.Arrays.equals(r, hashOf(w));
  }

  private static byte[] xor(byte[] a, byte[] b) {
    byte[] out = new byte[a.length];
    for (int i = 0; i < a.length; i++)
      out[i] = (byte) (a[i] ^ b[i]);
    return out;
  }
}
