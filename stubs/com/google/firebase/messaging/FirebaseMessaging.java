package com.google.firebase.messaging;

/**
 * Stand-in for Firebase's upstream messaging: there is no FCM connection on this host, so a sent
 * message goes nowhere.
 */
public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    /**
     * No onMessageSent or onSendError follows.
     */
    public void send(RemoteMessage message) {
    }
}
