/*
 * Encrypts and decrypts short strings with a SEED/CBC/PKCS5 cipher whose key comes from
 * host-specific command output, so text encrypted on one machine decrypts correctly only where the
 * same host string is produced. Both encrypt and decrypt call getEnvKey, which hashes the string
 * from getSysteminfo and keeps the first 16 bytes as key material. getSysteminfo caches its result
 * in the static uniqueinfo and treats the initial literal as a marker meaning "not yet computed".
 */
package com.sg.welleza.api.key;

import com.sg.welleza.api.crypto.SGBlockCipher;
import com.sg.welleza.api.crypto.SGMessageDigest;
import com.sg.welleza.api.crypto.SGSecretKey;
import com.sg.welleza.api.crypto.SGSecretKeyFactory;
import com.sg.welleza.api.exception.SGCryptoException;
import com.sg.welleza.common.util.Base64;

import java.io.InputStream;
import java.util.Properties;

public class SGEnvCipher {
    /**
     * Holds the cached host string. While it still equals this literal, getSysteminfo runs the
     * external command again on every call.
     */
    private static String uniqueinfo = "zenvetia_unique";

    public static String decrypt(String cipherText) throws SGCryptoException {
        SGBlockCipher blockCipher = new SGBlockCipher("SEED/CBC/PKCS5");
        blockCipher.init(SGBlockCipher.DECRYPT_MODE, getEnvKey());
        // Input is Base64 text as produced by encrypt. The decrypted bytes become a String in the
        // platform default charset, which matches the getBytes call in encrypt.
        return new String(blockCipher.doFinal(Base64.decode(cipherText)));
    }

    public static String encrypt(String plainText) throws SGCryptoException {
        SGBlockCipher blockCipher = new SGBlockCipher("SEED/CBC/PKCS5");
        blockCipher.init(SGBlockCipher.ENCRYPT_MODE, getEnvKey());
        return Base64.encode(blockCipher.doFinal(plainText.getBytes()), false);
    }

    private static SGSecretKey getEnvKey() throws SGCryptoException {
        byte[] secretKey = new byte[16];
        String systemInfo = getSysteminfo();
        SGMessageDigest messageDigest = new SGMessageDigest();
        messageDigest.update(systemInfo.getBytes());
        // Only the first 16 digest bytes form the key. The digest must be at least 16 bytes long,
        // or arraycopy throws.
        System.arraycopy(messageDigest.digest(), 0, secretKey, 0, secretKey.length);
        return SGSecretKeyFactory.getInstance().generate(secretKey);
    }

    private static String getSysteminfo() {
        if (uniqueinfo.equals("zenvetia_unique")) {
            Properties prop = System.getProperties();
            String vm = prop.getProperty("java.vm.vendor");
            String arch = prop.getProperty("os.arch");
            Runtime rt = Runtime.getRuntime();

            String cmdStr;
            Process proc;
            try {
                // && binds tighter than ||, so the second vendor test selects hostid on any
                // architecture, while the first vendor test also needs a non-x86 architecture.
                if (!arch.equals("x86") && vm.indexOf("Sun") >= 0 || vm.indexOf("IBM") >= 0) {
                    cmdStr = "hostid";
                } else if (vm.indexOf("Hewlett") >= 0) {
                    cmdStr = "uname -i";
                } else if (vm.indexOf("Compaq") >= 0) {
                    cmdStr = "uname -a";
                } else {
                    cmdStr = "EncPasswdEX.exe";
                }

                try {
                    proc = rt.exec(cmdStr);
                } catch (Exception e) {
                    // try one alternative command; "uname -a" has none
                    if (cmdStr == "EncPasswdEX.exe") {
                        // These == comparisons hold because cmdStr is only ever assigned one of
                        // these same string literals, which the language interns.
                        proc = rt.exec("hostid");
                    } else if (cmdStr == "hostid") {
                        proc = rt.exec("EncPasswdEX.exe");
                    } else if (cmdStr == "uname -i") {
                        proc = rt.exec("uname -a");
                    } else {
                        throw e;
                    }
                }

                InputStream fis = proc.getInputStream();
                byte[] bytes = null;

                byte[] bytestemp;
                while (true) {
                    bytestemp = new byte[1024];
                    int len = fis.read(bytestemp);
                    if (len == -1) {
                        break;
                    }

                    bytes = new byte[len];
                    System.arraycopy(bytestemp, 0, bytes, 0, bytes.length);
                }

                uniqueinfo = new String(bytes);
            } catch (Exception e) {
                // Any failure resets the marker, so the next call tries again and this call
                // derives its key from the marker itself. Failures include both commands failing
                // to start, a read error, or a command that prints nothing (new String on a null
                // array throws).
                uniqueinfo = "zenvetia_unique";
            }

            return uniqueinfo;
        } else {
            return uniqueinfo;
        }
    }
}
