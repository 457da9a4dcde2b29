/*
 * Shows the videos this app saved under StoragePaths.outputDir as a two-column grid, or an
 * empty-state layout when there are none, and lets the user play, share or delete them. onCreate
 * asks the media scanner to rescan that folder, clears the crop temp folder, sizes and loads an
 * adaptive banner, and then runs bindViews, setupViews, setupRecyclerView and setListeners in that
 * order, since each step reads views or lists the previous one set. The videos and playlist lists
 * are filled together from a MediaStore query. Deletion removes an entry from both lists, then
 * FilterVideosTask drops hidden entries and refreshes the adapter. Shares go either through a
 * chooser for one list index or through a managed share dialog that stores the chosen file in
 * videoPath.
 */
package com.master.pkmaster.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Telephony;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.gameadzone.sdk.GameADzoneMoreApp;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.master.pkmaster.MyApplication;
import com.master.pkmaster.R;
import com.master.pkmaster.adapter.VideoAdapter;
import com.master.pkmaster.io.togoto.imagezoomcrop.demo.CropPathProvider;
import com.master.pkmaster.model.VideoInfo;
import com.master.pkmaster.rate.AppRater;
import com.master.pkmaster.support.AdUtils;
import com.master.pkmaster.support.AppLogger;
import com.master.pkmaster.support.StoragePaths;
import com.master.pkmaster.support.AppInitializer;
import com.master.pkmaster.view.ShareDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@TargetApi(Build.VERSION_CODES.KITKAT)
public class AllVideoListActivity extends AppCompatActivity {

    public static boolean isActive = false;
    RelativeLayout noVideoLayout;
    Animation slideUpAnim, slideDownAnim;
    RecyclerView recyclerView;
    private Toolbar toolbar;
    VideoAdapter adapter;
    GridLayoutManager layoutManager;

    /**
     * videos backs the grid and is the list that shareVideo and deleteVideo index into, while
     * playlist holds the same entries in load order and is what findVideoIndex searches. Both
     * start identical, but they can drift once removeHiddenVideos drops hidden entries from videos
     * only.
     */
    public ArrayList<VideoInfo> videos;
    public ArrayList<VideoInfo> playlist;
    ImageView createNowButton;
    /**
     * Written by playVideo just before openPlayer reads it, so it always holds the index of the
     * most recent play request.
     */
    private int selectedIndex;
    ShareDialog shareDialog;
    /**
     * Set only in onCreateDialog. buildShareDialog and shareToApp both read it, so the dialog must
     * be created before either runs.
     */
    private String videoPath;
    private FrameLayout adContainer;
    private AdView adView;
    private AdSize adSize;

