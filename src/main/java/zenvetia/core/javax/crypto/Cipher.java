/*
 * Wraps a provider's CipherSpi behind a fixed call order: getInstance resolves the engine and
 * applies mode and padding, and init must succeed before update, doFinal or getOutputSize.
 * Re-initialising resets that state, and null input arrays reach the engine as empty arrays.
 */
package zenvetia.core.javax.crypto;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.spec.AlgorithmParameterSpec;
import java.util.StringTokenizer;

/**
 * Cipher of an installed provider. A transformation is "algorithm" or
 * "algorithm/mode/padding"; the provider looks the whole transformation up first, then the
 * algorithm alone, and hands mode and padding to the engine.
 */
public class Cipher {

  public static final int ENCRYPT_MODE = 1;
  public static final int DECRYPT_MODE = 2;

  private final CipherSpi spi;
  private boolean initialized = false;

  protected Cipher(CipherSpi spi) {
    this.spi = spi;
  }

  public static final Cipher getInstance(String transformation, String provider)
      throws NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException {
    Provider p = Services.provider(provider);
    // A provider may register the full transformation string, or an alias of it, as its own
    // engine; the string is split only when it does not.
    if (Services.canonical(p, "Cipher", transformation) != null) {
      return new Cipher((CipherSpi) Services.newSpi(p, "Cipher", transformation));
    }
    // Splitting on "/" accepts one to three tokens. "SEED/CBC/PKCS5Padding" gives engine SEED,
    // then mode CBC, then padding PKCS5Padding, while four tokens or none throw
    // NoSuchAlgorithmException.
    StringTokenizer st = new StringTokenizer(transformation, "/");
    String[] parts = new String[3];
    int n = 0;
    while (st.hasMoreTokens()) {
      if (n == 3) {
        throw new NoSuchAlgorithmException("Invalid transformation " + transformation);
      }
      parts[n++] = st.nextToken().trim();
    }
    if (n == 0) {
      throw new NoSuchAlgorithmException("Invalid transformation " + transformation);
    }
    CipherSpi spi = (CipherSpi) Services.newSpi(p, "Cipher", parts[0]);
    // Mode is set before padding, and both before any init.
    if (parts[1] != null) {
      spi.engineSetMode(parts[1]);
    }
    if (parts[2] != null) {
      spi.engineSetPadding(parts[2]);
    }
    return new Cipher(spi);
  }

  /** Changes the padding after getInstance, before init (e.g. "OAEP" for RSA-OAEPv2_1). */
  public void engineSetPadding(String padding) throws NoSuchPaddingException {
    spi.engineSetPadding(padding);
  }

  public final int getBlockSize() {
    return spi.engineGetBlockSize();
  }

  public final int getOutputSize(int inputLen) {
    if (!initialized) {
      throw new IllegalStateException("Cipher not initialized");
    }
    return spi.engineGetOutputSize(inputLen);
  }

  public final byte[] getIV() {
    return spi.engineGetIV();
  }

  public final void init(int opmode, Key key) throws InvalidKeyException {
    try {
      // Passes null params and reports a parameter failure as an InvalidKeyException with the
      // original as its cause, because this overload declares only that exception.
      init(opmode, key, null);
    } catch (InvalidAlgorithmParameterException e) {
      InvalidKeyException ike = new InvalidKeyException(e.getMessage());
      ike.initCause(e);
      throw ike;
    }
  }

  public final void init(int opmode, Key key, AlgorithmParameterSpec params)
      throws InvalidKeyException, InvalidAlgorithmParameterException {
    if (opmode != ENCRYPT_MODE && opmode != DECRYPT_MODE) {
      throw new IllegalArgumentException("Invalid operation mode " + opmode);
    }
    // Cleared first so that a failing engineInit leaves the Cipher unusable, rather than still
    // marked ready from an earlier init.
    initialized = false;
    spi.engineInit(opmode, key, params);
    initialized = true;
  }

  public final byte[] update(byte[] input) {
    return update(input, 0, input == null ? 0 : input.length);
  }

  public final byte[] update(byte[] input, int inputOffset, int inputLen) {
    check();
    // Offset and length are not checked here; the engine receives them as given.
    return spi.engineUpdate(input == null ? new byte[0] : input, inputOffset, inputLen);
  }

  public final byte[] doFinal() throws IllegalBlockSizeException, BadPaddingException {
    return doFinal(null, 0, 0);
  }

  public final byte[] doFinal(byte[] input) throws IllegalBlockSizeException, BadPaddingException {
    return doFinal(input, 0, input == null ? 0 : input.length);
  }

  public final byte[] doFinal(byte[] input, int inputOffset, int inputLen)
      throws IllegalBlockSizeException, BadPaddingException {
    check();
    return spi.engineDoFinal(input == null ? new byte[0] : input, inputOffset, inputLen);
  }

  private void check() {
    if (!initialized) {
      throw new IllegalStateException("Cipher not initialized");
    }
  }
}
