/*
 * Runs a screen where the user can watch a rewarded video to remove a watermark, with an adaptive
 * banner ad at the bottom. onCreate checks connectivity through ThemeDataLoader.isOnline. When
 * online, it sets up and requests the rewarded video, sizes the banner container and posts the
 * banner load. When offline, it shows the retry button instead. The See Video button opens a
 * confirm dialog that leads to showRewardedVideo. onRewarded sets CallAndroid.d_3. Closing the
 * video or pressing back then reports the result to the Unity object "SelectMusic" through
 * UnitySendMessage.
 */
package com.master.pkmaster.activity;

import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.master.pkmaster.MyApplication;
import com.master.pkmaster.R;
import com.master.pkmaster.data.ThemeDataLoader;
import com.master.pkmaster.support.AdUtils;
import com.master.pkmaster.support.AppLogger;
import com.brinetia.CallAndroid;
import com.unity3d.player.UnityPlayer;

public class RemoveWatermark extends AppCompatActivity {

    /**
     * Shared instance from MobileAds. It stays null until initRewardedVideoAd runs, which happens
     * only when the device is online at start or after a successful retry.
     */
    private RewardedVideoAd rewardedVideoAd;
    private AdView bannerView;
    /**
     * Assigned only in the online branch of onCreate. computeBannerSize and loadBannerAd
     * dereference it, so both must run after that assignment.
     */
    private FrameLayout adContainer;
    /**
     * Computed once in onCreate and reused by loadBannerAd, so the banner keeps the width measured
     * at creation.
     */
    private AdSize adSize;

    /**
     * Runs from the Runnable posted in onCreate, after adContainer and adSize are set. Any
     * exception is caught and only printed, so a banner failure leaves the rest of the screen
     * working.
     */
    private void loadBannerAd() {

        // Load the banner ad.
        try {
            bannerView = new AdView(this);
            bannerView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {

                    AppLogger.logDebug("Ads", "onAdLoaded");

                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    AppLogger.logDebug("Ads", "onAdFailedToLoad");
                }
            });

            bannerView.setAdUnitId(getString(R.string.banner_ad_unit_id));
            // Clears the container first so that a repeated call replaces the old banner instead
            // of stacking a second one.
            adContainer.removeAllViews();
            adContainer.addView(bannerView);
            bannerView.setAdSize(adSize);

            // Create an ad request.
            AdRequest adRequest = new AdUtils().buildAdRequest(this);

