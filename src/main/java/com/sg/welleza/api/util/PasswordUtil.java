/*
 * Encrypts and decrypts strings with SGBlockCipher and carries ciphertext as Base64 text. encrypt
 * and decrypt derive their key from a digest of machine-specific command output cached in
 * uniqueId, so their ciphertext decrypts only where that output matches. The SecuPass pair instead
 * passes the fixed defaultSalt bytes for both key arguments and applies the cipher and Base64
 * twice. Each call builds its own cipher, and the only shared state is the cached uniqueId.
 */
package com.sg.welleza.api.util;

import com.sg.welleza.api.crypto.SGBase64;
import org.bouncycastle.util.Arrays;
import com.sg.welleza.api.crypto.SGBlockCipher;
import com.sg.welleza.api.crypto.SGMessageDigest;
import com.sg.welleza.api.crypto.SGSecretKey;
import com.sg.welleza.api.exception.SGCryptoException;

import java.io.InputStream;
import java.util.Properties;

import zenvetia.core.provider.ZenveTia;

/**
 * 암호화 유틸 클래스
 */
public class PasswordUtil {
    private static final byte[] defaultSalt = "0123456789012345".getBytes();
    private static final byte[] defaultId = "zenvetia_unique".getBytes();

    /**
     * Equal to defaultId means not yet resolved. Success replaces it with command output, and any
     * failure resets it to defaultId, so the lookup is tried again on the next call.
     */
    private static byte[] uniqueId = defaultId;

    public final static String decrypt(String value) throws SGCryptoException {
        SGBlockCipher sg = new SGBlockCipher();
        sg.init(SGBlockCipher.DECRYPT_MODE, getSecretKey());
        byte[] encoded = SGBase64.decode(value);
        byte[] data = sg.doFinal(encoded);
        return new String(data);
    }

    public final static String decryptSecuPass(String spin) throws SGCryptoException {
        SGBlockCipher sg = new SGBlockCipher();
        String Pwd1 = "";

        try {
            sg.init(SGBlockCipher.DECRYPT_MODE, new SGSecretKey(defaultSalt, defaultSalt));
            // Undoes encryptSecuPass in reverse order. The outer Base64 and cipher layer yields
            // the inner Base64 text, which is decoded and decrypted again.
            Pwd1 = new String(sg.doFinal(SGBase64.decode(spin)));
            Pwd1 = new String(sg.doFinal(SGBase64.decode(Pwd1)));

        } finally {
            // Runs even when a decrypt step throws, and its result is ignored.
            sg.doFinal();
        }
        return Pwd1;
    }

    public final static String encrypt(String value) throws SGCryptoException {
        SGBlockCipher sg = new SGBlockCipher();
        sg.init(SGBlockCipher.ENCRYPT_MODE, getSecretKey());
        // getBytes here and new String in decrypt both use the platform default charset, so
        // non-ASCII text round-trips only when both sides share that charset.
        byte[] encoded = sg.doFinal(value.getBytes());
        return SGBase64.encode(encoded);
    }

    public final static String encryptSecuPass(String value) throws SGCryptoException {
        SGBlockCipher sg = new SGBlockCipher();
        byte[] powo = null;
        String Pwd2 = "";

        try {
            sg.init(SGBlockCipher.ENCRYPT_MODE, new SGSecretKey(defaultSalt, defaultSalt));
            powo = sg.doFinal(value.getBytes());
            Pwd2 = SGBase64.encode(powo);
            // Second layer: the Base64 text of the first ciphertext is itself encrypted and
            // Base64-encoded, so "a123456A" in main passes through the cipher twice.
            Pwd2 = SGBase64.encode(sg.doFinal(Pwd2.getBytes()));

        } finally {
            sg.doFinal();
        }

        return Pwd2;
    }