    /**
     * Builds one share target list over an ACTION_SEND intent for videoPath. Item id 0 is a fixed
     * entry handled by shareToApp. Every other target gets id j + 1, where j is its index in the
     * filtered resolveInfos list, and the click handler subtracts one to find the activity again.
     */
    private ShareDialog.ShareDialogBuilder buildShareDialog(ShareDialog.ShareDialogBuilder builder, final String title) {
        final PackageManager pm = getPackageManager();
        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("video/*");
        // FileProvider throws IllegalArgumentException if the file lies outside the paths
        // configured for the "<package>.provider" authority, and nothing here catches it.
        Uri photoURI = FileProvider.getUriForFile(this, getPackageName() + ".provider", new File(videoPath));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.putExtra(Intent.EXTRA_STREAM, photoURI);
        Drawable drawable = getResources().getDrawable(R.drawable.ic_fb_share);

        builder.addItem(0, drawable, "Facebook");

        // The listener below captures this list, so the indices it uses at click time are the ones
        // left after the messaging entries are removed.
        final List<ResolveInfo> resolveInfos = pm.queryIntentActivities(intent, 0);

        String messagePackage = null;
        // Telephony.Sms.getDefaultSmsPackage exists from API 19, hence the check for > 18. It gives
        // null when the device has no default SMS app.
        if (Build.VERSION.SDK_INT > 18) {
            messagePackage = Telephony.Sms.getDefaultSmsPackage(this);
        }

        // Messaging apps are left out of the share targets
        for (int j = 0; j < resolveInfos.size(); j++) {
            AppLogger.logDebug("SMS", "name = " + resolveInfos.get(j).activityInfo.packageName);
            // The match is on substrings, so any package whose name contains one of these
            // fragments is dropped, and so is any package that contains the default SMS package
            // name.
            if (resolveInfos.get(j).activityInfo.packageName.contains("mms")
                    || resolveInfos.get(j).activityInfo.packageName.contains("message")
                    || resolveInfos.get(j).activityInfo.packageName.contains("messaging")
                    || (messagePackage != null && resolveInfos.get(j).activityInfo.packageName.contains(messagePackage))
                    || resolveInfos.get(j).activityInfo.packageName.contains(("com.lenovo.ideafriend"))) {
                // The entry that shifts into j is checked next.
                resolveInfos.remove(j);
                j--;
                continue;
            }
            // Entries whose package contains "facebook" stay in resolveInfos but get no item,
            // because id 0 already stands for that target. Example: if the filtered list is [A, X,
            // C] and X is one of these, items get ids 1 and 3, and a click on id 3 opens
            // resolveInfos.get(2), which is C.
            if (!resolveInfos.get(j).activityInfo.packageName.contains("facebook")) {
                builder.addItem(j + 1, resolveInfos.get(j).loadIcon(pm), resolveInfos.get(j).loadLabel(pm));
            }
        }

        builder.setOnClickListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                if (which == 0) {
                    shareToApp("com.facebook.katana", "Facebook");
                } else {
                    final ActivityInfo activityInfo = resolveInfos.get(which - 1).activityInfo;
                    final ComponentName name = new ComponentName(activityInfo.applicationInfo.packageName, activityInfo.name);
                    // Each click works on a clone, so the template intent captured by the listener
                    // stays the same for every later click. setComponent sends the share straight
                    // to the chosen activity without a chooser.
                    final Intent i = (Intent) intent.clone();
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                    i.setComponent(name);
                    startActivity(i);
                }
            }
        });
        return builder;
    }

    /**
     * Presence is detected only by getPackageInfo throwing NameNotFoundException. The activity
     * info that the flag requests is never read.
     */
    private boolean isAppInstalled(String packageName, Context context) {
        PackageManager pm = context.getPackageManager();
        boolean installed = false;
        try {
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }

    /**
     * Runs from the Runnable that onCreate posts, after adSize has been computed. The container is
     * emptied first so it holds only this banner, and the unit id and size are set before loadAd,
     * because the ad view needs both before a request. Any exception is only printed, so a failed
     * ad leaves the rest of the screen working.
     */
    private void loadAd() {
        try {
            adView = new AdView(this);
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(int error) {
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
            AdUtils adUtils = new AdUtils();
            AdRequest adRequest = adUtils.buildAdRequest(this);
            adView.loadAd(adRequest);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Converts the available width from pixels to dp for the adaptive banner. If the container has
     * not been laid out yet, its width is 0 and the full screen width is used. Example: 1080 px at
     * density 3.0 gives 360 dp.
     */
    private AdSize getAdSize() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density = outMetrics.density;

        float widthPixels = adContainer.getWidth();
        if (widthPixels == 0) {
            widthPixels = outMetrics.widthPixels;
        }

        // The cast truncates, so a fractional dp width rounds down.
        int adWidth = (int) (widthPixels / density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    /**
     * Needs the toolbar bound by bindViews. It also fills videos through loadVideos, which
     * setupRecyclerView then reads to choose between the grid and the empty state.
     */
    private void setupViews() {
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        slideUpAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_up);
        slideDownAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_down);
        loadVideos();
        styleToolbarTitle();

    }

    /**
     * Rebuilds both lists from MediaStore. The query keeps rows whose file path contains the
     * output directory's absolute path anywhere, because of the % on each side, and sorts them
     * newest first by date taken. Rows are skipped when the file is gone from disk, when the title
     * starts with "game_capturing" or when the path contains "VideoCommunityDir".
     */
    private void loadVideos() {
        playlist = new ArrayList<>();
        videos = new ArrayList<>();
        String[] projection = {MediaStore.Video.VideoColumns.DATA, MediaStore.Video.Media._ID, MediaStore.Video.VideoColumns.BUCKET_DISPLAY_NAME,
                MediaStore.Video.VideoColumns.DURATION, MediaStore.Video.VideoColumns.TITLE, MediaStore.Video.VideoColumns.DATE_TAKEN, MediaStore.Video.VideoColumns.DISPLAY_NAME};

        Uri videosUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        Cursor cursor = getContentResolver().query(videosUri, projection, "_data like ?",
                new String[]{"%" + StoragePaths.outputDir.getAbsolutePath() + "%"}, MediaStore.Files.FileColumns.DATE_TAKEN + " DESC");

        AppLogger.logDebug("VideoPlayer", "Cursor Size Creation : " + cursor.getCount());
        // On an empty result moveToFirst returns false, both lists stay empty, and the empty-state
        // layout is shown later.
        if (cursor.moveToFirst()) {

            // Column indices are looked up once, before the loop. Columns projected above but not
            // listed here are never read.
            int durationColumn = cursor.getColumnIndex(MediaStore.Video.VideoColumns.DURATION);
            int pathColumn = cursor.getColumnIndex(MediaStore.Video.VideoColumns.DATA);
            int titleColumn = cursor.getColumnIndex(MediaStore.Video.VideoColumns.TITLE);
            int dateColumn = cursor.getColumnIndex(MediaStore.Video.VideoColumns.DATE_TAKEN);

            do {
                VideoInfo info = new VideoInfo();
                info.duration = cursor.getLong(durationColumn);
                info.path = cursor.getString(pathColumn);
                info.title = cursor.getString(titleColumn);
                info.dateTaken = cursor.getLong(dateColumn);

                File videoFile = new File(info.path);
                if (videoFile.exists()) {

                    if (!info.title.startsWith("game_capturing") && !info.path.contains("VideoCommunityDir")) {
                        videos.add(info);
                        playlist.add(info);
                    }
                }
            }
            while (cursor.moveToNext());
        }
        cursor.close();
    }

    /**
     * RecyclerView adds up the offsets of all its decorations, so items get this dimension-based
     * spacing plus the 8 px decoration that setupRecyclerView adds.
     */
    private void bindViews() {
        toolbar = findViewById(R.id.toolbar);
        createNowButton = findViewById(R.id.iv_create_now);
        noVideoLayout = findViewById(R.id.rl_novideo);
        recyclerView = findViewById(R.id.rvAlubmPhotos);
        int spacingInPixels = getResources().getDimensionPixelSize(R.dimen.video_item_spacing);
        recyclerView.addItemDecoration(new SpacingItemDecoration(spacingInPixels));
    }

    private void setListeners() {

        createNowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            @SuppressLint("NewApi")
            public void onClick(View view) {
                returnToMain();
            }
        });
    }

    /**
     * Opens MainActivity first only when the launching intent set IS_INTENT to true. Otherwise
     * finishing returns to whatever started this screen. onBackPressed follows the same rule.
     */
    private void returnToMain() {
        if (getIntent().getBooleanExtra("IS_INTENT", false)) {
            startActivity(new Intent(AllVideoListActivity.this, MainActivity.class));
            overridePendingTransition(R.anim.slide_in_activity, R.anim.slide_out_activity);
        }
        finish();
    }

    /**
     * The grid or the empty-state layout is chosen once here, from the size of videos at setup
     * time. The grid has two columns, and SpacingItemDecoration relies on that count.
     */
    private void setupRecyclerView() {
        if (videos.size() <= 0) {
            noVideoLayout.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            noVideoLayout.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
        adapter = new VideoAdapter(this);
        layoutManager = new GridLayoutManager(this, 2);
        recyclerView.addItemDecoration(new SpacingItemDecoration(8));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Linear scan of playlist for an exact path match that returns the first hit, or -1 when none
     * matches. The index points into playlist, which can differ from the same entry's position in
     * videos after hidden entries are removed.
     */
    public int findVideoIndex(String videoPath) {
        int index = -1;
        for (int i = 0; i < playlist.size(); i++) {
            VideoInfo info = playlist.get(i);
            if (info.getPath().equals(videoPath)) {
                index = i;
                AppLogger.logDebug("VIndex", "Index Found : " + i);
                break;
            }
        }
        return index;
    }

    public void playVideo(int index) {
        selectedIndex = index;
        openPlayer();
    }

    /**
     * index points into videos. A null packageName opens the system chooser with every target.
     * Otherwise, if that package is not installed, the user gets a toast and nothing is shared; if
     * it is installed, the chooser is limited to it.
     */
    public void shareVideo(int index, String packageName, String title) {
        File file = new File(videos.get(index).path);

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("video/*");

        shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
        // The text is the localized prefix, the app name and a store link built from this app's
        // package name.
        shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.get_free_) + getString(R.string.app_name)
                + " at here : " + "https://play.google.com/store/apps/details?id=" + getPackageName());

        shareIntent.putExtra(Intent.EXTRA_TITLE, videos.get(index).title);
        shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, getPackageName() + ".provider", file));
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        if (packageName != null) {
            if (!isAppInstalled(packageName, this)) {
                Toast.makeText(getApplicationContext(), "Please Install " + title, Toast.LENGTH_LONG).show();
                return;
            }
            shareIntent.setPackage(packageName);
        }
        startActivity(Intent.createChooser(shareIntent, "Share Video"));
    }

    public void applyFont(Context context, TextView titleTextView) {
        // The typeface is loaded from assets again on every call.
        Typeface myTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/Ubuntu-R.ttf");
        titleTextView.setTypeface(myTypeface);
    }

    public void shareToApp(String packagename, String appName) {

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("video/mp4");

        Uri photoURI = FileProvider.getUriForFile(this, getPackageName() + ".provider", new File(videoPath));

        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        shareIntent.putExtra(Intent.EXTRA_STREAM, photoURI);

        if (isAppInstalled(packagename, this)) {
            shareIntent.setPackage(packagename);
            startActivity(Intent.createChooser(shareIntent, "Share Video"));
        } else {
            Toast.makeText(this, "Please Install " + appName, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The playlist entry is removed first because the lookup reads videos.get(index), which is
     * removed right after. Only the in-memory lists change here. The list is then refiltered by
     * FilterVideosTask.
     */
    public void deleteVideo(int index) {
        // Matches on path, so only the first playlist entry with that path is removed.
        for (int j = 0; j < playlist.size(); j++) {
            if (videos.get(index).path.equals(playlist.get(j).path)) {
                playlist.remove(j);
                break;
            }
        }
        if (videos != null && videos.size() > 0) {
            videos.remove(index);
        }
        // The task does no background work. Its pre- and post-execute steps run on the main thread
        // in order: show the dialog, remove hidden entries, then notify the adapter.
        new FilterVideosTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Finds the toolbar child TextView whose text equals the toolbar title, then resizes it and
     * applies the font. It only finds one after setSupportActionBar has set a title; if nothing
     * matches, nothing changes.
     */
    public void styleToolbarTitle() {

        for (int i = 0; i < toolbar.getChildCount(); i++) {
            final View child = toolbar.getChildAt(i);

            if (child instanceof TextView) {
                final TextView textView = (TextView) child;
                if (textView.getText().equals(toolbar.getTitle())) {
                    textView.setTextSize(18);
                    applyFont(this, textView);
                    break;
                }
            }
        }
    }

    /**
     * A non-cancelable progress dialog covers the list while videos is rebuilt. The rebuild and the
     * adapter notice both run in onPostExecute, on the main thread, where the adapter reads videos.
     */
    class FilterVideosTask extends AsyncTask<Void, Integer, Void> {
        /**
         * Created in onPreExecute and dismissed in onPostExecute. The isShowing check avoids
         * dismissing a dialog that is already gone.
         */
        ProgressDialog progressDialog;

        @Override
        protected Void doInBackground(Void... voids) {
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            removeHiddenVideos();

            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            adapter.notifyDataSetChanged();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(AllVideoListActivity.this);
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setMessage("Loading Videos, please wait...");
            progressDialog.show();
        }
    }

    /**
     * The index and the is_from_preview flag go inside a nested Bundle stored under "video_info",
     * not as top-level extras, so the receiver has to read that bundle first.
     */
    public void openPlayer() {

        Intent intent = new Intent(AllVideoListActivity.this, MyCreationPlayer.class);
        Bundle bundle = new Bundle();
        bundle.putBoolean("is_from_preview", true);
        bundle.putInt("video_index", selectedIndex);
        intent.putExtra("video_info", bundle);
        startActivity(intent);
    }

    /**
     * After each removal j steps back, so the element that shifts into slot j is checked too.
     * Example: [A, B(hidden), C] removes B at j = 1, j drops to 0, and the next pass checks C at
     * 1, leaving [A, C].
     */
    public void removeHiddenVideos() {
        for (int j = 0; j < videos.size(); j++) {
            if (videos.get(j).hidden) {
                videos.remove(j);
                j--;
            }
        }

        // The copy and refill leave videos as the same list object, with the same contents in the
        // same order.
        ArrayList<VideoInfo> filteredVideos = new ArrayList<>();
        filteredVideos.addAll(videos);
        videos.clear();
        for (int i = 0; i < filteredVideos.size(); i++) {
            videos.add(filteredVideos.get(i));
        }
    }

    @Override
    public void onBackPressed() {
        try {
            // Same rule as returnToMain. Any exception here is shown to the user as a toast
            // instead of being thrown.
            if (getIntent().getBooleanExtra("IS_INTENT", false)) {
                startActivity(new Intent(AllVideoListActivity.this, MainActivity.class));
                overridePendingTransition(R.anim.slide_in_activity, R.anim.slide_out_activity);
            }
            finish();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "Error1 : " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // These run before super.onCreate, and the app-rater and gallery calls sit in a try block,
        // so a failure there does not stop the screen from opening.
        AppInitializer.initialize(this);
        MyApplication.setTransparentSystemBars(this);

        try {
            AppRater.setPackageName(this.getPackageName());
            AppRater.onAppLaunched(this);
            MyApplication.retryCount = 0;
            MyApplication.getInstance().resetGallery();

            final Intent intent;
            // On API 19 and up, a scan request for the output folder is broadcast; older versions
            // get a media-mounted broadcast instead. Broadcasts are delivered asynchronously, so
            // rows added by the scan may not yet be visible to loadVideos later in this method.
            if (Build.VERSION.SDK_INT >= 19) {
                intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                intent.setData(Uri.fromFile(StoragePaths.outputDir));
            } else {
                intent = new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + StoragePaths.outputDir));
            }
            sendBroadcast(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.all_video_list);

        try {
            CropPathProvider cropPathProvider = new CropPathProvider();
            // The temp folder is the crop base path plus "CropTempImg" and a trailing separator,
            // and it is emptied on every launch of this screen.
            String cropFolder = cropPathProvider.getBasePath() + "CropTempImg" + File.separator;

            cropPathProvider.clearFolder(new File(cropFolder));
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            adContainer = findViewById(R.id.ad_view_container);
            // At this point the container has not been laid out, so getAdSize falls back to the
            // screen width. The container height is fixed to the banner's height before the ad
            // loads, so the layout does not jump. The cast needs a LinearLayout parent; any
            // exception is caught.
            adSize = getAdSize();
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) adContainer.getLayoutParams();
            layoutParams.height = adSize.getHeightInPixels(this);
            adContainer.setLayoutParams(layoutParams);
            // Posting defers loadAd until the current work on the main thread's message queue has
            // finished.
            adContainer.post(new Runnable() {
                @Override
                public void run() {
                    loadAd();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The order matters: views are bound, the toolbar and lists are set up, then the grid
        // reads videos, and last the button gets its listener.
        bindViews();
        setupViews();
        setupRecyclerView();
        setListeners();
    }

    @Override
    @Deprecated
    protected Dialog onCreateDialog(int id, Bundle args) {
        // This is a managed dialog. The framework builds it once per id and reuses it, so the
        // share targets and the video, args' "video_path" (showDialog(id, args)), reflect the
        // state at the first showDialog.
        videoPath = args.getString("video_path");
        ShareDialog.ShareDialogBuilder builder = new ShareDialog.ShareDialogBuilder(this).asGrid().setTitle("Share");
        ShareDialog.ShareDialogBuilder dialogBuilder = buildShareDialog(builder, "Share with");
        // The dialog is kept in shareDialog as well as returned to the framework.
        shareDialog = dialogBuilder.setLimit(R.integer.bs_initial_grid_row).build();
        return shareDialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // The info item is hidden. The more item's action view is used as an animated image
        // button, and its animation starts only if the drawable is Animatable. Clicks call the
        // SDK's more-apps screen, and any exception is swallowed.
        getMenuInflater().inflate(R.menu.main_menu, menu);
        menu.findItem(R.id.info).setVisible(false);
        ImageView imageView = (ImageView) menu.findItem(R.id.more).getActionView();
        imageView.setImageResource(R.drawable.ad_more_vd);
        imageView.setPadding(0, 0, 12, 0);
        AppLogger.logError("btnDone", "" + imageView);
        Drawable drawable = imageView.getDrawable();
        if (drawable instanceof Animatable) {
            ((Animatable) drawable).start();
        }
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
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
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar up arrow goes through onBackPressed, so the IS_INTENT rule applies to it as
        // well.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Spaces items in the two-column grid. Even positions are treated as the left column and odd
     * positions as the right column.
     */
    public class SpacingItemDecoration extends RecyclerView.ItemDecoration {

        private int spacing;

        public SpacingItemDecoration(int spacing) {
            this.spacing = spacing;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view,
                                   RecyclerView parent, RecyclerView.State state) {

            int itemPosition = parent.getChildLayoutPosition(view);

            outRect.bottom = spacing;

            // With spacing 8, a left item gets 8 on its left and 4 on its right, and a right item
            // gets 4 and 8. That gives 4 + 4 = 8 between the columns, the same as each outer edge,
            // and every item also gets 8 below it.
            if (itemPosition % 2 == 0) {
                outRect.left = spacing;
                outRect.right = spacing / 2;
            } else {
                outRect.left = spacing / 2;
                outRect.right = spacing;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
