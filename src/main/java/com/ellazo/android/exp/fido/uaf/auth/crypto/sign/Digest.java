/*
 * Picks a digest by the part of the algorithm name before any "/", accepting only SHA256 in any
 * letter case and throwing otherwise. The chosen object is kept in a static field, and the
 * base-class instance methods forward to that most recently created instance, so every Digest
 * shares it.
 */
package com.ellazo.android.exp.fido.uaf.auth.crypto.sign;

public class Digest {

    static private Digest instance;

    public static Digest getInstance(String algorithm)
            throws AlgorithmException {
        String[] algoid = algorithm.split("/");
        String digestname;

        digestname = algoid[0];

        if (digestname.equalsIgnoreCase("SHA256")) {
            instance = new SHA256();
            return instance;
        } else {
            throw new AlgorithmException("not support algorithm");
        }
    }


    public byte[] doFinal() {
        return instance.doFinal();
    }

    public byte[] doFinal(byte[] src) throws AlgorithmException {
        instance.update(src);
        return instance.doFinal();
    }

    public int getLength() {
        return instance.getLength();
    }

    public void init() {
        instance.init();
    }

    public void update(byte[] src) throws AlgorithmException {
        instance.update(src);
    }

}
