/*
 * Stand-in for Google Play services' AdvertisingIdClient (not served): the advertising-id service
 * of Play services is not here, so getAdvertisingIdInfo always fails as it does without them.
 */
package com.google.android.gms.ads.identifier;

import android.content.Context;

import java.io.IOException;

public class AdvertisingIdClient {

    /**
     * Unlike Play services, which returns an Info when its service runs, this stub throws every
     * time.
     */
    public static Info getAdvertisingIdInfo(Context context) throws IOException {
        throw new IOException("Google Play services advertising id service is not available");
    }

    public static final class Info {
        private final String mId;

        private Info(String id) {
            mId = id;
        }

        public String getId() {
            return mId;
        }
    }
}