    private static SGSecretKey getSecretKey() throws SGCryptoException {
        SGMessageDigest dig = new SGMessageDigest();
        dig.update(getSystemInfo());
        byte[] mk = new byte[16];
        // The first 16 bytes of the digest of getSystemInfo become the key material, so the key
        // changes whenever that command output changes.
        System.arraycopy(dig.digest(), 0, mk, 0, mk.length);
        dig.doFinal();
        return new SGSecretKey(mk, "0123456789012345".getBytes());
    }

    // Machine identifier taken from the output of a platform-specific command
    private static byte[] getSystemInfo() {
        // Resolution runs only while uniqueId still equals defaultId, so after one successful
        // command later calls return the cached bytes.
        if (Arrays.areEqual(uniqueId, defaultId)) {
            Properties sysProps = System.getProperties();
            String run_vm;
            String cpu_type;
            run_vm = sysProps.getProperty("java.vm.vendor");
            cpu_type = sysProps.getProperty("os.arch");
            String[] command = { "", "", "" };
            Runtime rt = Runtime.getRuntime();
            try {
                Process p;
                // The command is chosen from the java.vm.vendor and os.arch properties. Most
                // branches try a second command if starting the first throws, and a null property
                // or a failing second command falls through to the outer catch.
                if ((!cpu_type.equals("x86") && (run_vm.indexOf("Sun") >= 0)) || (run_vm.indexOf("IBM") >= 0)) {
                    try {
                        command[1] = "hostid";
                        p = rt.exec(command[1]);
                    } catch (Exception ex) {
                        command[0] = "EncPasswdEX.exe";
                        p = rt.exec(command[0]);
                    }
                } else if (run_vm.indexOf("Hewlett") >= 0) {
                    try {
                        command[2] = "uname -i";
                        p = rt.exec(command[2]);
                    } catch (Exception ex) {
                        command[2] = "uname -a";
                        p = rt.exec(command[2]);
                    }
                } else if (run_vm.indexOf("Compaq") >= 0) {
                    command[2] = "uname -a";
                    p = rt.exec(command[2]);
                } else {
                    try {
                        command[0] = "EncPasswdEX.exe";
                        p = rt.exec(command[0]);
                    } catch (Exception ex) {
                        command[1] = "hostid";
                        p = rt.exec(command[1]);
                    }
                }
                InputStream in = p.getInputStream();
                byte[] unique = null;
                int len;
                byte[] buf = new byte[1024];
                while ((len = in.read(buf)) != -1) {
                    unique = new byte[len];
                    System.arraycopy(buf, 0, unique, 0, unique.length);
                }
                uniqueId = unique;
            } catch (Exception e) {
                uniqueId = defaultId;
            }
        }
        return uniqueId;
    }

    public static void main(String args[]) throws SGCryptoException {
        ZenveTia.addProvider();
        String value = "a123456A";
        String encrypt = encryptSecuPass(value);
        System.out.println("encryped: " + encrypt);
        System.out.println("decrypted: " + decryptSecuPass(encrypt));
    }

    public String decryptSecuXML1(String spin) {
        // secu.cfg, platform=0일때
        System.out.println("***************** secu.cfg에서 platform=0 의 경우 *******************");
        String Pwd1 = null;
        String encData = spin;
        try {
            SGBlockCipher sg = new SGBlockCipher();
            // Passes the same bytes as defaultSalt for both key arguments, so it reads
            // encryptSecuPass output. Errors are printed and null is returned.
            SGSecretKey SecretKey = new SGSecretKey("0123456789012345".getBytes(), "0123456789012345".getBytes());
            sg.init(SGBlockCipher.DECRYPT_MODE, SecretKey);
            // 해독
            Pwd1 = new String(sg.doFinal(SGBase64.decode(encData)));
            Pwd1 = new String(sg.doFinal(SGBase64.decode(Pwd1)));
            sg.doFinal();
        } catch (Exception e) {
            System.out.println("# encData Exception");
            e.printStackTrace();
        }
        return Pwd1;
    }
}
