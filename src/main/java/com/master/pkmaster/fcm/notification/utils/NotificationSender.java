/*
 * Clears this app's notifications through the system NotificationManager.
 */
package com.master.pkmaster.fcm.notification.utils;

import android.app.NotificationManager;
import android.content.Context;

/**
 * Notification helpers.
 */
public class NotificationSender {

    /** Removes every notification this app shows. */
    public static void cancelAllNotifications(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // getSystemService may return null, and then nothing happens.
        if (manager != null) {
            manager.cancelAll();
        }
    }
}
