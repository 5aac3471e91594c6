/*
 * Shares one SecureRandom, obtained by algorithm name in the constructor, behind nextInt,
 * nextBytes and nextBoolean. getInstance returns RandomHolder's instance, and building that
 * instance sets the static random field that every method here reads.
 */
package com.quarira.transkey.k;

import com.quarira.transkey.crypto.KeyedCipherBase;
import com.quarira.transkey.pattern.zhanghai.StringTable;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

/**
 * 공용 SecureRandom 인스턴스를 감싸는 싱글턴 클래스.
 */
public class SecureRandomHelper {
    /**
     * Static and set by the constructor. If the algorithm is unavailable it stays null, and the
     * next* methods throw NullPointerException.
     */
    private static SecureRandom random = null;
    private final String tag = this.getClass().getSimpleName();

    SecureRandomHelper() {
    	try {
			DebugLog.logDebug(this.tag, StringTable.decode(""));

			SecureRandomHelper.random = SecureRandom
					.getInstance(KeyedCipherBase.xorDecode(""));

		} catch (final NoSuchAlgorithmException noSuchAlgorithmException) {
			DebugLog.logDebug(this.tag, StringTable.decode("")
                    + noSuchAlgorithmException
                    .getMessage());
		}
    }

    public static SecureRandomHelper getInstance() {
        return RandomHolder.INSTANCE;
    }

    /**
     * Returns a value from 0 to n minus 1. As with SecureRandom, n must be positive or
     * IllegalArgumentException is thrown.
     */
    public int nextInt(int n) {
    	return random.nextInt(n);
    }

    /**
     * Fills the given array in place, overwriting every byte.
     */
    public void nextBytes(byte[] bytes) {

        random.nextBytes(bytes);
    }

    public boolean nextBoolean() {
        
    	return random.nextBoolean();
    }
}
