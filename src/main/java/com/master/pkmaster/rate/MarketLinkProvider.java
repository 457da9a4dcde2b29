package com.master.pkmaster.rate;

import android.content.Context;
import android.net.Uri;

public abstract class MarketLinkProvider {

    /**
     * Static, so an override set through any instance applies to every provider for the life of
     * the process.
     */
    protected static String packageOverride;

    protected static String resolvePackageName(Context appContext) {
        if (packageOverride != null) {
            return packageOverride;
        } else {
            return appContext.getPackageName();
        }
    }

    /**
     * Returns a URI that should reference the app on its market.
     * @param appContext a context of the apps main package
     * @return a {@link Uri} that can be used to reach the app on a market
     */
    protected abstract Uri buildUri(Context appContext);

    public void setPackageOverride(String packageName) {
        packageOverride = packageName;
    }

}
