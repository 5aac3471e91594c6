/*
 * Stand-in for the GPKI Java API (com.gpki.gpkiapi, proprietary, not served): init takes the
 * API's working folder; this replacement needs no set-up and only checks that the folder exists.
 */
package com.gpki.gpkiapi;

import com.gpki.gpkiapi.exception.GpkiApiException;

import java.io.File;

public class GpkiApi {
    public static void init(String path) throws GpkiApiException {
        if (path == null || !new File(path).isDirectory())
            throw new GpkiApiException("GPKI API folder not found: " + path);
    }
}
