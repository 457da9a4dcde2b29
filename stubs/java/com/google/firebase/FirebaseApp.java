/*
 * Stand-in for Firebase, which is not served here: initialisation, analytics and topic
 * subscription are accepted and do nothing.
 */
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {
    private static FirebaseApp instance;

    public static synchronized FirebaseApp initializeApp(Context context) {
        if (instance == null) {
            instance = new FirebaseApp();
        }
        return instance;
    }
}
