/*
 * Shows one theme described by the push payload in MyApplication.fcmThemeValue, lets the user
 * download it or use it, and keeps an adaptive banner ad at the bottom. onCreate sizes the ad
 * slot, then builds views, parses the theme and checks its files and the shared download queue,
 * and binds the views from the result. Both buttons lead to prepareTheme, where the needsDownload
 * flag picks between queuing a download through the static lists in AdUtils plus
 * TheameDownloadService, and launching the theme. The public progress, finish and reset methods
 * switch the views between the download and use states and keep needsDownload in step with them.
 */
package com.master.pkmaster.activity;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import ch.halcyon.squareprogressbar.SquareProgressBar;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.master.pkmaster.MyApplication;
import com.master.pkmaster.R;
import com.master.pkmaster.data.ThemeDataLoader;
import com.master.pkmaster.data.ThemeDownloader;
import com.master.pkmaster.data.ThemeUseCounter;
import com.master.pkmaster.model.DownloadInfo;
import com.master.pkmaster.model.DownloadState;
import com.master.pkmaster.model.ThemeItem;
import com.master.pkmaster.service.TheameDownloadService;
import com.master.pkmaster.support.AdUtils;
import com.master.pkmaster.support.AppLogger;
import com.master.pkmaster.support.PrefsHelper;
import com.master.pkmaster.support.StoragePaths;
import com.master.pkmaster.support.AppInitializer;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

public class NotificationActivity extends AppCompatActivity implements View.OnClickListener {
    public MediaPlayer mediaPlayer;
    TextView tvName;
    int themeId;
    RelativeLayout rlDownload;
    ThemeDataLoader dataLoader;
    AlertDialog updateDialog;
    PrefsHelper prefs;
    Toolbar toolbar;
    TextView tvCounter, tvTotalSize, tvUseTheme;
    SquareProgressBar progressBar;
    String themeArgs;
    private ColorDrawable[] backgroundColors = {new ColorDrawable(Color.parseColor("#9ACCCD")), new ColorDrawable(Color.parseColor("#8FD8A0")), new ColorDrawable(Color.parseColor("#CBD890")), new ColorDrawable(Color.parseColor("#DACC8F")), new ColorDrawable(Color.parseColor("#D9A790")), new ColorDrawable(Color.parseColor("#D18FD9")), new ColorDrawable(Color.parseColor("#FF6772")), new ColorDrawable(Color.parseColor("#DDFB5C"))};
    private ThemeItem theme;
    private FrameLayout adContainer;
    private AdView adView;
    private AdSize adSize;
    // true while the theme still has to be downloaded, false once it can be used
    boolean needsDownload = false;
    /**
     * Holds the installed versionName as a float, with -1 meaning not read yet;
     * checkVersionAndDownload reads it once and then reuses it.
     */
    float appVersion = -1.0f;

    /**
     * Shows a wait toast and returns if any download is already queued. Otherwise it adds a
     * ThemeDownloader to AdUtils.themeItems and a DownloadState at progress 0 to
     * AdUtils.downloadStates, then starts the download service.
     */
    private void startDownload(ThemeItem data) {
        if (AdUtils.downloadStates.size() > 0) {
            Toast.makeText(this, getString(R.string.please_wait), Toast.LENGTH_SHORT).show();
            return;
        }
        String AssetFileNameFind = data.getAssetFileName();
        AppLogger.logDebug("NotiThemeDown", "AssetFileNameFind = " + AssetFileNameFind);
        boolean AlreadyInQue = false;
        AppLogger.logDebug("NotiThemeDown", "mPrgModelTheame Loop");
        // Scans the queue for an entry with the same asset file name, so the same theme is not
        // queued twice.
        for (int j = 0; j < AdUtils.downloadStates.size(); j++) {
            AppLogger.logDebug("NotiThemeDown", "mPrgModelTheame(" + j + ")" + AdUtils.downloadStates.get(j).assetFileName);
            if (AdUtils.downloadStates.get(j).assetFileName.equals(AssetFileNameFind)) {
                AlreadyInQue = true;
                break;
            }
        }
        AppLogger.logDebug("NotiThemeDown", "AlreadyInQue = " + AlreadyInQue);
        if (!AlreadyInQue) {
            // These flags are set on the item passed in, which prepareTheme parses fresh from the
            // payload, not on this.theme.
            data.setDownloading(true);
            data.setAvailableOffline(false);
            MyApplication.themeDownloadPage = 0;
            ThemeDownloader t = new ThemeDownloader(this);
            t.categoryIndex = 0;
            // buildDownloadInfo returns null if either URL is malformed, and that value is handed
            // to setRequest unchanged.
            t.setRequest(buildDownloadInfo(this, data), data.getAssetFileName());
            AdUtils.themeItems.add(t);
            AppLogger.logDebug("NotiThemeDown", "START SIZ = " + AdUtils.themeItems.size());
            DownloadState download = new DownloadState();
            // refreshThemeState matches queue entries to the theme by this assetFileName, so it
            // must equal the theme's asset file name.
            download.assetFileName = data.getAssetFileName();
            download.downloading = true;
            download.availableOffline = false;
            download.progress = 0;
            AdUtils.downloadStates.add(download);
            MyApplication.isNotificationShowing = false;
            startService(new Intent(this, TheameDownloadService.class));
        }
    }

