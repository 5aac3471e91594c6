/*
 * Serializable holder for a string-keyed response map; the constructor replaces the empty default
 * map with the one passed in.
 */
package com.tms.sdk.common.util;

import java.io.Serializable;
import java.util.HashMap;

class SerializableClass implements Serializable {
    private static final long serialVersionUID = 1L;
    public HashMap<String, Object> mResData = new HashMap<String, Object>();

    public SerializableClass(final HashMap<String, Object> data) {
        this.mResData = data;
    }
}
