/*
 * Lets the user pick a song for the Unity scene and sends its file path to the "SelectMusic" Unity
 * object through UnityPlayer.UnitySendMessage. onCreate sizes and loads an adaptive banner. When
 * MusicLoader.hasMp3Files reports none, an AssetCopyThread copies the bundled asset mp3s and then
 * builds the tabs; otherwise the tabs are built at once. playPreview starts or pauses a preview
 * and records the choice in the static selectedIndex and selectedPath, and the DONE action passes
 * that choice to confirmSelection. A song picked from storage comes back through onActivityResult,
 * TrimAudioTask cuts it with ffmpeg into a fixed temp.mp3, and that file's path is sent instead.
 */
package com.master.pkmaster.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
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
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import android.support.design.widget.TabLayout;
import com.master.pkmaster.MyApplication;
import com.master.pkmaster.R;
import com.master.pkmaster.ads.AdHelper;
import com.master.pkmaster.data.ThemeDataLoader;
import com.master.pkmaster.fragment.OnlineMusicFragment;
import com.master.pkmaster.model.songselection.MusicRes;
import com.master.pkmaster.music.MusicLoader;
import com.master.pkmaster.music.OnlineMusicDownloader;
import com.master.pkmaster.support.AdUtils;
import com.master.pkmaster.support.AppLogger;
import com.master.pkmaster.support.StoragePaths;
import com.master.pkmaster.support.AppInitializer;
import com.master.pkmaster.ffmpeg.FfmpegBinary;
import com.master.pkmaster.ffmpeg.ProcessUtil;
import com.unity3d.player.UnityPlayer;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class OnlineMusicActivity extends AppCompatActivity {
    /**
     * Tab titles for the pager. showMusicTabs fills it with the single entry "DEFAULT", so the
     * adapter has exactly one page, at index 0.
     */
    ArrayList<String> musicTitles;
    MusicLoader musicHelper;
    /**
     * Static, so the preview player is reached through the class rather than an instance.
     * playPreview replaces it and onPause releases it; the reference itself is never cleared here.
     */
    public static MediaPlayer mediaPlayer;
    ViewPager viewPager;
    ThemeDataLoader dataLoader;
    OnlineMusicDownloader downloader;
    /**
     * selectedIndex -1 and an empty selectedPath together mean nothing is picked. confirmSelection
     * branches on the index, but both senders refuse only on an empty path.
     */
    public static int selectedIndex = -1;
    public static String selectedPath = "";
    Toolbar toolbar;
    RelativeLayout loadingLayout;

    private PageChangeListener pageChangeListener;
    /**
     * Written by onActivityResult just before TrimAudioTask starts, and read by the task on its
     * worker thread and in finishTrim.
     */
    String trimmedPath;
    String[] ffmpegCommand;
    private LinearLayout storageLayout;

    private FrameLayout adContainer;
    private AdView adView;
    private AdSize adSize;
    AdHelper adHelper = null;

    /**
     * Builds a fresh AdView on each call and empties the container first, so repeated calls leave
     * a single banner. It depends on adSize being set by onCreate. Any exception is printed and
     * the screen carries on without an ad; the listener only logs load results.
     */
    private void loadBannerAd() {

        try {
            // Create a new ad view.
            adView = new AdView(this);
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    AppLogger.logDebug("Ads","onAdLoaded");
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    AppLogger.logDebug("Ads","onAdFailedToLoad");
                }
            });
            // Set the ad unit ID, then load the ad.
            adView.setAdUnitId(getString(R.string.banner_ad_unit_id));
            adContainer.removeAllViews();
            adContainer.addView(adView);
            adView.setAdSize(adSize);
            AdUtils adUtils = new AdUtils();
            AdRequest adRequest = adUtils.buildAdRequest(this);
            adView.loadAd(adRequest);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Returns an adaptive banner size for the ad container's width.
     */
    private AdSize computeAdSize() {
        // Determine the screen width (less decorations) to use for the ad width.
        Display display =this.getWindowManager().getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);
        float density = displayMetrics.density;
        // The container reports width 0 before layout, which is the case when onCreate calls this,
        // so the full screen width is used instead.
        float adWidthPixels = adContainer.getWidth();
        if (adWidthPixels == 0) {
            adWidthPixels = displayMetrics.widthPixels;
        }

        // The adaptive size takes a width in dp. For example, 1080 px at density 2.625 gives (int)
        // 411.4 = 411 dp.
        int adWidth = (int) (adWidthPixels / density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    /**
     * Formats milliseconds as HH:MM:SS for ffmpeg's -ss and -t options. Seconds are total seconds
     * minus whole minutes: 3,725,000 ms gives hours 1, minutes 62 % 60 = 2 and seconds 3725 - 3720
     * = 5, so "01:02:05". Fractions of a second are dropped.
     */
    public String formatDuration(long duration) {
        return String.format("%02d:%02d:%02d", TimeUnit.MILLISECONDS.toHours(duration), TimeUnit.MILLISECONDS.toMinutes(duration) % 60, TimeUnit.MILLISECONDS.toSeconds(duration) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(duration)));
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 is the storage picker opened from storageLayout. Only the request code
        // and the presence of data are tested, not resultCode.
        if (requestCode == 1 && data != null) {
            MusicRes audio = data.getParcelableExtra("AUDIO_RES");
            File trimFolder = new File(Environment.getExternalStorageDirectory() + File.separator + MyApplication.appFolder + File.separator + StoragePaths.trimFolder);
            if (!trimFolder.exists()) {
                trimFolder.mkdirs();
            }

            // The output name is fixed, so each trim overwrites the last one; the -y flag in the
            // command lets ffmpeg replace it.
            trimmedPath = Environment.getExternalStorageDirectory() + File.separator + MyApplication.appFolder + File.separator + StoragePaths.trimFolder + File.separator + "temp" + ".mp3";

            // Cuts from startTime for (endTime - startTime) ms and copies the audio stream without
            // re-encoding. For example, start 5,000 and end 35,000 give -ss 00:00:05 -t 00:00:30.
            ffmpegCommand = new String[]{FfmpegBinary.getBinaryPath(this), "-i", audio.getFilePath(), "-ss", formatDuration(audio.getStartTime()), "-t", formatDuration(audio.getEndTime() - audio.getStartTime()), "-acodec", "copy", "-y", trimmedPath};
            TrimAudioTask trimAudioTask = new TrimAudioTask();
            // Runs on the shared thread pool, so the trim does not queue behind other tasks on
            // AsyncTask's default serial executor.
            trimAudioTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        } else {
            AppLogger.logDebug("tag", "Result Not Ok");
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Tells Unity that no song was chosen. The up arrow also reaches this method through
        // onOptionsItemSelected.
        UnityPlayer.UnitySendMessage("SelectMusic", "GetNullSong", "");
    }

    @Override
    protected void onCreate(Bundle bundle) {
        // App initialization and system-bar styling are done before super.onCreate and before the
        // layout is set.
        AppInitializer.initialize(this);
        MyApplication.setTransparentSystemBars(this);
        super.onCreate(bundle);
        setContentView(R.layout.activity_main_sound);

        try {
            adContainer = findViewById(R.id.ad_view_container);
            // Since we're loading the banner based on the ad container's size, we need to wait until this
            // view is laid out before we can get the width.
            adSize = computeAdSize();
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) adContainer.getLayoutParams();
            // Fixes the container's height to the banner's height before the ad arrives, so the
            // layout does not jump when it loads.
            params.height = adSize.getHeightInPixels(OnlineMusicActivity.this);
            adContainer.setLayoutParams(params);
            adContainer.post(new Runnable() {
                @Override
                public void run() {
                    loadBannerAd();
                }
            });
        }catch (Exception e) {
            e.printStackTrace();
        }

        // Publishes this instance through MyApplication so that code outside the activity can
        // reach it.
        MyApplication.musicActivity = this;
        // The selection is static: a new screen starts with nothing picked, not the last screen's song.
        selectedIndex = -1;
        selectedPath = "";
        musicHelper = new MusicLoader();
        downloader = new OnlineMusicDownloader();
        dataLoader = new ThemeDataLoader();

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        loadingLayout = findViewById(R.id.rl_load_sound_activity);
        storageLayout = findViewById(R.id.ll_from_storage);
        storageLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(OnlineMusicActivity.this.getApplicationContext(), LocalMusicPagerActivity.class);
                i.putExtra("video_time", 16000L);
                OnlineMusicActivity.this.startActivityForResult(i, 1);
            }
        });
        // On a first run the assets are copied on a background thread, which builds the tabs when
        // it finishes; otherwise the tabs are built right away.
        if (!MusicLoader.hasMp3Files(this)) {
            new AssetCopyThread(this).start();
        } else {
            showMusicTabs();
        }
        applyToolbarTitleStyle();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_selection_sound_done, menu);
        // DONE is a TextView action view, so its own click listener runs confirmSelection;
        // onOptionsItemSelected never sees it.
        TextView item = (TextView) MenuItemCompat.getActionView(menu.findItem(R.id.menu_done));
        item.setText("DONE");
        item.setGravity(Gravity.CENTER);
        item.setPadding(0, 0, (int) getResources().getDimension(R.dimen.value_10), 0);
        item.setTextColor(ContextCompat.getColor(this, R.color.white));
        item.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                OnlineMusicActivity.this.confirmSelection();
            }
        });
        return true;
    }

    /**
     * Only page selection matters here: it stores the visible page index in the static
     * OnlineMusicFragment.visiblePage.
     */
    class PageChangeListener implements ViewPager.OnPageChangeListener {
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        public void onPageSelected(int position) {
            OnlineMusicFragment.visiblePage = position;
        }

        public void onPageScrollStateChanged(int state) {
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * The home arrow goes through onBackPressed, so it also sends GetNullSong before the activity
     * closes.
     */
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Leaving the screen stops and releases the preview player; the static reference is left
     * pointing at it.
     */
    protected void onPause() {
        super.onPause();
        releasePlayer(mediaPlayer);
    }

    public void onResume() {
        super.onResume();
    }

    /**
     * Finds the page's fragment by the tag FragmentPagerAdapter assigns, "android:switcher:<pager
     * id>:<position>". If that page has not been created yet, the progress update is dropped.
     */
    public void updateFragmentFloat(int position, String filePath, float value) {
        Fragment fragmentWithTag = OnlineMusicActivity.this.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":" + position);
        if (fragmentWithTag != null) {
            ((OnlineMusicFragment) fragmentWithTag).onDownloadProgress(position, filePath, value);
        }
    }

    /**
     * Uses the same tag lookup, then passes the result of markDownloaded to completeRefresh so the
     * page redraws with the downloaded file.
     */
    public void updateFragmentText(int position, String url, String filePath) {
        Fragment fragmentWithTag = OnlineMusicActivity.this.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":" + position);
        if (fragmentWithTag != null) {
            OnlineMusicFragment onlineMusicFragment = (OnlineMusicFragment) fragmentWithTag;
            onlineMusicFragment.completeRefresh(onlineMusicFragment.markDownloaded(position, url, filePath));
        }
    }

    public void applyCustomFont(Context context, TextView textView) {
        // The typeface is created from the font asset again on each call.
        textView.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/Ubuntu-R.ttf"));
    }

    /**
     * A player in a state that rejects stop only gets logged, and is released all the same.
     */
    public void releasePlayer(MediaPlayer mediaPlayer) {
        // Stopping may throw when the player is in a state that rejects stop. The finally block
        // still frees the player's native resources.
        if (mediaPlayer != null) {
            try {
                mediaPlayer.stop();
            } catch (Exception e) {
                AppLogger.logDebug("ERR", "stopPlaying() = " + e.getMessage());
            } finally {
                mediaPlayer.release();
            }
        }

    }

    public void sendSelectedPath(String path) {
        UnityPlayer.UnitySendMessage("SelectMusic", "GetSelectedMusicPath", path);
        finish();
    }

    /**
     * With play true, it records the selection, releases any earlier player and prepares url
     * asynchronously; playback starts in onPrepared. With play false, it clears the selection and
     * pauses the current player, and an IllegalStateException from pause is only printed.
     */
    public void playPreview(String url, boolean play, int listIndex) {
        if (play) {
            selectedIndex = listIndex;
            selectedPath = url;
            releasePlayer(mediaPlayer);
            mediaPlayer = new MediaPlayer();
            try {
                mediaPlayer.setDataSource(url);
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    public void onPrepared(MediaPlayer mediaPlayer) {
                        mediaPlayer.start();
                    }
                });
                mediaPlayer.prepareAsync();
            } catch (IOException e) {
                // A data source that cannot be opened is only printed, and the selection recorded
                // above stays in place.
                e.printStackTrace();
            }
        } else {
            selectedIndex = -1;
            selectedPath = "";
            try {
                mediaPlayer.pause();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Finds the toolbar's title TextView by matching its text against the toolbar title. Only the
     * first match is resized and given the custom font.
     */
    public void applyToolbarTitleStyle() {
        for (int i = 0; i < this.toolbar.getChildCount(); i++) {
            View child = this.toolbar.getChildAt(i);
            if (child instanceof TextView) {
                TextView textView = (TextView) child;
                if (textView.getText().equals(this.toolbar.getTitle())) {
                    textView.setTextSize(18.0f);
                    applyCustomFont(this, textView);
                    return;
                }
            }
        }
    }

    /**
     * Wires the adapter to the pager and the tab strip, replaces each tab with a custom view, adds
     * the styling listener, and then hides the loading overlay.
     */
    public void setupTabs() {
        this.viewPager = findViewById(R.id.viewpager);
        MusicPagerAdapter musicPagerAdapter = new MusicPagerAdapter(getSupportFragmentManager(), this);
        this.pageChangeListener = new PageChangeListener();
        this.viewPager.addOnPageChangeListener(this.pageChangeListener);
        this.viewPager.setAdapter(musicPagerAdapter);
        TabLayout tabLayout = findViewById(R.id.tab_layout);
        tabLayout.setupWithViewPager(this.viewPager);
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            tabLayout.getTabAt(i).setCustomView(musicPagerAdapter.createTabView(i));
        }
        tabLayout.addOnTabSelectedListener(this.tabSelectedListener);
        // The listener is added first so this selection gets styled. If tab 0 is already selected,
        // this fires onTabReselected, which gives position 0 the same selected look.
        tabLayout.getTabAt(0).select();
        this.loadingLayout.setVisibility(View.GONE);
    }

    public void confirmSelection() {
        // Item 0 goes through OnlineMusicDownloader's DownloadThread. Every other item's path is sent
        // to Unity directly.
        if (selectedIndex == 0) {
            if (!selectedPath.equals("")) {
                new OnlineMusicDownloader().new DownloadThread(this, selectedPath).start();
            } else {
                Toast.makeText(this, "Must select audio", Toast.LENGTH_SHORT).show();
            }
        } else {
            sendSelectionToUnity();
        }
    }

    /**
     * Sends the chosen path and closes the screen. With nothing chosen it shows a toast and stays
     * open.
     */
    public void sendSelectionToUnity() {
        if (!selectedPath.equals("")) {
            UnityPlayer.UnitySendMessage("SelectMusic", "GetSelectedMusicPath", selectedPath);
            finish();
            return;
        }
        Toast.makeText(this, "Must select audio", Toast.LENGTH_SHORT).show();
    }

    /**
     * Selected tabs get the highlight text color and the rounded selected background, and
     * unselected tabs revert. A reselect restyles only position 0.
     */
    private TabLayout.OnTabSelectedListener tabSelectedListener = new TabLayout.OnTabSelectedListener() {
        public void onTabReselected(TabLayout.Tab tab) {
            if (tab.getPosition() == 0) {
                View customView = tab.getCustomView();
                LinearLayout linearLayout = customView.findViewById(R.id.ll_tab_main);
                ((TextView) customView.findViewById(R.id.custom_text)).setTextColor(ContextCompat.getColor(OnlineMusicActivity.this.getApplicationContext(), R.color.select_tab_color));
                linearLayout.setBackground(OnlineMusicActivity.this.getResources().getDrawable(R.drawable.rounded_audio_tab_selected));
            }
        }

        public void onTabSelected(TabLayout.Tab tab) {
            View customView = tab.getCustomView();
            LinearLayout linearLayout = customView.findViewById(R.id.ll_tab_main);
            ((TextView) customView.findViewById(R.id.custom_text)).setTextColor(ContextCompat.getColor(OnlineMusicActivity.this.getApplicationContext(), R.color.select_tab_color));
            linearLayout.setBackground(OnlineMusicActivity.this.getResources().getDrawable(R.drawable.rounded_audio_tab_selected));
        }

        public void onTabUnselected(TabLayout.Tab tab) {
            View customView = tab.getCustomView();
            LinearLayout linearLayout = customView.findViewById(R.id.ll_tab_main);
            ((TextView) customView.findViewById(R.id.custom_text)).setTextColor(ContextCompat.getColor(OnlineMusicActivity.this.getApplicationContext(), R.color.unselect_tab_color));
            linearLayout.setBackground(OnlineMusicActivity.this.getResources().getDrawable(R.drawable.rounded_audio_tab_unselect));
        }
    };


    /**
     * Runs the prepared ffmpegCommand behind a non-cancellable progress dialog, then, if ffmpeg
     * ran and exited cleanly, sends trimmedPath to Unity and closes the activity.
     */
    public class TrimAudioTask extends AsyncTask<Void, Void, Void> {

        ProgressDialog progressDialog;
        Process process;
        boolean trimmed = false;

        /**
         * Logs ffmpeg's stderr line by line until ProcessUtil reports the process finished;
         * draining the pipe keeps ffmpeg from stalling on a full buffer. If exec throws, process
         * stays null and trimmed stays false, and the finally block still runs.
         */
        protected Void runFfmpeg(Void... voids) {
            try {
                try {
                    process = Runtime.getRuntime().exec(ffmpegCommand);
                    while (!ProcessUtil.isFinished(process)) {
                        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getErrorStream()));
                        while (true) {
                            String line = bufferedReader.readLine();
                            if (line == null) {
                                break;
                            }
                            AppLogger.logInfo("TAG", "line : " + line);
                        }
                    }
                    // Only a clean exit means temp.mp3 holds this trim.
                    trimmed = process.exitValue() == 0;
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return null;
            } finally {
                ProcessUtil.destroyProcess(process);
            }
        }

        /**
         * Runs on the UI thread after the trim. The dialog is dismissed first, so it is gone
         * whether or not the trim worked.
         */
        protected void finishTrim(Void result) {
            super.onPostExecute(result);
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            // A failed trim leaves the user on this screen with a message, as the local music
            // screen does when its cut fails.
            if (!trimmed) {
                Toast.makeText(OnlineMusicActivity.this, "File not supported!", Toast.LENGTH_SHORT).show();
                return;
            }
            OnlineMusicActivity.this.finish();
            UnityPlayer.UnitySendMessage("SelectMusic", "GetSelectedMusicPath", trimmedPath);
        }

        /**
         * Only forwards to runFfmpeg; the real work happens there, on the background thread.
         */
        protected Void doInBackground(Void... voids) {
            return runFfmpeg(voids);
        }

        /**
         * Only forwards to finishTrim, which runs on the UI thread.
         */
        protected void onPostExecute(Void result) {
            finishTrim(result);
        }

        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(OnlineMusicActivity.this);
            progressDialog.setMessage("Please Waiting...");
            // The dialog cannot be cancelled, so the user waits until ffmpeg exits.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }

    /**
     * Builds one OnlineMusicFragment per entry in musicTitles, each given its title and index.
     * createTabView inflates the matching custom tab label.
     */
    class MusicPagerAdapter extends FragmentPagerAdapter {
        Context context;

        public MusicPagerAdapter(FragmentManager fragmentManager, Context context) {
            super(fragmentManager);
            this.context = context;
        }

        @Override
        public CharSequence getPageTitle(int i) {
            return musicTitles.get(i);
        }

        @Override
        public int getCount() {
            return musicTitles.size();
        }

        @Override
        public Fragment getItem(int i) {
            return new OnlineMusicFragment(musicTitles.get(i), i);
        }

        public View createTabView(int i) {
            View tabView = LayoutInflater.from(OnlineMusicActivity.this).inflate(R.layout.custom_tab_audio, null);
            ((TextView) tabView.findViewById(R.id.custom_text)).setText(musicTitles.get(i));
            return tabView;
        }
    }

    /**
     * Lists only the asset root, not its subfolders, and keeps names ending in ".mp3"
     * (case-sensitive). A failed or null listing gives an empty list, never null.
     */
    public ArrayList<String> listAssetMp3s() {
        AssetManager assets = getAssets();
        ArrayList<String> mp3Files = new ArrayList<>();
        String[] fileNames = null;
        try {
            fileNames = assets.list("");
            if (fileNames == null) {
                AppLogger.logDebug("AAA", "filelist == null");
            } else {
                AppLogger.logDebug("AAA", "filelist != null");
                for (int i = 0; i < fileNames.length; i++) {
                    String fileName = fileNames[i];
                    AppLogger.logDebug("AAA", "filename = " + fileName);
                    if (fileName.endsWith(".mp3")) {
                        mp3Files.add(fileName);
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return mp3Files;
    }

    /**
     * Copies each asset mp3 under its own name through MusicLoader.copyAsset; an empty list copies
     * nothing. It is called on AssetCopyThread's worker thread.
     */
    public void copyAssetMusic() {
        ArrayList<String> mp3Files = listAssetMp3s();
        if (mp3Files != null && mp3Files.size() > 0) {
            for (int i = 0; i < mp3Files.size(); i++) {
                String fileName = mp3Files.get(i);
                MusicLoader.copyAsset(this, fileName, fileName);
            }
        }
    }

    /**
     * Shows the loading overlay, rebuilds the title list with only "DEFAULT", and then setupTabs
     * hides the overlay again.
     */
    public void showMusicTabs() {
        this.loadingLayout.setVisibility(View.VISIBLE);
        musicTitles = new ArrayList<>();
        musicTitles.clear();
        musicTitles.add("DEFAULT");
        setupTabs();
    }

    /**
     * Copies the asset mp3s on a background thread and shows the loading indicator through
     * musicHelper.loadingThread meanwhile.
     */
    public class AssetCopyThread extends Thread {
        Context context;

        public AssetCopyThread(Context context) {
            this.context = context;
            // The loading runnable is created here and run at once on the caller's thread.
            musicHelper.loadingThread = musicHelper.new LoadingThread(context);
            // Shown here on the UI thread, so the dialog is up before the copy starts: a posted
            // show reads the flag only when it runs, and by then the copy may have cleared it.
            musicHelper.loadingThread.setShowing(true);
            musicHelper.loadingThread.run();
        }

        /**
         * After the copy, the flag is cleared and loadingThread is posted through
         * musicHelper.handler to hide the indicator. The tabs are then built on the UI thread.
         */
        public void run() {
            super.run();
            copyAssetMusic();
            musicHelper.loadingThread.setShowing(false);
            musicHelper.handler.post(musicHelper.loadingThread);
            OnlineMusicActivity.this.runOnUiThread(new Runnable() {
                public void run() {
                    OnlineMusicActivity.this.showMusicTabs();
                }
            });
        }
    }
}
