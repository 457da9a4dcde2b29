/*
 * Stand-in for the GameADzone SDK (a "more apps" ad service), which is not served here: it
 * initialises nothing and shows nothing.
 */
package com.gameadzone.sdk;

import android.app.Activity;

public class gameadzonesdk {
    public static void InitializeSDK(Activity activity, String appId) {
    }
}
