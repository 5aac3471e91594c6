/*
 * Subclasses are used in order: initSign with a private key or initVerify with a certificate, then
 * update as often as needed, then sign or verify. Each step may throw AlgorithmException.
 */
package com.ellazo.android.exp.fido.uaf.auth.crypto.sign;

/**
 * 서명 알고리즘의 공통 형태: 서명(initSign, update, sign)과 검증(initVerify, update, verify)
 */
public abstract class Signature {

    public abstract void initSign(byte[] privateKey) throws AlgorithmException;

    public abstract void initVerify(byte[] certificate) throws AlgorithmException;

    public abstract void update(byte[] src) throws AlgorithmException;

    public abstract byte[] sign() throws AlgorithmException;

    public abstract boolean verify(byte[] sign) throws AlgorithmException;
}
