/*
 * Stand-in for Unity's com.unity3d.player.UnityPlayer (the engine is not part of this project).
 * A plain View in place of the engine's surface; UnitySendMessage logs each message and keeps it
 * in MESSAGES as "object/method/argument", so a run shows what Unity was told.
 */
package com.unity3d.player;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UnityPlayer extends FrameLayout {
    public static final List<String> MESSAGES = Collections.synchronizedList(new ArrayList<String>());

    public UnityPlayer(Context context) {
        super(context);
        setBackgroundColor(Color.rgb(34, 34, 34));
        setFocusable(true);
    }

    /**
     * In this stub the message reaches only the log and MESSAGES, unlike Unity, which calls the
     * named method on the named GameObject.
     */
    public static void UnitySendMessage(String gameObject, String method, String argument) {
        String message = gameObject + "/" + method + "/" + argument;
        Log.i("UnityPlayer", message);
        MESSAGES.add(message);
    }

    /**
     * Both injectEvent overloads always report the event as handled, but in this stub they pass it
     * nowhere, unlike Unity, which hands it to the engine.
     */
    public boolean injectEvent(KeyEvent event) {
        return true;
    }

    public boolean injectEvent(MotionEvent event) {
        return true;
    }

    public void configurationChanged(Configuration configuration) {
    }

    public void windowFocusChanged(boolean hasFocus) {
    }

    public void pause() {
    }

    public void resume() {
    }

    public void quit() {
    }
}
