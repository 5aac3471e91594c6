/*
 * Loads the "networkinfoparser" native library when the class initializes; getInfo returns the
 * bytes that parseInterfaces reads.
 */
package com.bradevan.mobile.android.info;

class NetworkInfoParser
{
    public native byte[] getInfo();

    static {
        System.loadLibrary("networkinfoparser");
    }
}
