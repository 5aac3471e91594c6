/*
 * Declares the streaming contract shared by PKCS #7 readers: input passes through update and
 * doFinal, each returning output bytes, setDetachedData takes a separately supplied byte array,
 * and getEncoded declares no checked exception.
 */
package com.sg.welleza.api.pkcs7;

import com.sg.welleza.api.exception.SGPkcs7Exception;

/****
 * 
 * PKCS #7 Parser 객체의 공통 인터페이스이다.
 */

public interface DataParser {

	byte[] doFinal() throws SGPkcs7Exception;

	byte[] doFinal(byte[] input) throws SGPkcs7Exception, CloneNotSupportedException;

	byte[] doFinal(byte input[], int offset, int len) throws SGPkcs7Exception, CloneNotSupportedException;

	byte[] getEncoded();

	void setDetachedData(byte[] cont) throws SGPkcs7Exception;

	byte[] update(byte[] input) throws SGPkcs7Exception, CloneNotSupportedException;

	byte[] update(byte input[], int offset, int len) throws SGPkcs7Exception, CloneNotSupportedException;
}
