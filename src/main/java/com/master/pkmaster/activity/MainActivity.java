/*
 * Runs the app's home screen: a three-page tabbed pager, a slide-out menu drawer, an adaptive
 * banner ad and the storage-permission flow. onCreate sizes the ad slot and defers loading the
 * banner until after layout. It then posts the toolbar, drawer, text-gradient and pager setup to
 * the main thread, and deletes a theme's downloaded files when launched with a ReDownload extra.
 * Download callbacks arrive here and go to the status-video or story fragment held by
 * MyApplication, chosen by MyApplication.themeDownloadPage. Finished downloads are kept in the
 * "pref_key_download_done" preference as bracketed file names, and three flags decide when
 * onResume asks for storage permission again.
 */
package com.master.pkmaster.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.gameadzone.sdk.GameADzoneMoreApp;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.master.pkmaster.MyApplication;
import com.master.pkmaster.R;
import com.master.pkmaster.adapter.ThemeColorAdapter;
import com.master.pkmaster.fragment.StatusVideoFragment;
import com.master.pkmaster.fragment.VideoCommunityFragment;
import com.master.pkmaster.story.CustomViewPager;
import com.master.pkmaster.story.StoryFragment;
import com.master.pkmaster.support.AdUtils;
import com.master.pkmaster.support.AppLogger;
import com.master.pkmaster.support.PrefsHelper;
import com.master.pkmaster.support.AppInitializer;
import com.brinetia.CallAndroid;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import nl.psdcompany.duonavigationdrawer.views.DuoDrawerLayout;
import nl.psdcompany.duonavigationdrawer.views.DuoMenuView;

public class MainActivity extends AppCompatActivity implements View.OnClickListener, DuoMenuView.OnMenuClickListener {

