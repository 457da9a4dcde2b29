package com.master.pkmaster.rate;

import android.content.Context;
import android.net.Uri;

/**
 * Provides ways to get an market uri that reference
 * Google Play as the market handler.
 */
public class PlayStoreLinkProvider extends MarketLinkProvider {

    private static String marketPrefix = "market://details?id=";

    @Override
    public Uri buildUri(Context appContext) {
        return Uri.parse(marketPrefix + resolvePackageName(appContext));
    }
}
