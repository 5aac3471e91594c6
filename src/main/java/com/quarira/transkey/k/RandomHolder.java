/*
 * Holds the one SecureRandomHelper, which the JVM creates while initializing this class on the
 * first access to INSTANCE.
 */
package com.quarira.transkey.k;

class RandomHolder {
    public static final SecureRandomHelper INSTANCE = new SecureRandomHelper();

    private RandomHolder(){

    }
}