    /**
     * Shared statically and assigned in onCreate, so download bookkeeping and pager setup only
     * work after onCreate has run.
     */
    public static PrefsHelper prefs;
    public static ArrayList<String> tabTitles;
    Context context;
    Toolbar toolbar;
    RelativeLayout loadingLayout;
    private CustomViewPager viewPager;
    private StoryFragment storyFragment;
    private StatusVideoFragment statusVideoFragment;
    private LinearLayout myVideoLayout;
    private TextView myVideoText;
    private DuoDrawerLayout drawerLayout;
    private DuoMenuView menuView;
    private ThemeColorAdapter menuAdapter;
    private FrameLayout adContainer;
    private AdView adView;
    private AdSize adSize;
    /**
     * Snapshot of the finished-download record taken in setupToolbar; it stays null when the
     * preference has never been written.
     */
    String downloadDoneRecord = null;
    /**
     * permissionDenied is set once the system will no longer show the request dialog;
     * openedSettings is set just before the settings screen opens; returnedFromSettings marks the
     * first onResume after that.
     */
    private boolean permissionDenied = false, returnedFromSettings = false, openedSettings = false;
    /**
     * Starts empty and is replaced from R.array.menuOptions in setupToolbar before setupMenu
     * builds the adapter; onOptionClicked indexes it by position.
     */
    private ArrayList<String> menuOptions = new ArrayList<>();
    /**
     * Matched to menuOptions by index; its seven entries line up with switch cases 0 to 6 in
     * onOptionClicked.
     */
    private int[] menuIcons = {
            R.drawable.icon_my_video_d,
            R.drawable.icon_setting,
            R.drawable.icon_my_video_d,
            R.drawable.icon_feedback_d,
            R.drawable.icon_rate_us_d,
            R.drawable.icon_share_d,
            R.drawable.icon_privacy_d
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        AppInitializer.init(this);

        MyApplication.setTransparentSystemBars(this);
        super.onCreate(savedInstanceState);
        setSystemUiFlags();
        AppLogger.logDebug("LoadMain", "OnCreate Call");
        MyApplication.mainActivity = this;
        setContentView(R.layout.activity_my_pager_inn);
        // Must be assigned before the posted setupViewPager runs, because that method writes to
        // it.
        prefs = PrefsHelper.getSlideshowPrefs(this);

        try {

            adContainer = findViewById(R.id.ad_view_container);

            // The container usually has zero width this early, so createAdSize falls back to the
            // full screen width.
            adSize = createAdSize();
            LinearLayout.LayoutParams adParams =
                    (LinearLayout.LayoutParams) adContainer.getLayoutParams();
            // Reserves the banner's height in pixels so the layout does not jump when the ad
            // arrives.
            adParams.height = adSize.getHeightInPixels(this);
            adContainer.setLayoutParams(adParams);

            // Posting to the container delays the load until the view is attached and laid out.
            adContainer.post(new Runnable() {
                @Override
                public void run() {
                    loadBannerAd();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        initViews();
        // A zero delay on a main-thread Handler still queues the work until after onCreate
        // returns; runOnUiThread then runs it at once because it is already on the main thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Order matters: setupToolbar builds the menu list before the drawer
                        // adapter uses it, and setupViewPager needs prefs and the views found in
                        // initViews.
                        setupToolbar();
                        setupTextGradient();
                        setupViewPager();

                        if (getIntent().hasExtra("ReDownload")) {
                            // The default of 0 means a ReDownload extra of any other int value
                            // skips the deletion.
                            if (getIntent().getIntExtra("ReDownload", 0) == 1) {
                                String mThemeData = getIntent().getStringExtra("mThemeData");
                                AppLogger.logDebug("DEL", "mThemeData = " + mThemeData);
                                deleteDownloadedTheme(mThemeData);
                            }
                        }
                    }
                });
            }
        }, 0);
    }

    /**
     * Creates a new AdView on every call and clears the container first, so it never holds more
     * than one banner; the listener only logs.
     */
    private void loadBannerAd() {
        try {
            adView = new AdView(this);
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    AppLogger.logDebug("Ads", "onAdLoaded");
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    AppLogger.logDebug("Ads", "onAdFailedToLoad");
                }
            });
            adView.setAdUnitId(getString(R.string.banner_ad_unit_id));
            adContainer.removeAllViews();
            adContainer.addView(adView);
            // The size is set before loadAd, which an AdView requires.
            adView.setAdSize(adSize);
            AdRequest adRequest = new AdUtils().buildAdRequest(this);
            adView.loadAd(adRequest);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The adaptive banner API takes a width in dp, so the pixel width is divided by density; for
     * example, a 1080 px screen at density 2.75 gives (int) 392.7 = 392 dp.
     */
    private AdSize createAdSize() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float adWidthPixels = adContainer.getWidth();
        float adDensity = outMetrics.density;
        int adWidth;
        if (adWidthPixels == 0) {
            adWidth = (int) (outMetrics.widthPixels / adDensity);
        } else {
            adWidth = (int) (adWidthPixels / adDensity);
        }
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    /**
     * Page order is story (0), status video (1), community (2), and the tab titles come from
     * R.array.home_tabs by the same index.
     */
    private void setupViewPager() {
        statusVideoFragment = new StatusVideoFragment(this);
        storyFragment = new StoryFragment(this);

        MainActivity.StoryPagerAdapter adapter = new MainActivity.StoryPagerAdapter(getSupportFragmentManager());

        adapter.addFragment(storyFragment);
        // Status themes and community videos follow the story page; the tabs open each page.
        adapter.addFragment(statusVideoFragment);
        adapter.addFragment(new VideoCommunityFragment());
        // Swiping is turned off on CustomViewPager, so pages change through the tabs; an
        // off-screen limit of 2 keeps all three pages alive from any position.
        viewPager.setPagingEnabled(false);
        viewPager.setOffscreenPageLimit(2);
        viewPager.setAdapter(adapter);
        ((TabLayout) findViewById(R.id.home_tabs)).setupWithViewPager(viewPager);

        // Writes the guide flag as true every time the pager is built.
        prefs.putBoolean("pref_key_first_run_for_guide", true);

    }

    /**
     * Needs drawerLayout, which setupMenu assigns, so setupToolbar calls setupMenu first.
     */
    private void setupDrawer() {
        nl.psdcompany.duonavigationdrawer.widgets.DuoDrawerToggle drawerToggle = new nl.psdcompany.duonavigationdrawer.widgets.DuoDrawerToggle(this,
                drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);

        drawerLayout.setMenuAlphaOpen(0.9f);
        drawerLayout.setDrawerListener(drawerToggle);
        // Brings the toggle icon in line with the drawer's current open or closed state.
        drawerToggle.syncState();
    }

    private void setupMenu() {
        drawerLayout = findViewById(R.id.drawer);
        menuView = (DuoMenuView) drawerLayout.getMenuView();
        menuAdapter = new ThemeColorAdapter(menuOptions, menuIcons, this);
        // The first menu entry starts out highlighted; onOptionClicked moves the highlight.
        menuAdapter.setItemSelected(0, true);
        menuView.setBackground(R.drawable.gradient_drawer_background);
        menuView.setOnMenuClickListener(this);
        menuView.setAdapter(menuAdapter);
    }

    /**
     * Both shaders span the measured text width and the text size. The touch listener shows white
     * while the row is pressed and the app gradient otherwise. Returning false leaves the event
     * unconsumed, so the click listener still opens the video list.
     */
    private void setupTextGradient() {
        float textWidth = myVideoText.getPaint().measureText(myVideoText.getText().toString());
        final Shader textShader = new LinearGradient(0, 0, textWidth, myVideoText.getTextSize(),
                new int[]{getResources().getColor(R.color.app_gradiant_start), getResources().getColor(R.color.app_gradiant_end)},
                new float[]{0, 1}, Shader.TileMode.CLAMP);

        final Shader whiteShader = new LinearGradient(0, 0, textWidth, myVideoText.getTextSize(),
                new int[]{getResources().getColor(R.color.white), getResources().getColor(R.color.white)},
                new float[]{0, 1}, Shader.TileMode.CLAMP);

        myVideoLayout.setOnClickListener(this);
        myVideoLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (myVideoLayout.isPressed()) {
                    myVideoText.getPaint().setShader(whiteShader);
                } else {
                    myVideoText.getPaint().setShader(textShader);
                }
                return false;
            }
        });
    }

    private void openAppSettings() {

        // Flagged first so the next onResume counts as a return from settings and checks the
        // permission again.
        openedSettings = true;
        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()));
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivityForResult(intent, 111);
    }

    @Override
    public void onOptionClicked(int position, Object o) {
        setTitle(menuOptions.get(position));
        menuAdapter.setItemSelected(position, true);

        Intent intent;

        switch (position) {
            case 0:
                intent = new Intent(this, AllVideoListActivity.class);
                startActivity(intent);
                break;

            case 1:
                intent = new Intent(this, ChangeWatermarkActivity.class);
                startActivity(intent);
                break;

            case 2:

                try {
                    GameADzoneMoreApp.Show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            case 3:
                sendFeedback();
                break;

            case 4:
                CallAndroid.rateApp(this);
                break;

            case 5:
                CallAndroid.loadeShare(this);
                break;

            case 6:
                CallAndroid.loadPrivacyPolicy(this);
                break;

            default:
                return;
        }

        drawerLayout.closeDrawer();
    }

    public void updateDownloadProgress(int position, String fileName, float downloadStatus) {
        // Page 0 goes to the status-video fragment and page 1 to the story fragment; any other
        // value drops the update. Both come from MyApplication, not from this activity's fields.
        if (MyApplication.themeDownloadPage == 0) {
            MyApplication.statusVideoFragment.updateDownloadProgress(position, fileName, downloadStatus);
        } else if (MyApplication.themeDownloadPage == 1) {
            MyApplication.storyFragment.updateDownloadProgress(position, fileName, downloadStatus);
        }
    }

    public void onDownloadComplete(int position, String slideVideo, String data) {

        // Appends before routing, whatever the page value. Starting from "", finishing a.mp4 then
        // b.mp4 stores "[a.mp4][b.mp4]"; finishing the same name twice appends it twice.
        String downloadDone = prefs.getString("pref_key_download_done", "");
        prefs.putString("pref_key_download_done", downloadDone + "[" + slideVideo + "]");

        if (MyApplication.themeDownloadPage == 0) {
            MyApplication.statusVideoFragment.onDownloadComplete(position, slideVideo, data);
        } else if (MyApplication.themeDownloadPage == 1) {
            MyApplication.storyFragment.onDownloadComplete(position, slideVideo, data);
        }
    }

    public void applyFont(Context mContext, TextView view) {
        // Loads the typeface from assets again on every call.
        Typeface face = Typeface.createFromAsset(mContext.getAssets(), "fonts/Ubuntu-R.ttf");
        view.setTypeface(face);
    }

    /**
     * After telling the active fragment, the shared download state in AdUtils is emptied and
     * pageIndex is reset to 0.
     */
    public void onTimeOut(String thumbUrl) {
        AppLogger.logDebug("AASS", "onTimeOut() called");
        if (MyApplication.themeDownloadPage == 0) {
            MyApplication.statusVideoFragment.onDownloadFailed(thumbUrl);
        } else if (MyApplication.themeDownloadPage == 1) {
            MyApplication.storyFragment.onDownloadFailed(thumbUrl);
        }

        AdUtils.downloadStates.clear();
        AdUtils.themeItems.clear();
        AdUtils.pageIndex = 0;
    }

    /**
     * When granted, it only calls UnityPlayerActivity.resetState. Otherwise, with openSetting
     * false it shows the system request (code 123); with true it shows a dialog that can't be
     * dismissed and offers only the settings screen or exit.
     */
    public void checkStoragePermission(boolean openSetting) {
        String permission = "android.permission.WRITE_EXTERNAL_STORAGE";
        String[] permissions = new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"};
        if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
            UnityPlayerActivity.resetState();

        } else {
            if (openSetting == false) {
                ActivityCompat.requestPermissions(this, permissions, 123);
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Necessary permission");
                builder.setCancelable(false);
                builder.setMessage("Allow Required Permission");

                builder.setPositiveButton("settings", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openAppSettings();
                    }
                });

                builder.setNegativeButton("Exit", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Closes every activity in this task below and including this one.
                        finishAffinity();
                    }
                });
                builder.show();
            }
        }
    }

    public void startDownload(String animFileName) {
        AppLogger.logDebug("BF", "startDownload() called AnimFileName = " + animFileName);
        if (MyApplication.themeDownloadPage == 0) {
            MyApplication.statusVideoFragment.onDownloadStarted(animFileName);
        } else if (MyApplication.themeDownloadPage == 1) {
            MyApplication.storyFragment.onDownloadStarted(animFileName);
        }
    }

    /**
     * mThemeData is split on '$', escaped because split takes a regex in which '$' is an anchor.
     * Field 1 is the video path and field 6 the thumbnail path, so at least seven fields are
     * needed. The boolean results of delete are ignored.
     */
    public void deleteDownloadedTheme(String mThemeData) {
        String[] value = mThemeData.split("\\$");
        String strSlideshowVideoUrl = value[1];
        String strThumbUrl = value[6];

        File slideshowVideoFile = new File(strSlideshowVideoUrl);
        File thumbFile = new File(strThumbUrl);
        slideshowVideoFile.delete();
        thumbFile.delete();

        // For "/x/y/a.mp4" this yields "a.mp4"; a path with no separator gives lastIndexOf -1, so
        // substring(0) keeps the whole string.
        String slideVideo = strSlideshowVideoUrl.substring(strSlideshowVideoUrl.lastIndexOf(File.separator) + 1);

        String oldDownloadData = prefs.getString("pref_key_download_done", "");
        // replace removes every copy of the entry, so "[a.mp4][b.mp4][a.mp4]" becomes "[b.mp4]".
        String finalDownloadData = oldDownloadData.replace("[" + slideVideo + "]", "");
        prefs.putString("pref_key_download_done", finalDownloadData);
    }

    /**
     * API 12 to 18 gets plain fullscreen; API 19 and up also hides the navigation bar in sticky
     * immersive mode. onResume applies it again because these decor-view flags can be cleared
     * while the activity is in the background.
     */
    @SuppressLint("NewApi")
    public void setSystemUiFlags() {
        if (Build.VERSION.SDK_INT > 11 && Build.VERSION.SDK_INT < 19) {
            View v = this.getWindow().getDecorView();
            v.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        } else if (Build.VERSION.SDK_INT >= 19) {

            View decorView = getWindow().getDecorView();
            int uiOptions = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;
            decorView.setSystemUiVisibility(uiOptions);
        }
    }

    /**
     * Runs before setSupportActionBar, so the toolbar may not have a title view yet; setupToolbar
     * calls updateTitleTextSize again afterwards.
     */
    public void initViews() {
        toolbar = findViewById(R.id.materialup_toolbar);
        loadingLayout = findViewById(R.id.rl_loading_pager);
        viewPager = findViewById(R.id.frame_container);
        myVideoLayout = findViewById(R.id.llMyVideo);
        myVideoText = findViewById(R.id.tvMyVideo);

        updateTitleTextSize();
    }

    public void setupToolbar() {
        context = this;
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        menuOptions = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.menuOptions)));
        setupMenu();
        setupDrawer();

        downloadDoneRecord = prefs.getString("pref_key_download_done", null);

        updateTitleTextSize();
        myVideoText.setTypeface(myVideoText.getTypeface(), Typeface.BOLD);
    }

    /**
     * Finds the first toolbar child TextView whose text equals the toolbar title, sets it to 18 sp
     * with the Ubuntu font, and stops there.
     */
    public void updateTitleTextSize() {
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            View view = toolbar.getChildAt(i);
            if (view instanceof TextView) {
                TextView tv = (TextView) view;
                if (tv.getText().equals(toolbar.getTitle())) {
                    tv.setTextSize(18.0f);
                    applyFont(this, tv);
                    break;
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back always goes to ExitActivity and finishes this activity, instead of the default back
        // behaviour.
        startActivity(new Intent(this, ExitActivity.class));
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        MenuItem item = menu.findItem(R.id.more);

        // The "more" item's action view is cast straight to ImageView, so the menu layout has to
        // supply one.
        ImageView moreButton = (ImageView) item.getActionView();
        moreButton.setImageResource(R.drawable.ad_more_vd);

        AppLogger.logError("btnDone", "" + moreButton);

        Drawable drawable = moreButton.getDrawable();
        // Only an animated drawable is started; a static image is left as is.
        if (drawable instanceof Animatable) {
            ((Animatable) drawable).start();
        }

        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    GameADzoneMoreApp.Show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.info:
                Intent intent = new Intent(this, InfoActivity.class);
                startActivity(intent);
                break;
            case android.R.id.home:
                // The up arrow shown by setupToolbar goes through the same path as back.
                onBackPressed();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        // The banner is destroyed before super.onDestroy; it is null when loadBannerAd never ran
        // or failed before assigning it.
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    public void sendFeedback() {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                "mailto", "feedback@mail.example", null));
        intent.putExtra(Intent.EXTRA_SUBJECT, "Feedback");
        intent.putExtra(Intent.EXTRA_TEXT, "Write your feedback here");
        startActivity(Intent.createChooser(intent, "Send email..."));
    }

    @Override
    public void onFooterClicked() {
        //EMPTY
    }

    @Override
    public void onHeaderClicked() {
        //EMPTY
    }

    public void closeDrawer() {
        drawerLayout.closeDrawer();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.llMyVideo:
                startActivity(new Intent(this, AllVideoListActivity.class));
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 123:
                // Only a refusal for which the system will no longer show its dialog sets
                // permissionDenied and opens the settings dialog; a plain refusal does nothing
                // until the next onResume asks again.
                if (grantResults.length > 0 && grantResults[0]
                        != PackageManager.PERMISSION_GRANTED) {
                    if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                        if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            permissionDenied = true;
                            checkStoragePermission(true);
                        }
                    }
                }
                break;
            default:
                break;
        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        // A return from the app settings rechecks the permission at once.
        if (openedSettings) {
            returnedFromSettings = true;
        }
        // Before API 23 storage is granted at install, so state is reset without a check.
        if (Build.VERSION.SDK_INT >= 23) {
            // Asks on every resume until permissionDenied is set. Nothing here sets it back to
            // false, so after that only a return from settings triggers a check, and both settings
            // flags are cleared so only the next return counts.
            if (!permissionDenied || returnedFromSettings == true) {
                returnedFromSettings = false;
                openedSettings = false;
                checkStoragePermission(false);
            }
        } else {
            UnityPlayerActivity.resetState();
        }

        // Each resume draws the "my video" text in plain white until the next touch swaps in a
        // gradient.
        float textWidth = myVideoText.getPaint().measureText(myVideoText.getText().toString());
        final Shader textShader = new LinearGradient(0, 0, textWidth, myVideoText.getTextSize(),
                new int[]{getResources().getColor(R.color.white), getResources().getColor(R.color.white)},
                new float[]{0, 1}, Shader.TileMode.CLAMP);
        myVideoText.getPaint().setShader(textShader);
        setSystemUiFlags();

    }

    /**
     * Holds pages in the order added, and titles are looked up by index in R.array.home_tabs, so
     * that array needs at least as many entries as there are pages.
     */
    class StoryPagerAdapter extends FragmentPagerAdapter {

        private List<Fragment> fragments = new ArrayList<>();

        public StoryPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getResources().getStringArray(R.array.home_tabs)[position];
        }

        public void addFragment(Fragment fragment) {
            fragments.add(fragment);
        }
    }
}
