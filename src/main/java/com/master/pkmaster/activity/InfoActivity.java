/*
 * Shows an info screen with a toolbar whose Up button goes back, and an adaptive banner ad sized
 * to its container. onCreate sets the container to the ad's height, then posts loadAd so the ad
 * view is created and requested after the container is attached; onDestroy releases it. Ad load
 * failures are only logged, and exceptions during ad setup are printed without stopping the
 * screen.
 */
package com.master.pkmaster.activity;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.master.pkmaster.MyApplication;
import com.master.pkmaster.R;
import com.master.pkmaster.support.AdUtils;
import com.master.pkmaster.support.AppLogger;
import com.master.pkmaster.support.AppInitializer;

public class InfoActivity extends AppCompatActivity {
    private Toolbar toolbar;
    private FrameLayout adContainer;
    private AdView adView;
    private AdSize adSize;

    /**
     * Builds a fresh AdView on each call and empties the container first, so at most one ad view
     * sits in it; it uses the adSize that onCreate computed.
     */
    private void loadAd() {
        try {
            adView = new AdView(this);
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(int errorCode) {
                    AppLogger.logDebug("Ads", "onAdFailedToLoad");
                }

                @Override
                public void onAdLoaded() {
                    AppLogger.logDebug("Ads", "onAdLoaded");

                }
            });

            adView.setAdUnitId(getString(R.string.banner_ad_unit_id));
            adContainer.removeAllViews();
            adContainer.addView(adView);
            adView.setAdSize(adSize);
            // Create ad request.
            AdRequest adRequest = new AdUtils().buildAdRequest(this);
            // Start loading the ad now.
            adView.loadAd(adRequest);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Converts the container width from pixels to dp for the adaptive size, e.g. 1080 px at
     * density 2.75 gives 392.7, truncated to 392. A width of 0 falls back to the screen width,
     * which is what a call from onCreate normally gets because it runs before layout.
     */
    private AdSize computeAdSize() {
        // Determine the screen width (less decorations) to use for the ad width.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        float density = outMetrics.density;
        float adWidthPixels = adContainer.getWidth();
        // If the ad hasn't been laid out, default to the full screen width.
        if (adWidthPixels == 0) {
            adWidthPixels = outMetrics.widthPixels;
        }
        float adWidth = adWidthPixels / density;
        // Get adaptive ad size and return for setting on the ad view.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, (int) adWidth);
    }

    private void findViews() {
        toolbar = findViewById(R.id.toolbar);
    }

    /**
     * Runs after setSupportActionBar so the toolbar title is in place when applyToolbarTitleFont
     * looks for it; findViews must have bound the toolbar first.
     */
    private void setupToolbar() {
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        applyToolbarTitleFont();
    }

    private void setupExtras() {

    }

    public void applyFont(Context context, TextView textView) {
        textView.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/Ubuntu-R.ttf"));
    }

    /**
     * Finds the first child TextView whose text equals the toolbar title and sets it to 18 sp in
     * the Ubuntu font; if no child matches, nothing changes.
     */
    public void applyToolbarTitleFont() {

        for (int i = 0; i < toolbar.getChildCount(); i++) {
            View view = toolbar.getChildAt(i);

            if (view instanceof TextView) {
                TextView tv = (TextView) view;
                if (tv.getText().equals(toolbar.getTitle())) {
                    tv.setTextSize(18);
                    applyFont(this, tv);
                    break;
                }
            }
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppInitializer.initialize(this);
        MyApplication.setTransparentSystemBars(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);
        try {
            adContainer = findViewById(R.id.ad_view_container);
            adSize = computeAdSize();
            // Set the adaptive ad size on the ad view.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) adContainer.getLayoutParams();
            // Reserves the ad's height before it loads, so the container already has its final
            // size; the cast expects the container's layout params to be LinearLayout params.
            params.height = adSize.getHeightInPixels(this);
            adContainer.setLayoutParams(params);
            // Start loading the ad in the background.
            adContainer.post(new Runnable() {
                @Override
                public void run() {
                    loadAd();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        findViews();
        setupToolbar();
        setupExtras();

    }

    /**
     * Destroys the ad view before the activity is torn down; it is null when loading never ran.
     */
    @Override
    public void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    /**
     * Up in the toolbar behaves like Back.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
        }

        return super.onOptionsItemSelected(item);
    }


}
