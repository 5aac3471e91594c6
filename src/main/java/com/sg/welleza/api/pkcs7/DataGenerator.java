/*
 * Declares the streaming contract shared by PKCS #7 builders: input passes through update and
 * doFinal, each of which may return output bytes, and getEncoded yields the encoded structure.
 */
package com.sg.welleza.api.pkcs7;

import com.sg.welleza.api.exception.SGPkcs7Exception;

/****
 * 
 * PKCS #7 Generator 객체의 공통 인터페이스이다.
 */

public interface DataGenerator {

	byte[] doFinal() throws SGPkcs7Exception;

	byte[] doFinal(byte[] input) throws SGPkcs7Exception;

	byte[] doFinal(byte input[], int offset, int len) throws SGPkcs7Exception;

	byte[] getEncoded() throws SGPkcs7Exception;

	byte[] update(byte[] input) throws SGPkcs7Exception, CloneNotSupportedException;

	byte[] update(byte input[], int offset, int len) throws SGPkcs7Exception, CloneNotSupportedException;
}
