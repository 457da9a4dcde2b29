/*
 * Stand-in for the Facebook Audience Network views, which are not served here: plain containers,
 * so a native-ad layout inflates; no ad is loaded into them.
 */
package com.facebook.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * In this stub the view draws nothing itself, unlike the Audience Network MediaView, which shows
 * the ad's image or video.
 */
public class MediaView extends FrameLayout {
    public MediaView(Context context) {
        super(context);
    }

    public MediaView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