            // Start loading the ad.
            bannerView.loadAd(adRequest);
        }catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Turns the container width into dp for the adaptive size request. For example, if the
     * container is not laid out yet, a 1080-pixel-wide screen at density 2.75 gives (int)(1080 /
     * 2.75) = 392 dp. The cast truncates the result.
     */
    private AdSize computeBannerSize() {
        // Get the ad size with screen width.
        Display display = this.getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        float density = outMetrics.density;
        float adWidthPixels = adContainer.getWidth();

        // If the ad hasn't been laid out, default to the full screen width.
        if (adWidthPixels == 0) {
            adWidthPixels = outMetrics.widthPixels;
        }
        int adWidth = (int) (adWidthPixels / density);

        // Get adaptive ad size and return for setting on the ad view.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    /**
     * Must follow initRewardedVideoAd, because it dereferences rewardedVideoAd. While
     * AppLogger.enabled is true, the request registers the test device id from resources;
     * otherwise it sends a plain request.
     */
    private void loadRewardedVideoAd() {

        if (AppLogger.enabled)
            rewardedVideoAd.loadAd(getString(R.string.admob_rewared_video_ad),
                    new AdRequest.Builder().addTestDevice(getString(R.string.test_device_vivo)).build());
        else
            rewardedVideoAd.loadAd(getString(R.string.admob_rewared_video_ad),
                    new AdRequest.Builder().build());
    }

    /**
     * The dialog is not cancelable, so it closes only through Yes or No. Yes goes to
     * showRewardedVideo. No has an empty handler and simply dismisses.
     */
    private void showRewardConfirmDialog()
    {
        android.support.v7.app.AlertDialog.Builder builder;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder = new android.support.v7.app.AlertDialog.Builder(RemoveWatermark.this, R.style.AppAlertDialog);
        }else{
            builder = new android.support.v7.app.AlertDialog.Builder(RemoveWatermark.this, R.style.AppAlertDialog);
        }
        builder.setCancelable(false);
        builder.setTitle("Remove Watermark")
                .setMessage("Are you sure to see video ads?")
                .setPositiveButton("Yes",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                showRewardedVideo();
                            }
                        }).setNegativeButton("No",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                }).show();
    }

    /**
     * Registers the listener that drives this screen's state. Loaded swaps the loading panel for
     * the tvCongo text, failure shows the retry button, and onRewarded sets the flag checked on
     * close. The retry button calls this again, which sets the listener anew.
     */
    public void initRewardedVideoAd()
    {
        MobileAds.initialize(this,
                getString(R.string.admob_app_id));

        rewardedVideoAd = MobileAds.getRewardedVideoAdInstance(this);

        rewardedVideoAd.setRewardedVideoAdListener(new RewardedVideoAdListener() {
            @Override
            public void onRewardedVideoAdLoaded() {
                AppLogger.logDebug("VideoAds", "onRewardedVideoAdLoaded");

                TextView text = findViewById(R.id.tvCongo);
                text.setVisibility(View.VISIBLE);
                RelativeLayout rlLoading = findViewById(R.id.rl_loading_pager);
                rlLoading.setVisibility(View.GONE);
            }

            @Override
            public void onRewardedVideoAdOpened() {
                AppLogger.logDebug("VideoAds", "onRewardedVideoAdOpened");
            }

            @Override
            public void onRewardedVideoStarted() {
                AppLogger.logDebug("VideoAds", "onRewardedVideoStarted");
            }

            @Override
            public void onRewardedVideoAdClosed() {
                // CallAndroid.d_3 is set only by onRewarded. If the user closes the video before a
                // reward, the else branch runs.
                if(CallAndroid.d_3)
                {
                    AppLogger.logDebug("VideoAd", "Watermark remove : " + CallAndroid.d_3);
                    // Unity gets the done message and then the GetNullSong message before the
                    // activity finishes, the same pair that onBackPressed sends when the flag is
                    // set.
                    UnityPlayer.UnitySendMessage("SelectMusic", "DoneRemoveWatermark", "1");
                    UnityPlayer.UnitySendMessage("SelectMusic", "GetNullSong", "");
                    finish();
                }
                // A shown video is used up: the next one is loaded so the user can watch again.
                else loadRewardedVideoAd();
            }

            @Override
            public void onRewarded(RewardItem rewardItem) {
                CallAndroid.d_3 = true;
                AppLogger.logDebug("VideoAds", "onRewarded : ");
            }

            @Override
            public void onRewardedVideoAdLeftApplication() {
            }

            @Override
            public void onRewardedVideoAdFailedToLoad(int i) {
                // The error code is ignored. Every load failure shows the same message and makes
                // the retry button visible.
                TextView text = findViewById(R.id.tv_prg_msg);
                text.setText("Video ads not loaded, retry or try after sometime!");
                TextView btnRetry = findViewById(R.id.btnRetry);
                btnRetry.setVisibility(View.VISIBLE);
            }

            @Override
            public void onRewardedVideoCompleted() {
            }
        });
    }

    /**
     * Wires the two buttons once from onCreate. Retry repeats the online setup of onCreate for the
     * rewarded video only; it does not load the banner.
     */
    public void bindButtons()
    {
        TextView btnSeeVideo = findViewById(R.id.btnSeeVideo);
        btnSeeVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showRewardConfirmDialog();
            }
        });

        TextView btnRetry = findViewById(R.id.btnRetry);
        btnRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Connectivity is checked again on each tap. When offline, only a toast is shown
                // and the retry button stays visible.
                if(new ThemeDataLoader().isOnline(RemoveWatermark.this, false)) {
                    TextView text = findViewById(R.id.tv_prg_msg);
                    text.setText("Initializing video ads please wait!");
                    TextView btnRetry = findViewById(R.id.btnRetry);
                    btnRetry.setVisibility(View.GONE);
                    initRewardedVideoAd();
                    loadRewardedVideoAd();
                }
                else
                {
                    Toast.makeText(RemoveWatermark.this, "Please check your internet connection!", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    public void showRewardedVideo() {
        // Only show the video once it has finished loading (offline it was never created),
        // otherwise tell the user to try again.
        if (rewardedVideoAd != null && rewardedVideoAd.isLoaded()) {
            rewardedVideoAd.show();
        } else {
            Toast.makeText(this,"Oops! Video Ads not loaded,try again.",Toast.LENGTH_SHORT).show();
       }
    }

    /**
     * API 12 to 18 gets only the fullscreen flag. API 19 and up also hides navigation with
     * immersive mode. API 11 and below is left unchanged.
     */
    public void hideSystemUi() {
        if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB && android.os.Build.VERSION.SDK_INT < 19) {
            View decorView = getWindow().getDecorView();
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        } else if (android.os.Build.VERSION.SDK_INT >= 19) {
            View decorView = getWindow().getDecorView();
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
        }
    }

    /**
     * Unlike the close callback, this path sends GetNullSong whether or not a reward was earned.
     * DoneRemoveWatermark is sent only when the flag is set.
     */
    @Override
    public void onBackPressed() {
       super.onBackPressed();
        if(CallAndroid.d_3)
        {
          AppLogger.logDebug("VideoAd", "Watermark remove : "+CallAndroid.d_3);
            UnityPlayer.UnitySendMessage("SelectMusic", "DoneRemoveWatermark", "1");
        }
        UnityPlayer.UnitySendMessage("SelectMusic", "GetNullSong", "");
        finish();
    }

    @Override
    protected void onCreate(Bundle state) {

        // Called before super.onCreate and setContentView, so the system UI flags are applied to
        // the window's decor view from the start.
        hideSystemUi();

        super.onCreate(state);

        setContentView(R.layout.remove_watermark);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        // Enables the up arrow, which onOptionsItemSelected routes to onBackPressed.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        getSupportActionBar().setTitle("Remove Watermark");
        MyApplication.setTransparentSystemBars(this);
        bindButtons();

        // Offline, rewardedVideoAd stays null and adContainer is never assigned, so no ad code
        // runs until retry.
        if(new ThemeDataLoader().isOnline(RemoveWatermark.this, false)) {

            initRewardedVideoAd();
            loadRewardedVideoAd();

            try{

                adContainer = findViewById(R.id.ad_view_container);
                adSize = computeBannerSize();
                // Set the height of the FrameLayout dynamically to accomodate the banner ad.
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) adContainer.getLayoutParams();
                // Reserves the banner's height before the ad arrives, so the layout does not jump
                // when it loads.
                params.height = adSize.getHeightInPixels(this);
                adContainer.setLayoutParams(params);

                // Start the first banner ad request once the container FrameLayout is laid out.
                adContainer.post(new Runnable() {
                    @Override
                    public void run() {
                        loadBannerAd();
                    }
                });
            }catch (Exception e) {
                e.printStackTrace();
            }

        }else {
            TextView text = findViewById(R.id.tv_prg_msg);
            text.setText("No internect connection, please On it and retry!");
            TextView btnRetry = findViewById(R.id.btnRetry);
            btnRetry.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds no menu items. The toolbar shows only the up arrow enabled in onCreate.
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow takes the same exit as the back key, so Unity receives the same messages
        // either way. The result of super is still returned.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
