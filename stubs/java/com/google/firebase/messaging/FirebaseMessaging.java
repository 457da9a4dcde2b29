/*
 * Stand-in for Firebase, which is not served here: initialisation, analytics and topic
 * subscription are accepted and do nothing.
 */
package com.google.firebase.messaging;

public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    /**
     * In this stub this returns nothing and subscribes nothing, unlike Firebase, which returns a
     * Task and subscribes the device to the topic.
     */
    public void subscribeToTopic(String topic) {
    }
}
