/*
 * Stand-in for the GameADzone SDK (a "more apps" ad service), which is not served here: it
 * initialises nothing and shows nothing.
 */
package com.gameadzone.sdk;

public class GameADzoneMoreApp {
    public static void Show() {
    }
}
