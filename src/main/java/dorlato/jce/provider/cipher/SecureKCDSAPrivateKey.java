/*
 * Subclass of KCDSAPrivateKeyDorlato whose only addition is getSecureBytes, which exposes the
 * inherited secure encoding to classes in this package; the constructors just pass their arguments
 * through.
 */
package dorlato.jce.provider.cipher;

import dorlato.jce.provider.kcdsa.KCDSAParams;
import dorlato.jce.provider.kcdsa.KCDSAPrivateKeyDorlato;

import java.math.BigInteger;

public class SecureKCDSAPrivateKey extends KCDSAPrivateKeyDorlato {
    private static final long serialVersionUID = 1L;

    public SecureKCDSAPrivateKey(KCDSAParams params, BigInteger x) {
        super(params, x);
    }

    public SecureKCDSAPrivateKey(KCDSAPrivateKeyDorlato rsaPrivKey) {
        super(rsaPrivKey);
    }

    public SecureKCDSAPrivateKey(BigInteger x) {
        super(x);
    }

    byte[] getSecureBytes() {
        return getSecureEncoded();
    }
}
