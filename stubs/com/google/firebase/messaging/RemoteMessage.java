/*
 * Stand-in for Firebase's RemoteMessage: a message read from a Bundle ("from", "google.message_id",
 * the rest as data), or built for sending.
 */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private final String from;
    private final String messageId;
    private final Map<String, String> data;

    public RemoteMessage(Bundle bundle) {
        data = new HashMap<>();
        for (String key : bundle.keySet()) {
            // Only these two keys are left out, and values that are not Strings are skipped, while
            // Firebase also leaves out its other google.- and gcm.-prefixed keys.
            if (!"from".equals(key) && !"google.message_id".equals(key) && bundle.get(key) instanceof String) {
                data.put(key, bundle.getString(key));
            }
        }
        from = bundle.getString("from");
        messageId = bundle.getString("google.message_id");
    }

    private RemoteMessage(Builder b) {
        from = null;
        messageId = b.messageId;
        data = b.data;
    }

    public String getFrom() {
        return from;
    }

    public String getMessageId() {
        return messageId;
    }

    public Map<String, String> getData() {
        return data;
    }

    public static class Builder {
        private String messageId;
        private final Map<String, String> data = new HashMap<>();

        /** The address, type and time to live only matter to FCM's servers, which are not here. */
        public Builder(String to) {
        }

        public Builder setMessageId(String messageId) {
            this.messageId = messageId;
            return this;
        }

        public Builder setMessageType(String messageType) {
            return this;
        }

        public Builder addData(String key, String value) {
            data.put(key, value);
            return this;
        }

        public Builder setTtl(int ttl) {
            return this;
        }

        public RemoteMessage build() {
            return new RemoteMessage(this);
        }
    }
}
