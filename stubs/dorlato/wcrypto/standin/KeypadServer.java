/*
 * Stand-in for the keypad encryption server that WCryptoKA downloads its certificate from (the
 * site's, not reachable here), on 127.0.0.1: it makes its own RSA key and certificate, serves the
 * certificate in Base64 at <base>/cert, and opens the "WSKIT_ENCC|rsa(nonce)|aes(data)" envelopes
 * sent to it (open), as the site does with the keypad's input.
 */
package dorlato.wcrypto.standin;

import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import standin.LocalHttpServer;
import standin.SelfSigned;

public class KeypadServer extends LocalHttpServer {
    private final SelfSigned identity = new SelfSigned("keypad server");

    public KeypadServer() throws Exception {
        byte[] cert = Base64.getMimeEncoder().encode(identity.certificate.getEncoded());
        server.createContext("/cert", exchange -> reply(exchange, 200, cert));
    }

    public X509Certificate certificate() {
        return identity.certificate;
    }

    /** The data inside an envelope. */
    public byte[] open(String envelope) throws Exception {
        String[] parts = envelope.split("\\|");
        if (!"WSKIT_ENCC".equals(parts[0])) {
            throw new IllegalArgumentException("not an envelope");
        }
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, identity.key.getPrivate());
        byte[] both = MessageDigest.getInstance("SHA-256").digest(rsa.doFinal(Base64.getMimeDecoder().decode(parts[1])));
        Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
        aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(both, 0, 16, "AES"), new IvParameterSpec(both, 16, 16));
        return aes.doFinal(Base64.getMimeDecoder().decode(parts[2]));
    }
}
