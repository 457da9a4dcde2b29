/*
 * Stand-in for Google AdMob (com.google.android.gms.ads), which is not served here. No ad is ever
 * served: every load reports a failure to load and isLoaded() stays false.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    private AdListener listener;

    public AdView(Context context) {
        super(context);
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    /**
     * In this stub the unit id and the size are ignored, unlike AdMob, which needs both before it
     * loads a banner.
     */
    public void setAdUnitId(String adUnitId) {
    }

    public void setAdSize(AdSize adSize) {
    }

    public void destroy() {
        listener = null;
    }

    /**
     * In this stub no request is made: the view's queue always delivers onAdFailedToLoad with
     * ERROR_CODE_NO_FILL. A listener set after loadAd but before that post runs still gets the
     * failure.
     */
    public void loadAd(AdRequest request) {
        post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
                }
            }
        });
    }
}