    /**
     * Clears the app's selected images, counts one use of the theme, then hands the joined
     * argument string to showAdThenRun.
     */
    private void applyTheme(ThemeItem obj) {
        MyApplication.getInstance().clearSelectedImages(this);
        // launch arguments are joined with '?'
        this.themeArgs = obj.getThemeName() + "?" + obj.getAnimFilePath() + "?" + obj.getSoundFilePath() + "?" + obj.getNoOfImages() + "?" + obj.getHeight() + "?" + obj.getWidth();
        this.themeId = obj.getThemeId();
        // The use is counted against the static context held by UnityPlayerActivity, not against
        // this activity.
        ThemeUseCounter.countThemeUse(this.themeId, UnityPlayerActivity.activityContext, 0);
        MyApplication.getInstance().showAdThenRun(this.themeArgs, 0);
    }

    /**
     * Runs from a post in onCreate, after the container is attached. Any exception is only
     * printed, so a failed ad setup leaves the container empty.
     */
    private void loadBanner() {
        try {
            this.adView = new AdView(this);
            this.adView.setAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(int i) {
                    AppLogger.logDebug("Ads", "onAdFailedToLoad");
                }

                @Override
                public void onAdLoaded() {
                    AppLogger.logDebug("Ads", "onAdLoaded");
                }
            });
            this.adView.setAdUnitId(getString(R.string.banner_ad_unit_id));
            // Clearing the container first keeps a single AdView in it if the banner is loaded
            // again.
            this.adContainer.removeAllViews();
            this.adContainer.addView(this.adView);
            this.adView.setAdSize(this.adSize);
            this.adView.loadAd(new com.master.pkmaster.support.AdUtils().buildAdRequest(this));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Converts the container width from pixels to dp for the anchored adaptive size. For example,
     * 1080 px at density 3.0 gives 360 dp.
     */
    private AdSize getAdSize() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        float density = outMetrics.density;
        float adWidthPixels = (float) this.adContainer.getWidth();
        // A container that has not been measured yet reports width 0, so the full screen width is
        // used instead.
        if (adWidthPixels == 0.0f) {
            adWidthPixels = (float) outMetrics.widthPixels;
        }
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, (int) (adWidthPixels / density));
    }

    private void initViews() {
        this.toolbar = (Toolbar) findViewById(R.id.toolbarNotification);
        this.tvUseTheme = (TextView) findViewById(R.id.tv_use_theme);
        this.tvName = (TextView) findViewById(R.id.tv_name);
        this.tvCounter = (TextView) findViewById(R.id.tv_counter);
        this.tvTotalSize = (TextView) findViewById(R.id.tv_info_total_size);
        this.rlDownload = (RelativeLayout) findViewById(R.id.rl_download);
        this.progressBar = (SquareProgressBar) findViewById(R.id.subi2);
        // The picture stays square: its layout size, or less where the texts and buttons leave less.
        final ViewGroup.LayoutParams picture = this.progressBar.getLayoutParams();
        // The width from the layout file is captured once, so the picture can shrink and grow back
        // but never exceeds that size.
        final int largest = picture.width;
        findViewById(R.id.picture_space).addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View space, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // For example, with a layout width of 900 px and a space of 1000 x 700 px, the
                // side becomes 700.
                int side = Math.min(largest, Math.min(right - left, bottom - top));
                // Only a real size change updates the params and asks for layout, so the listener
                // does not loop when the size is unchanged.
                if (picture.height != side) {
                    picture.width = picture.height = side;
                    // The layout request is posted so it runs after the current layout pass, not
                    // inside it.
                    space.post(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.requestLayout();
                        }
                    });
                }
            }
        });
    }

    /**
     * Order matters here. prefs must be set and theme must be non-null before refreshThemeState
     * reads them, and refreshThemeState must run before bindTheme reads the flags it sets.
     */
    private void setupData() {
        setSupportActionBar(this.toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.toolbar.setTitle(getString(R.string.app_name));
        this.prefs = PrefsHelper.getSlideshowPrefs(this);
        this.dataLoader = new ThemeDataLoader();
        try {
            AppLogger.logDebug("FCMThemeNotification", "Noti : " + MyApplication.fcmThemeValue);
            this.theme = this.dataLoader.parseFcmTheme(MyApplication.fcmThemeValue);
            // A payload that fails to parse yields an empty ThemeItem, so the later steps still
            // get an object.
            if (this.theme == null) {
                this.theme = new ThemeItem();
            } else {
                AppLogger.logDebug("FCMThemeNotification", "Null Found");
            }
            refreshThemeState();
            // Registers this activity in the application's static field once the theme state is
            // known.
            MyApplication.notificationActivity = this;
            bindTheme();
            applyToolbarTitleFont();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Both the download area and the use button go through onClick.
     */
    private void setListeners() {
        this.rlDownload.setOnClickListener(this);
        this.tvUseTheme.setOnClickListener(this);
    }

    /**
     * Parses the payload again instead of reusing this.theme and fills in local file paths. The
     * needsDownload flag, set by bindTheme and the download callbacks, then decides between a
     * download and a launch.
     */
    private void prepareTheme() {
        try {
            ThemeItem data = this.dataLoader.parseFcmTheme(MyApplication.fcmThemeValue);
            if (data != null) {
                String bundleFileName = data.getAssetFileName();
                // The bundle is stored in the download directory under its asset file name.
                File bundleFile = new File(new StoragePaths().getDownloadDir() + File.separator + bundleFileName);
                String soundUrl = data.getSoundUrl();
                // The local sound name is the URL's last path segment, so ".../sounds/x.mp3" becomes
                // "x.mp3". With no slash, lastIndexOf gives -1 and the whole string is kept.
                String soundFileName = soundUrl.substring(soundUrl.lastIndexOf("/") + 1);
                File soundFile = new File(new StoragePaths().getDownloadDir() + File.separator + soundFileName);
                data.setBundleFileName(bundleFileName);
                data.setBundlePath(bundleFile.getAbsolutePath());
                data.setSoundPath(soundFile.getAbsolutePath());
                data.setSoundName(soundFileName);
                checkVersionAndDownload(data, this.needsDownload);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks the user to update the app when the theme needs a newer version. "Update" tries the
     * store app first and falls back to the web store page.
     */
    private void showUpdateDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppAlertDialog);
        builder.setMessage("Update Application to use this them.");
        builder.setPositiveButton("Update", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                Intent intent;
                try {
                    intent = new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=" + NotificationActivity.this.getPackageName()));
                    NotificationActivity.this.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    intent = new Intent("android.intent.action.VIEW", Uri.parse("https://play.google.com/store/apps/details?id=" + NotificationActivity.this.getPackageName()));
                    NotificationActivity.this.startActivity(intent);
                }
                NotificationActivity.this.updateDialog.dismiss();
            }
        });
        builder.setNegativeButton("Later", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                NotificationActivity.this.updateDialog.dismiss();
            }
        });
        this.updateDialog = builder.create();
        this.updateDialog.show();
    }

    /**
     * Sets the name and thumbnail, then shows either the use button or the download area, and sets
     * needsDownload to match.
     */
    private void bindTheme() {
        try {
            if (this.theme != null) {
                this.tvName.setText(this.theme.getThemeName());
                // Glide loads a half-size thumbnail first and caches both the original and resized
                // images on disk.
                Glide.with(UnityPlayerActivity.appContext).load(Uri.parse(this.theme.getThumbnailUrl())).thumbnail(0.5f).apply(new RequestOptions().centerCrop().diskCacheStrategy(DiskCacheStrategy.ALL)).into(this.progressBar.getImageView());
                AppLogger.logError("TestPKNotification", this.theme.isAvailableOffline() + "");
                // Offline themes hide the download area, show the use button and clear
                // needsDownload.
                if (this.theme.isAvailableOffline()) {
                    this.rlDownload.setVisibility(View.GONE);
                    this.tvUseTheme.setVisibility(View.VISIBLE);
                    this.progressBar.showProgress(false);
                    this.progressBar.setOpacity(false);
                    MyApplication.isNotificationShowing = false;
                    this.needsDownload = false;
                } else {
                    this.rlDownload.setVisibility(View.VISIBLE);
                    this.tvUseTheme.setVisibility(View.GONE);
                    this.progressBar.showProgress(false);
                    this.progressBar.setOpacity(false);
                    // Opening a theme that is not downloaded drops every queued download and
                    // resets the shared index to 0, unless this theme's own download is running.
                    if (!this.theme.isDownloading()) {
                        AdUtils.downloadStates.clear();
                        AdUtils.themeItems.clear();
                        AdUtils.pageIndex = 0;
                    }
                    this.needsDownload = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Gathers the sound and bundle URLs, their target files and sizes, and the asset name for the
     * downloader. It returns null if either URL is malformed.
     */
    public DownloadInfo buildDownloadInfo(Context context, ThemeItem data) {
        try {
            DownloadInfo info = new DownloadInfo();
            info.setContext(context);
            info.setSoundFile(new File(data.getSoundFilePath()));
            info.setSoundUrl(new URL(data.getSoundUrl()));
            info.setThemeName(data.getThemeName());
            info.setSoundFileSize(data.getSoundSize());
            info.setAnimUrl(new URL(data.getBundleUrl()));
            info.setAnimFile(new File(data.getAnimFilePath()));
            info.setAnimFileSize(data.getBundleSize());
            info.setAssetFileName(data.getAssetFileName());
            return info;
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Updates the bar whatever downloadId and filename are. The progress value goes straight to
     * the bar, and the download area is hidden while the bar is shown.
     */
    public void onDownloadProgress(int downloadId, String filename, float progress) {
        this.rlDownload.setVisibility(View.GONE);
        this.progressBar.setProgress(progress);
        this.progressBar.setOpacity(true);
        this.progressBar.setHoloColor(R.color.colorAccent);
        this.progressBar.setWidth(2);
        this.progressBar.showProgress(true);
    }

    /**
     * Appends "[filename]" to the done list. For example, "" becomes "[a.zip]" and then
     * "[a.zip][b.zip]". The view is then switched to the use state and needsDownload is cleared.
     */
    public void onDownloadFinished(int downloadId, String filename, String zipDestination) {
        String downloadedThemes = this.prefs.getString("pref_key_download_done", "");
        this.prefs.putString("pref_key_download_done", downloadedThemes + "[" + filename + "]");
        this.tvUseTheme.setVisibility(View.VISIBLE);
        this.rlDownload.setVisibility(View.GONE);
        this.progressBar.setOpacity(false);
        this.progressBar.showProgress(false);
        this.progressBar.setProgress(0);
        this.needsDownload = false;
    }

    /**
     * Builds the typeface from assets again on each call.
     */
    public void applyFont(Context context, TextView textView) {
        textView.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/Ubuntu-R.ttf"));
    }

    /**
     * Compares the payload's required app version with the installed one. If an update is needed,
     * the dialog is shown. Otherwise autoStartDownload picks between starting a download and
     * launching the theme.
     */
    public void checkVersionAndDownload(ThemeItem item, boolean autoStartDownload) {
        boolean needUpdate = false;
        MyApplication.isCreating = false;
        // Parsed outside the try, so a non-numeric value throws NumberFormatException, which the
        // caller prepareTheme catches and prints.
        float googleVersion = Float.parseFloat(item.getAppVersion());
        try {
            if (this.appVersion == -1.0f) {
                this.appVersion = Float.parseFloat(getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
            }
            // The versions are compared as floats. For example, payload "2.1" against installed
            // "2.0" gives needUpdate true.
            if (googleVersion > this.appVersion) {
                needUpdate = true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (!needUpdate) {
            if (autoStartDownload) {
                if (this.dataLoader.isOnline(this, true)) {
                    // While MyApplication.isLoading is set, a toast is shown and no download
                    // starts.
                    if (!MyApplication.isLoading) {
                        startDownload(item);
                    } else {
                        Toast.makeText(this, "Please wait until,another theme download finished!", Toast.LENGTH_LONG).show();
                    }
                }
            } else {
                applyTheme(item);
            }
        } else {
            showUpdateDialog();
        }
    }

    /**
     * Returns the view to the download state, empties both shared queues, resets the page index
     * and sets needsDownload again. filename is not read.
     */
    public void resetDownloadUi(String filename) {
        this.tvUseTheme.setVisibility(View.GONE);
        this.rlDownload.setVisibility(View.VISIBLE);
        this.progressBar.setOpacity(false);
        this.progressBar.showProgress(false);
        this.progressBar.setProgress(0);
        AdUtils.downloadStates.clear();
        AdUtils.themeItems.clear();
        AdUtils.pageIndex = 0;
        this.needsDownload = true;
    }

    /**
     * Finds the toolbar child TextView showing the title, sets it to 18 sp with the asset font,
     * and stops at the first match. It depends on setupData having set the title first.
     */
    public void applyToolbarTitleFont() {
        for (int i = 0; i < this.toolbar.getChildCount(); i++) {
            View view = this.toolbar.getChildAt(i);
            if (view instanceof TextView) {
                TextView tv = (TextView) view;
                if (tv.getText().equals(this.toolbar.getTitle())) {
                    tv.setTextSize(18.0f);
                    applyFont(this, tv);
                    return;
                }
            }
        }
    }

    /**
     * Acts only while the done list is empty. If both files exist with their declared sizes, this
     * theme's asset name is added. Once the list holds any entry, nothing more is added here.
     */
    public void recordCompletedDownload() {
        if (this.prefs.getString("pref_key_download_done", "").equals("")) {
            File soundFile = new File(this.theme.getSoundFilePath());
            File bundleFile = new File(this.theme.getAnimFilePath());
            if (soundFile.exists() && soundFile.length() == this.theme.getSoundSize() && bundleFile.exists() && bundleFile.length() == this.theme.getBundleSize()) {
                String downloadedThemes = this.prefs.getString("pref_key_download_done", "");
                this.prefs.putString("pref_key_download_done", downloadedThemes + "[" + this.theme.getAssetFileName() + "]");
            }
        }
    }

    public void refreshThemeState() {
        recordCompletedDownload();
        this.prefs.getString("pref_key_download_done", "");
        File soundFile = new File(this.theme.getSoundFilePath());
        File bundleFile = new File(this.theme.getAnimFilePath());
        // Downloaded means both the sound and the bundle file exist with exactly the sizes the
        // theme declares. Any mismatch marks the theme as neither downloaded nor downloading.
        if (soundFile.exists() && soundFile.length() == this.theme.getSoundSize() && bundleFile.exists() && bundleFile.length() == this.theme.getBundleSize()) {
            this.theme.setDownloading(false);
            this.theme.setAvailableOffline(true);
        } else {
            this.theme.setDownloading(false);
            this.theme.setAvailableOffline(false);
        }
        // A queued download whose assetFileName equals this theme's download key overrides the
        // file-based result above. Only the first queue entry is checked.
        if (!(AdUtils.downloadStates == null || AdUtils.downloadStates.size() <= 0 || !AdUtils.downloadStates.get(0).assetFileName.equals(this.theme.getAssetFileName()))) {
            this.theme.setDownloading(AdUtils.downloadStates.get(0).downloading);
            this.theme.setAvailableOffline(AdUtils.downloadStates.get(0).availableOffline);
        }
    }

    /**
     * Called from both onCreate and onResume, so the flags are applied again when the activity
     * comes back to the front.
     */
    public void hideSystemUi() {
        // Below API 12 no flag is set. API 12 to 18 hide the status bar, and API 19 and above hide
        // both bars, immersive sticky.
        if (Build.VERSION.SDK_INT > 11 && Build.VERSION.SDK_INT < 19) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        } else if (Build.VERSION.SDK_INT >= 19) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
        }
    }

    @Override
    public void onBackPressed() {
        MyApplication.isNotificationShowing = false;
        AppLogger.logDebug("Notification", "OnBackpres Call");
        Intent replayNotification = new Intent(this, MainActivity.class);
        replayNotification.putExtra("ChangeTheme", 1);
        startActivity(replayNotification);
        finish();
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_download:
            case R.id.tv_use_theme:
                prepareTheme();
                return;
            default:
                return;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate, as do the system bar calls below.
        AppInitializer.initialize(this);
        hideSystemUi();
        MyApplication.setTransparentSystemBars(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_notification);
        try {
            this.adContainer = (FrameLayout) findViewById(R.id.ad_view_container);
            // No layout pass has run yet, so the container width is 0 and getAdSize falls back to
            // the screen width.
            this.adSize = getAdSize();
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) this.adContainer.getLayoutParams();
            // Reserves the banner's height in the layout before any ad has loaded.
            layoutParams.height = this.adSize.getHeightInPixels(this);
            this.adContainer.setLayoutParams(layoutParams);
            // Posting defers the banner load until the container is attached to the window.
            this.adContainer.post(new Runnable() {
                @Override
                public void run() {
                    NotificationActivity.this.loadBanner();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The views must be found before setupData binds the theme to them, and listeners are
        // attached last.
        initViews();
        setupData();
        setListeners();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // The toolbar's up arrow acts the same as the back key.
        if (menuItem.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onPause() {
        try {
            if (this.mediaPlayer != null) {
                this.mediaPlayer.stop();
                this.mediaPlayer.reset();
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        // Hides the system bars again, since they can return while the activity is in the
        // background.
        super.onResume();
        hideSystemUi();
    }
}
