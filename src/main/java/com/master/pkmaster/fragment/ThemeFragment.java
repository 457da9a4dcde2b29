/*
 * Shows one category of themes as a two-column grid and runs the load, download and launch flow
 * for it. resetState chooses the source: category 0 reads stored What's New JSON, and other
 * categories go through fetchOnlineThemes, which either starts LoadDataTask or reads the category
 * JSON stored on disk. Loaded items go into loadedThemes and are then copied into themes, the list
 * the ThemeAdapter displays. Download state comes from files on disk, a preference string of
 * bracketed asset names and the app-wide AdUtils.downloadStates list. Adapter taps arrive at
 * onThemeClicked, and progress callbacks find a theme by asset name and repaint only the cards on
 * screen, which needs the layoutManager that setupAdapter creates.
 */
package com.master.pkmaster.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;

import ch.halcyon.squareprogressbar.SquareProgressBar;

import com.master.pkmaster.MyApplication;
import com.master.pkmaster.R;
import com.master.pkmaster.activity.UnityPlayerActivity;
import com.master.pkmaster.adapter.ThemeAdapter;
import com.master.pkmaster.data.ThemeDataLoader;
import com.master.pkmaster.data.ThemeDownloader;
import com.master.pkmaster.data.ThemeUseCounter;
import com.master.pkmaster.model.DownloadInfo;
import com.master.pkmaster.model.DownloadState;
import com.master.pkmaster.model.ThemeItem;
import com.master.pkmaster.service.TheameDownloadService;
import com.master.pkmaster.support.AdUtils;
import com.master.pkmaster.support.AppLogger;
import com.master.pkmaster.support.JsonFileStore;
import com.master.pkmaster.support.PrefsHelper;
import com.master.pkmaster.support.AppInitializer;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

/**
 * One instance serves one category page, picked by categoryName and categoryIndex. It holds no
 * download work itself; downloads run through ThemeDownloader objects and TheameDownloadService,
 * and this fragment only mirrors their state.
 */
public class ThemeFragment extends LazyFragment {

    /**
     * Static, so all instances share it; the code here only writes it to the log in
     * onDownloadProgress.
     */
    public static int visiblePage = -1;
    /**
     * Static and reassigned by every onAttach, so all pages read and write the same preference
     * store, including the "pref_key_download_done" string.
     */
    public static PrefsHelper prefs;
    /**
     * Stays -1 until the two-argument constructor or a restored state sets it; 0 selects the
     * What's New path in resetState.
     */
    public int categoryIndex = -1;
    public Context context;
    public String[] problemLabels = { "Problem" };
    /**
     * The list given to ThemeAdapter. copyLoadedThemes clears and refills this same instance
     * rather than replacing it, so an adapter already holding it sees the new contents.
     */
    public ArrayList<ThemeItem> themes = new ArrayList<>();
    /**
     * Filled by the loaders (online, offline or What's New) and copied into themes. LoadDataTask
     * only fetches when this is empty.
     */
    public ArrayList<ThemeItem> loadedThemes = new ArrayList<>();
    RecyclerView recyclerView;
    ThemeAdapter adapter;
    GridLayoutManager layoutManager;
    RelativeLayout loadingLayout;
    AlertDialog dialog;
    String themeUrl;
    int themeId;
    LinearLayout retryLayout;
    ImageButton retryButton;
    TextView whoopsText;
    TextView noInternetText;
    private boolean hasPendingRequest = false;
    /**
     * Installed version parsed as a float; -1 means not read yet, so onThemeClicked reads the
     * package info once and then reuses it.
     */
    float appVersion = -1;
    private String categoryName;
    /** When false, a timed-out load shows the retry view instead of falling back to offline data. */
    private boolean allowOfflineFallback = true;
    /** Set to 0 when the list holds a single theme; card tags are then treated as index 0. */
    int onlyItemIndex = -1;
    /**
     * Shared by LoadDataTask for the online fetch and by onThemeClicked for the connectivity check
     * that comes before a download.
     */
    ThemeDataLoader repository = new ThemeDataLoader();

    public ThemeFragment() {
    }

    /**
     * Category name keys the stored JSON and the MyApplication.themeUrls map; the index selects
     * the load path and the category id slot.
     */
    public ThemeFragment(String categoryName, int categoryIndex) {
        this();
        this.categoryName = categoryName;
        this.categoryIndex = categoryIndex;
    }

    @Override
    protected void onFirstVisible() {
        resetState();
    }

    /**
     * Three cases. Category 0 always reloads What's New from disk. An empty list starts a fresh
     * load. A list that is already filled, as when the page becomes visible again, only rebuilds
     * the adapter and hides the spinner, with no reload.
     */
    public void resetState() {
        if (categoryIndex == 0) {
            loadWhatsNewThemes();
        } else if (themes != null && themes.size() == 0) {
            fetchOnlineThemes();
        } else {
            setupAdapter();
            loadingLayout.setVisibility(View.GONE);
        }
    }

    @SuppressLint("NewApi")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The view fields are bound here, and the other methods use them without null checks. That
        // means onCreateView must run before resetState, setupAdapter or any card update.
        View view = inflater.inflate(R.layout.fragment_theame_page, container, false);
        loadingLayout = view.findViewById(R.id.rl_load_sound_blank);
        recyclerView = view.findViewById(R.id.rv_recycler_view);
        retryLayout = (LinearLayout) view.findViewById(R.id.llRetry);
        retryButton = (ImageButton) view.findViewById(R.id.btnRetry);
        whoopsText = (TextView) view.findViewById(R.id.tvWhoops);
        noInternetText = (TextView) view.findViewById(R.id.tvNoInternet);
        AppInitializer.styleText(getActivity(), whoopsText);
        AppInitializer.styleText(getActivity(), noInternetText);
        recyclerView.setHasFixedSize(true);
        // On each move event the grid asks its parent not to intercept, so a drag that starts
        // inside the grid stays with it. Returning false still lets RecyclerView handle the events
        // itself.
        recyclerView.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
            }

            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                if (e.getAction() == MotionEvent.ACTION_MOVE) {
                    rv.getParent().requestDisallowInterceptTouchEvent(true);
                }
                return false;
            }

            @Override
            public void onTouchEvent(RecyclerView rv, MotionEvent e) {
            }
        });
        setupRetryButton();
        return view;
    }

    /**
     * The retry view is shown after a failed load. Tapping retry reloads this category, but only
     * when the network check passes; otherwise it stays on the retry view with a toast.
     */
    private void setupRetryButton() {
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ThemeDataLoader.isNetworkAvailable(getActivity())) {
                    // With the fallback off, a timeout on retry brings the retry view back instead
                    // of silently showing the stored offline list.
                    allowOfflineFallback = false;
                    new LoadDataTask().execute(new String[] { "" + categoryIndex });
                    loadingLayout.setVisibility(View.VISIBLE);
                    retryLayout.setVisibility(View.GONE);
                } else {
                    Toast.makeText(context, "No Internet Connection!", Toast.LENGTH_SHORT).show();
                    loadingLayout.setVisibility(View.GONE);
                    retryLayout.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * The context is cached for dialogs, toasts, connectivity checks and setupAdapter. The shared
     * prefs object is rebound to this context.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        prefs = PrefsHelper.getSlideshowPrefs(this.context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing it makes setupAdapter skip building the grid while detached. Other users of
        // context have no guard.
        this.context = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A page that the system re-creates comes back through the no-argument constructor.
        if (savedInstanceState != null) {
            categoryName = savedInstanceState.getString("categoryName");
            categoryIndex = savedInstanceState.getInt("categoryIndex");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the two values the no-argument constructor cannot supply, so that onCreate can
        // restore them.
        super.onSaveInstanceState(outState);
        outState.putString("categoryName", categoryName);
        outState.putInt("categoryIndex", categoryIndex);
    }

    /**
     * Offers the store page for this app's package. The dialog field is assigned before show(), so
     * both button listeners can dismiss it.
     */
    private void showUpdateDialog() {

        AlertDialog.Builder alertDialogBuilderUserInput = new AlertDialog.Builder(context, R.style.AppAlertDialog);

        alertDialogBuilderUserInput.setMessage("Please Update Application to use this theme.");

        alertDialogBuilderUserInput.setPositiveButton("Update", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogBox, int id) {
                try {
                    Intent viewIntent = new Intent("android.intent.action.VIEW",
                            Uri.parse("market://details?id=" + context.getPackageName()));
                    startActivity(viewIntent);
                } catch (ActivityNotFoundException exp) {
                    Intent viewIntent = new Intent("android.intent.action.VIEW",
                            Uri.parse("https://play.google.com/store/apps/details?id=" + context.getPackageName()));
                    startActivity(viewIntent);
                }
                dialog.dismiss();
            }
        });

        alertDialogBuilderUserInput.setNegativeButton("Later", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogBox, int id) {
                dialog.dismiss();
            }
        });

        dialog = alertDialogBuilderUserInput.create();
        dialog.show();
    }

    /**
     * Reads the stored JSON for categoryName and parses its "WhatsNew" list. When no JSON is
     * stored, or parsing gives null, nothing changes and the loading view stays as it was.
     */
    public void loadWhatsNewThemes() {
        AppLogger.logDebug("EEE", "setNewTheamePage() called");

        AppLogger.logDebug("EEE", "CategoryName = " + categoryName);
        String NTSaved = JsonFileStore.readThemeCatJson(categoryName);
        if (NTSaved != null) {

            if (loadedThemes == null)
                loadedThemes = new ArrayList<>();

            loadedThemes.clear();
            AppLogger.logDebug("EEE", "CategoryName = " + categoryName);
            AppLogger.logDebug("EEE", "WhatsNew Json = " + NTSaved);

            // loadedThemes was already cleared above, so a null parse leaves it empty while themes
            // keeps its previous contents.
            ArrayList<ThemeItem> NTRead = JsonFileStore.parseThemeList(NTSaved, "WhatsNew");
            if (NTRead == null) {
                AppLogger.logDebug("EEE", "NTRead==null");
            } else {
                AppLogger.logDebug("EEE", "NTRead!=null");
                loadedThemes.addAll(NTRead);
                copyLoadedThemes();
                loadingLayout.setVisibility(View.GONE);
                setupAdapter();
            }
        }
    }

    /**
     * Removes the file only if it exists; the result of delete() is ignored.
     */
    public void deleteFile(String strFile) {
        File file = new File(strFile);
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * The length is compared before the existence check, and File.length() gives 0 for a missing
     * file; any deletion still happens only when the file exists. For example, a 900-byte file
     * expected at 1000 bytes is deleted, while one of exactly 1000 bytes is kept.
     */
    public void deleteIfSizeMismatch(String filepath, long length) {
        File file = new File(filepath);
        boolean result;
        result = file.length() == length;
        if (file.exists()) {
            if (result == false) {
                file.delete();
            }
        }
    }

    /**
     * Puts the card for theme index back into the "download" look: download button shown, use
     * button hidden, progress bar cleared, and the image tag set to "0". Only cards currently on
     * screen are touched.
     */
    public void showDownloadButton(int index) {
        // Adapter positions of the on-screen rows. Child views are indexed from the first visible
        // row, so position p maps to getChildAt(p - first). For example, with rows 4 to 7 visible,
        // row 6 is child 2.
        int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
        int lastVisibleItem = layoutManager.findLastVisibleItemPosition();
        for (int visibleItemPosition = firstVisibleItem; visibleItemPosition <= lastVisibleItem; ++visibleItemPosition) {
            AppLogger.logDebug("UUU", "VV VisibleIdx = " + visibleItemPosition);
            AppLogger.logDebug("UUU", "VV FORM = " + (visibleItemPosition - firstVisibleItem));
            try {
                // Placeholder rows are skipped. The modulo keeps the lookup within the list size.
                // An empty list throws ArithmeticException here, and the empty catch lets the card
                // check go on anyway.
                if (themes.get(visibleItemPosition % themes.size()).isPlaceholder() == true) {
                    continue;
                }
            } catch (Exception e) {
            }
            View view1 = recyclerView.getChildAt(visibleItemPosition - firstVisibleItem);
            TextView txtCounter = view1 != null ? (TextView) view1.findViewById(R.id.tv_counter) : null;
            if (view1 != null && txtCounter != null) {
                AppLogger.logDebug("UUU", "VV Updatecard != null");
                // The adapter tags the counter view with an Integer array, and its first element
                // is the theme index that this card shows.
                int position = ((Integer[]) view1.findViewById(R.id.tv_counter).getTag())[0];
                AppLogger.logDebug("UUU", "VV TAG = " + position);
                AppLogger.logDebug("UUU", "VV index = " + index);

                // With a single theme, every card is treated as index 0, so the card always
                // matches.
                if (onlyItemIndex == 0)
                    position = onlyItemIndex;

                if (position == index) {
                    view1.findViewById(R.id.rl_download).setVisibility(View.VISIBLE);
                    view1.findViewById(R.id.tv_use_theme).setVisibility(View.GONE);
                    SquareProgressBar squareProgressBar = (SquareProgressBar) view1.findViewById(R.id.subi2);
                    squareProgressBar.setOpacity(false);
                    squareProgressBar.showProgress(false);
                    squareProgressBar.setProgress(0);
                    // The image tag records the card state as text: "0" here, and "1" once
                    // showUseThemeButton has run.
                    squareProgressBar.getImageView().setTag("0");
                }
            } else {
                AppLogger.logDebug("UUU", "VV Updatecard == null");
            }
        }
    }

    /**
     * Mirror of showDownloadButton for a finished download. It hides the download button, shows
     * the use button, clears the progress bar and sets the image tag to "1".
     */
    public void showUseThemeButton(int index) {
        AppLogger.logDebug("BF", "doCompleteRefresh(" + index + ") called");
        int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
        int lastVisibleItem = layoutManager.findLastVisibleItemPosition();
        for (int visibleItemPosition = firstVisibleItem; visibleItemPosition <= lastVisibleItem; ++visibleItemPosition) {
            AppLogger.logDebug("UUU", "VV VisibleIdx = " + visibleItemPosition);
            AppLogger.logDebug("UUU", "VV FORM = " + (visibleItemPosition - firstVisibleItem));
            try {
                if (themes.get(visibleItemPosition % themes.size()).isPlaceholder() == true) {
                    continue;
                }
            } catch (Exception e) {
            }
            View view1 = recyclerView.getChildAt(visibleItemPosition - firstVisibleItem);
            TextView txtCounter = view1 != null ? (TextView) view1.findViewById(R.id.tv_counter) : null;
            if (view1 != null && txtCounter != null) {
                AppLogger.logDebug("UUU", "VV Updatecard != null");
                int position = ((Integer[]) view1.findViewById(R.id.tv_counter).getTag())[0];
                AppLogger.logDebug("UUU", "VV TAG = " + position);
                AppLogger.logDebug("UUU", "VV index = " + index);

                if (onlyItemIndex == 0)
                    position = onlyItemIndex;

                if (position == index) {
                    view1.findViewById(R.id.rl_download).setVisibility(View.GONE);
                    view1.findViewById(R.id.tv_use_theme).setVisibility(View.VISIBLE);
                    SquareProgressBar squareProgressBar = (SquareProgressBar) view1.findViewById(R.id.subi2);
                    squareProgressBar.setOpacity(false);
                    squareProgressBar.showProgress(false);
                    squareProgressBar.setProgress(0);
                    squareProgressBar.getImageView().setTag("1");
                }
            } else {
                AppLogger.logDebug("UUU", "VV Updatecard == null");
            }
        }

    }

    /**
     * Shows the progress overlay with the given percentage on the card for index. The download
     * button is hidden, and the use button is left as it is.
     */
    private void updateCardProgress(int index, float prg) {
        AppLogger.logDebug("UUU", "B IF index = " + index + " progress = " + prg);
        int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
        int lastVisibleItem = layoutManager.findLastVisibleItemPosition();
        for (int visibleItemPosition = firstVisibleItem; visibleItemPosition <= lastVisibleItem; ++visibleItemPosition) {
            try {
                if (themes.get(visibleItemPosition % themes.size()).isPlaceholder() == true) {
                    continue;
                }
            } catch (Exception e) {
            }
            AppLogger.logDebug("UUU", "VV VisibleIdx = " + visibleItemPosition);
            AppLogger.logDebug("UUU", "VV FORM = " + (visibleItemPosition - firstVisibleItem));
            View view1 = recyclerView.getChildAt(visibleItemPosition - firstVisibleItem);
            TextView txtCounter = view1 != null ? (TextView) view1.findViewById(R.id.tv_counter) : null;
            if (view1 != null && txtCounter != null) {
                AppLogger.logDebug("UUU", "VV Updatecard != null");
                int position = ((Integer[]) view1.findViewById(R.id.tv_counter).getTag())[0];
                AppLogger.logDebug("UUU", "VV TAG = " + position);
                AppLogger.logDebug("UUU", "VV index = " + index);
                if (onlyItemIndex == 0)
                    position = onlyItemIndex;

                if (position == index) {
                    view1.findViewById(R.id.rl_download).setVisibility(View.GONE);
                    SquareProgressBar squareProgressBar = (SquareProgressBar) view1.findViewById(R.id.subi2);
                    // Opacity and progress display are turned on together, so the image shows as
                    // dimmed under the moving bar until a later call resets it.
                    squareProgressBar.setOpacity(true);
                    squareProgressBar.showProgress(true);
                    squareProgressBar.setProgress(prg);
                }
            } else {
                AppLogger.logDebug("UUU", "VV Updatecard == null");
            }
        }
    }

    /**
     * Same visible-card scan as updateCardProgress, but it sets the bar to 0 and stops at the
     * first card that matches.
     */
    private void resetCardProgress(int index) {
        int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
        int lastVisibleItem = layoutManager.findLastVisibleItemPosition();
        for (int visibleItemPosition = firstVisibleItem; visibleItemPosition <= lastVisibleItem; ++visibleItemPosition) {
            AppLogger.logDebug("UUU", "VV VisibleIdx = " + visibleItemPosition);
            AppLogger.logDebug("UUU", "VV FORM = " + (visibleItemPosition - firstVisibleItem));
            try {
                if (themes.get(visibleItemPosition % themes.size()).isPlaceholder() == true) {
                    continue;
                }
            } catch (Exception e) {
            }
            View view1 = recyclerView.getChildAt(visibleItemPosition - firstVisibleItem);
            TextView txtCounter = view1 != null ? (TextView) view1.findViewById(R.id.tv_counter) : null;
            if (view1 != null && txtCounter != null) {
                AppLogger.logDebug("UUU", "VV Updatecard != null");
                int position = ((Integer[]) view1.findViewById(R.id.tv_counter).getTag())[0];
                AppLogger.logDebug("UUU", "VV TAG = " + position);
                AppLogger.logDebug("UUU", "VV index = " + index);
                if (onlyItemIndex == 0)
                    position = onlyItemIndex;

                if (position == index) {
                    view1.findViewById(R.id.rl_download).setVisibility(View.GONE);
                    SquareProgressBar squareProgressBar = (SquareProgressBar) view1.findViewById(R.id.subi2);
                    squareProgressBar.setOpacity(true);
                    squareProgressBar.showProgress(true);
                    squareProgressBar.setProgress(0);
                    break;
                }
            }
        }
    }

    /**
     * Decides between an online and an offline load. An online load needs MyApplication.isDirty
     * true, no earlier entry for this category in themeUrls, and network. Every other case falls
     * through to loadOfflineThemes.
     */
    public void fetchOnlineThemes() {
        if (!MyApplication.isDirty) {
            AppLogger.logError("manageThemeData", "Offline");
        }
        else {
            if (!MyApplication.themeUrls.containsKey(categoryName)) {
                if (ThemeDataLoader.isNetworkAvailable(context)) {
                    AppLogger.logDebug("WWW", "Yes Connected Fragment");
                    // Recording the category before the task starts means later calls for the same
                    // name skip the online load and read offline data instead, even if this load
                    // fails.
                    MyApplication.themeUrls.put(categoryName, "false");
                    AppLogger.logError("manageThemeData", "Online");
                    allowOfflineFallback = true;
                    new LoadDataTask().execute(new String[] { "" + categoryIndex });
                    return;
                }
                AppLogger.logDebug("WWW", "Not Connected Fragment");
            }
        }
        // Reached when isDirty is false, when this category was already requested, or when there
        // is no network.
        loadOfflineThemes();
    }

    /**
     * Builds a fresh grid and adapter over themes. An empty list returns at once, leaving the
     * previous grid and the spinner as they were.
     */
    public void setupAdapter() {
        AppLogger.logDebug("TTT", "settingAdapter() called");
        if (themes.size() == 0)
            return;

        // A single theme sets onlyItemIndex to 0, which the card-update and file methods then rely
        // on. The field is never reset here.
        if (themes.size() == 1)
            onlyItemIndex = 0;

        // Download flags are rebuilt before the adapter is created, so the first bind already
        // shows the right buttons.
        refreshDownloadStates();
        if (context != null) {
            AppLogger.logDebug("TTT", "settingAdapter -->> mMusicDatas Loop");
            for (int i = 0; i < themes.size(); i++) {
                AppLogger.logDebug("TTT", "mMusicDatas(" + i + ")");
                AppLogger.logDebug("TTT", "AssetFileName = " + themes.get(i).getAssetFileName());
                AppLogger.logDebug("TTT", "isDownloading = " + themes.get(i).isDownloading());
                AppLogger.logDebug("TTT", "isAvailableOffline = " + themes.get(i).isAvailableOffline());
            }
            // Two columns, matching the column test in SpacingDecoration.
            layoutManager = new GridLayoutManager(context, 2);
            recyclerView.setLayoutManager(layoutManager);
            // Each call adds another SpacingDecoration(20) to the same RecyclerView.
            recyclerView.addItemDecoration(new SpacingDecoration(20));
            recyclerView.setItemAnimator(new DefaultItemAnimator());
            adapter = new ThemeAdapter(themes, this);
            adapter.setSelection(categoryName, categoryIndex);
            recyclerView.setAdapter(adapter);

        }
    }

    /**
     * Sets each non-placeholder theme's downloading and offline flags. A theme counts as offline
     * only when its sound and animation files both exist at their exact expected sizes and its
     * asset name is listed in the preference string. After that, any matching entry in
     * AdUtils.downloadStates overrides both flags.
     */
    public void refreshDownloadStates() {
        // Seeds the preference string from complete files on disk when it is still empty, so the
        // membership test below can pass for those themes.
        checkOldVersionDownloadedTheame();
        String PrefDownloadDone = prefs.getString("pref_key_download_done", "");
        boolean IsInPref;
        for (int i = 0; i < themes.size(); i++) {
            if (themes.get(i).isPlaceholder() == false) {
                File sound_file = new File(themes.get(i).getSoundFilePath());
                File anim_file = new File(themes.get(i).getAnimFilePath());
                AppLogger.logDebug("TTT", "SoundFile = " + sound_file.getAbsolutePath());
                AppLogger.logDebug("TTT", "AnimFile = " + anim_file.getAbsolutePath());
                // The brackets make the match exact. With the string "[ab][c]", asset "c" matches
                // because "[c]" is present, but asset "a" does not, because "[a]" is absent.
                IsInPref = PrefDownloadDone.contains("[" + themes.get(i).getAssetFileName() + "]");
                AppLogger.logDebug("TTT",
                        "[" + themes.get(i).getAssetFileName() + "] IsInPref == " + IsInPref);
                if (sound_file.exists() && sound_file.length() == themes.get(i).getSoundSize()
                        && IsInPref) {
                    AppLogger.logDebug("TTT", "SoundFile.exists() && IsInPref == " + IsInPref);
                    if (anim_file.exists() && anim_file.length() == themes.get(i).getBundleSize()
                            && IsInPref) {
                        AppLogger.logDebug("TTT", "AnimFile.exists() && IsInPref == " + IsInPref);
                        themes.get(i).setDownloading(false);
                        themes.get(i).setAvailableOffline(true);
                    } else {
                        AppLogger.logDebug("TTT", "AnimFile.exists() NOT");
                        themes.get(i).setDownloading(false);
                        themes.get(i).setAvailableOffline(false);
                    }
                } else {
                    AppLogger.logDebug("TTT", "SoundFile.exists() NOT");
                    themes.get(i).setDownloading(false);
                    themes.get(i).setAvailableOffline(false);
                }
                // The shared states come from downloads that are in progress or done, across all
                // pages. If several entries share a name, the last one wins because the loop does
                // not break.
                if (AdUtils.downloadStates != null && AdUtils.downloadStates.size() > 0) {
                    for (int j = 0; j < AdUtils.downloadStates.size(); j++) {
                        if (AdUtils.downloadStates.get(j).assetFileName.equals(themes.get(i).getAssetFileName())) {
                            themes.get(i).setDownloading(AdUtils.downloadStates.get(j).downloading);
                            themes.get(i).setAvailableOffline(AdUtils.downloadStates.get(j).availableOffline);
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs only while the preference string is empty. It appends "[name]" for each theme whose
     * sound and animation files are both complete. For example, complete themes x and y give
     * "[x][y]". Once anything is written, later calls skip the scan.
     */
    public void checkOldVersionDownloadedTheame() {
        AppLogger.logDebug("TTT", "checkOldVersionDownloadedTheame() called");
        String PrefDownloadDone = prefs.getString("pref_key_download_done", "");
        if (PrefDownloadDone.equals("")) {
            AppLogger.logDebug("TTT", "PrefData Is Null = >>" + PrefDownloadDone + "<<");
            for (int i = 0; i < themes.size(); i++) {
                if (themes.get(i).isPlaceholder() == false) {
                    AppLogger.logDebug("TTT", "********** LOOP START **********");
                    File sound_file = new File(themes.get(i).getSoundFilePath());
                    File anim_file = new File(themes.get(i).getAnimFilePath());
                    AppLogger.logDebug("TTT", "SoundFile = " + sound_file);
                    AppLogger.logDebug("TTT", "AnimFile  = " + anim_file);

                    if (sound_file.exists()
                            && sound_file.length() == themes.get(i).getSoundSize()) {
                        AppLogger.logDebug("TTT", "SoundFile.exists() with full length");
                        if (anim_file.exists()
                                && anim_file.length() == themes.get(i).getBundleSize()) {
                            AppLogger.logDebug("TTT", "AnimFile.exists() with full length");
                            // Each append re-reads the stored value, so entries added earlier in
                            // the loop are kept.
                            String downloadedSoFar = prefs.getString("pref_key_download_done", "");
                            prefs.putString("pref_key_download_done", downloadedSoFar + "[" + themes.get(i).getAssetFileName() + "]");
                        } else {
                            AppLogger.logDebug("TTT", "AnimFile.exists() NOT");
                        }
                    } else {
                        AppLogger.logDebug("TTT", "SoundFile.exists() NOT");
                    }
                    AppLogger.logDebug("TTT", "********** LOOP END **********");
                }
            }
        } else {
            AppLogger.logDebug("TTT", "PrefData Not Null = >>" + PrefDownloadDone + "<<");
        }
    }

    /**
     * Replaces the contents of themes with loadedThemes while keeping the same list instance. Any
     * exception is swallowed, which can leave themes partly filled.
     */
    public void copyLoadedThemes() {
        try {
            if (themes == null)
                themes = new ArrayList<>();
            themes.clear();
            for (int i = 0; i < loadedThemes.size(); i++)
                themes.add(loadedThemes.get(i));
        } catch (Exception e) {
        }
    }


    /**
     * Raw AsyncTask that loads one category online off the main thread and then chooses between
     * the grid, offline data or the retry view. It is started with the category index as a decimal
     * string.
     */
    public class LoadDataTask extends AsyncTask {
        /** Holds "#TIME_OUT#" when the online load could not be done. */
        String status = "";

        public LoadDataTask() {
        }

        @Override
        protected void onPreExecute() {
            AppLogger.logDebug("LoadDataTask", "onPreExecute()");
            loadingLayout.setVisibility(View.VISIBLE);
            // Empties the displayed list before the fetch. If the task then loads nothing, the
            // list stays empty.
            themes.clear();
        }

        /**
         * Runs on the worker thread. It fetches only when the connectivity check passes, the
         * shared StatusVideoFragment.tabData status is not a timeout, and loadedThemes is still
         * empty. Any of the first two failing sets status to "#TIME_OUT#".
         */
        protected Void loadThemeData(String... sParam) {
            AppLogger.logDebug("LoadDataTask", "doInBackground()");
            int index = Integer.parseInt(sParam[0]);
            if (repository.isOnline(getActivity(), false)) {
                AppLogger.logDebug("RPRP", "dataModelsStatusVideo index = " + index);
                // The shared category data's status is copied, so a timeout there ends this task
                // with the same status.
                status = StatusVideoFragment.tabData.status;
                if (!status.equals("#TIME_OUT#")) {
                    AppLogger.logDebug("RPRP", "mMusicDatas.size() = " + loadedThemes.size());
                    if (loadedThemes.size() == 0) {
                        try {
                            // categoryIndex 0 is handled by loadWhatsNewThemes, so category n
                            // reads its id at n - 1; categoryIndex 3 uses categoryIds.get(2). A
                            // missing or non-numeric id ends as a timeout.
                            loadedThemes
                                    .addAll(repository.loadOnlineSingleThemes(
                                            getActivity(), categoryName,
                                            Integer.parseInt(StatusVideoFragment.tabData.ids.get(index - 1)),
                                            0));
                            // Stores MyApplication.anchorIndex under "pref_key_status_theme_count"
                            // after a successful fetch.
                            prefs.putInt("pref_key_status_theme_count",
                                    MyApplication.anchorIndex);
                        } catch (Exception e) {
                            status = "#TIME_OUT#";
                        }
                        copyLoadedThemes();
                    }
                }
            } else {
                status = "#TIME_OUT#";
            }
            return null;
        }

        /**
         * Runs on the main thread after the fetch. A failure inside is caught, and only the
         * spinner is hidden.
         */
        protected void applyLoadResult(Void result) {
            try {
                // status is "#TIME_OUT#" when there was no connectivity, the shared category
                // data reported a timeout or the category's load threw.
                if (status.equals("#TIME_OUT#")) {
                    if (allowOfflineFallback) {
                        loadOfflineThemes();
                    } else {
                        retryLayout.setVisibility(View.VISIBLE);
                        loadingLayout.setVisibility(View.GONE);
                    }
                } else {
                    loadingLayout.setVisibility(View.GONE);
                    setupAdapter();
                }
            } catch (Exception e) {
                loadingLayout.setVisibility(View.GONE);
            }
        }

        /**
         * execute is called with a String[], which Java passes as the params array itself, so the
         * cast to String[] holds.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            return loadThemeData((String[]) params);
        }

        /**
         * The background step always returns null, so the cast passes null through.
         */
        @Override
        protected void onPostExecute(Object result) {
            applyLoadResult((Void) result);
        }
    }

    /**
     * Column 0 gets the full gap on its left and half on its right, and column 1 the reverse, so
     * the middle gap equals an outer margin. With spacing 20: column 0 has left 20 and right 10,
     * column 1 has left 10 and right 20, and the gap between cards is 10 + 10 = 20.
     */
    public class SpacingDecoration extends RecyclerView.ItemDecoration {
        private int spacing;

        public SpacingDecoration(int spacing) {
            this.spacing = spacing;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            int position = parent.getChildLayoutPosition(view);
            // Assumes two columns. For example, layout position 5 gives column 1, the right-hand
            // card.
            int column = position % 2;

            outRect.bottom = spacing;
            if (column == 0) {
                outRect.left = spacing;
                outRect.right = spacing / 2;
            } else {
                outRect.left = spacing / 2;
                outRect.right = spacing;
            }
        }
    }

    /**
     * Parses the stored JSON for this category under the "data" key and shows it. When nothing
     * usable is stored, the next step depends on MyApplication.isDirty.
     */
    public void loadOfflineThemes() {
        AppLogger.logDebug("WWW", "manageOfflineCatData() called");

        String catData = JsonFileStore.readThemeCatJson(categoryName);
        // Stored JSON that does not parse is handled as if none were stored.
        ArrayList<ThemeItem> cacheRead = JsonFileStore.parseThemeList(catData, "data");
        if (cacheRead != null) {
            if (loadedThemes == null)
                loadedThemes = new ArrayList<>();
            loadedThemes.clear();
            loadedThemes.addAll(cacheRead);
            copyLoadedThemes();
            loadingLayout.setVisibility(View.GONE);
            setupAdapter();
        } else {
            // The task is started with the fallback off, so a timeout shows the retry view. That
            // stops a timeout and this method from calling each other in a loop.
            if (!MyApplication.isDirty) {
                allowOfflineFallback = false;
                new LoadDataTask().execute(new String[] { "" + categoryIndex });
            } else {
                loadingLayout.setVisibility(View.GONE);
                retryLayout.setVisibility(View.VISIBLE);
            }

        }
    }

    /**
     * Resets the first non-placeholder theme whose asset name matches: flags off, sound file
     * removed only when its size is wrong, animation file always removed. It returns that theme's
     * index, or -1 when nothing matches or no adapter exists yet. In the -1 case without an
     * adapter, no theme is touched.
     */
    public int clearThemeFiles(String strDownloadedFile) {
        int position = -1;
        if (adapter != null) {
            AppLogger.logDebug("FFF", "mAdapter != null");
            AppLogger.logDebug("FFF", "mMusicDatas.size() = " + themes.size());
            for (int i = 0; i < themes.size(); i++) {
                if (!themes.get(i).isPlaceholder()) {
                    AppLogger.logDebug("FFF",
                            "mMusicDatas.get(" + i + ").AssetFileName = "
                                    + themes.get(i).getAssetFileName());
                    AppLogger.logDebug("FFF", " AnimFileName = " + strDownloadedFile);
                    if (themes.get(i).getAssetFileName().equals(strDownloadedFile)) {
                        themes.get(i).setDownloading(false);
                        themes.get(i).setAvailableOffline(false);
                        // A complete sound file is kept and only a partial one is removed. The
                        // animation file below is deleted whatever its size.
                        deleteIfSizeMismatch(themes.get(i).getSoundFilePath(),
                                themes.get(i).getSoundSize());
                        deleteFile(themes.get(i).getAnimFilePath());
                        position = i;
                        AppLogger.logDebug("FFF", "Found At idx = " + i);
                        break;
                    }

                }
            }
            // Only the single-theme list is refreshed here; with more themes, no adapter refresh
            // happens in this method.
            if (onlyItemIndex == 0)
                adapter.notifyDataSetChanged();
            return position;

        } else {
            AppLogger.logDebug("FFF", "mAdapter == null");
            return position;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Marks the first matching non-placeholder theme as offline and not downloading, and returns
     * its index, or -1. The index and result arguments do not affect the outcome.
     */
    public int markThemeAvailable(int index, String strDownloadedFile, String result) {
        int position = -1;

        if (adapter != null) {
            AppLogger.logDebug("FFF", "mAdapter != null");
            AppLogger.logDebug("FFF", "mMusicDatas.size() = " + themes.size());
            for (int i = 0; i < themes.size(); i++) {
                if (!themes.get(i).isPlaceholder()) {
                    AppLogger.logDebug("FFF",
                            "mMusicDatas.get(" + i + ").AssetFileName = "
                                    + themes.get(i).getAssetFileName());
                    AppLogger.logDebug("FFF", " AnimFileName = " + strDownloadedFile);
                    if (themes.get(i).getAssetFileName().equals(strDownloadedFile)) {
                        themes.get(i).setDownloading(false);
                        themes.get(i).setAvailableOffline(true);
                        position = i;
                        AppLogger.logDebug("FFF", "Found At idx = " + i);
                        break;
                    }
                }
            }
            if (onlyItemIndex == 0)
                adapter.notifyDataSetChanged();

            return position;
        } else {
            AppLogger.logDebug("FFF", "mAdapter == null");
            return position;
        }
    }

    /**
     * Allows a single download in flight across the app: any entry in AdUtils.downloadStates ends
     * the call with a "Please Wait." toast.
     */
    private void startDownload(ThemeItem themeItem) {
        if (AdUtils.downloadStates.size() > 0) {
            Toast.makeText(getActivity(), "Please Wait.", Toast.LENGTH_SHORT).show();
            return;
        }

        String AssetFileNameFind = themeItem.getAssetFileName();
        AppLogger.logDebug("TTT", "AssetFileNameFind = " + AssetFileNameFind);
        AppLogger.logDebug("TTT", "mPrgModelTheame Loop");
        boolean AlreadyInQue = false;
        for (int i = 0; i < AdUtils.downloadStates.size(); i++) {
            AppLogger.logDebug("TTT",
                    "mPrgModelTheame(" + i + ")"
                            + AdUtils.downloadStates.get(i).assetFileName);
            if (AdUtils.downloadStates.get(i).assetFileName.equals(AssetFileNameFind)) {
                AlreadyInQue = true;
                break;
            }
        }
        AppLogger.logDebug("TTT", "AlreadyInQue = " + AlreadyInQue);
        // Order matters here. The item's flags and the adapter change first, then the downloader
        // and its state are registered in AdUtils, and only then is the service started that works
        // through them.
        if (!AlreadyInQue) {
            themeItem.setDownloading(true);
            themeItem.setAvailableOffline(false);
            adapter.notifyDataSetChanged();
            MyApplication.themeDownloadPage = 0;
            ThemeDownloader themeDownloader = new ThemeDownloader(getActivity());
            themeDownloader.categoryIndex = categoryIndex;
            themeDownloader.setRequest(buildDownloadRequest(getActivity(), themeItem),
                    themeItem.getAssetFileName());

            AdUtils.themeItems.add(themeDownloader);
            AppLogger.logDebug("TTT", "START SIZ = " + AdUtils.themeItems.size());

            // A matching state entry at progress 0 lets refreshDownloadStates, on any page, show
            // this theme as downloading.
            DownloadState downloadState = new DownloadState();
            downloadState.assetFileName = themeItem.getAssetFileName();
            downloadState.downloading = true;
            downloadState.availableOffline = false;
            downloadState.progress = 0;
            AdUtils.downloadStates.add(downloadState);

            Intent intent = new Intent(getActivity(),
                    TheameDownloadService.class);

            getActivity().startService(intent);
        }
    }

    /**
     * Clears the selected images, builds the launch string, counts one use of the theme and hands
     * the string to MyApplication, which shows an ad and then runs it.
     */
    private void launchTheme(ThemeItem themeItem) {
        MyApplication.getInstance().clearSelectedImages((Activity) context);
        // Six fields are joined with "?" in this order: theme name, animation path, sound path,
        // number of images, height and width.
        themeUrl = themeItem.getThemeName() + "?"
                + themeItem.getAnimFilePath() + "?" + themeItem.getSoundFilePath()
                + "?" + themeItem.getNoOfImages() + "?"
                + themeItem.getHeight() + "?"
                + themeItem.getWidth();
        themeId = themeItem.getThemeId();
        ThemeUseCounter.countThemeUse(themeId, UnityPlayerActivity.instance,
                0);
        MyApplication.getInstance().showAdThenRun(themeUrl, 0);
    }

    /**
     * Called when a download begins. It marks the first matching theme as downloading and shows
     * its card's progress bar at 0.
     */
    public void onDownloadStarted(String strDownloadedFile) {
        AppLogger.logDebug("BF",
                "onProgress() called AnimFileName = " + strDownloadedFile);

        for (int i = 0; i < themes.size(); i++) {
            if (!themes.get(i).isPlaceholder()) {
                if (themes.get(i).getAssetFileName().equals(strDownloadedFile)) {
                    AppLogger.logDebug("MMM", "IDX = " + i);
                    themes.get(i).setDownloading(true);
                    themes.get(i).setAvailableOffline(false);
                    resetCardProgress(i);
                    break;
                }
            }
        }
    }

    /**
     * The category index is only logged, and the theme is found by asset name in this page's list.
     * The model keeps the progress truncated to an int, while the card gets the float; for
     * example, 42.7 is stored as 42 and drawn as 42.7.
     */
    public void onDownloadProgress(int cat_idx, String strDownloadedFile, float prg) {
        AppLogger.logDebug("BF", "onProgress() called cat_idx = " + cat_idx
                + " VisiablePage = " + visiblePage);
        AppLogger.logDebug("MMM", "updateProgress()");
        AppLogger.logDebug("MMM", "AnimFileName = " + strDownloadedFile);
        AppLogger.logDebug("MMM", "prg = " + prg);
        for (int i = 0; i < themes.size(); i++) {
            if (!themes.get(i).isPlaceholder()) {
                if (themes.get(i).getAssetFileName().equals(strDownloadedFile)) {
                    AppLogger.logDebug("MMM", "IDX = " + i);
                    themes.get(i).setProgress((int) prg);
                    updateCardProgress(i, prg);
                    break;
                }
            }
        }
    }

    /**
     * download true downloads the theme and false launches it. In both cases, an app version
     * lower than the theme's shows the update prompt instead.
     */
    public void onThemeClicked(ThemeItem themeItem, boolean download, int position) {
        boolean IsUpdateRequired = false;

        // Cleared on every tap, whichever branch runs below.
        MyApplication.isCreating = false;

        if (recyclerView != null)
            recyclerView.smoothScrollToPosition(position);

        // The version is parsed before the try block, so a non-numeric theme version throws here
        // instead of being caught.
        float ItemAppVersion = Float.parseFloat(themeItem.getAppVersion());
        try {
            if (appVersion == -1)
                appVersion = Float.parseFloat(context.getPackageManager()
                        .getPackageInfo(context.getPackageName(), 0).versionName);

            AppLogger.logDebug("VER", "TheameAppVersion = " + ItemAppVersion);
            AppLogger.logDebug("VER", "CurrentAppVersion = " + appVersion);

            // Plain float comparison. For example, a theme that needs "1.5" on an installed "1.4"
            // gives 1.5 > 1.4, and the update dialog opens. If the package info cannot be read, no
            // update is required.
            if (ItemAppVersion > appVersion) {
                IsUpdateRequired = true;
            }

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (IsUpdateRequired == false) {
            if (download) {
                // The download branch does nothing when the connectivity check fails.
                if (repository.isOnline(context, true)) {
                    // A premium flag of "1" starts a download without setting
                    // MyApplication.isLoading. Any other flag sets it first. Both branches refuse
                    // while it is already set.
                    if (themeItem.getPremiumFlag().equals("1")) {
                        if (!MyApplication.isLoading) {
                            startDownload(themeItem);
                        } else {
                            Toast.makeText(
                                    context,
                                    "Please wait until,another theme download finished!",
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        if (!MyApplication.isLoading) {
                            MyApplication.isLoading = true;
                            startDownload(themeItem);
                        } else {
                            Toast.makeText(
                                    context,
                                    "Please wait until,another theme download finished!",
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } else {
                launchTheme(themeItem);
            }
        } else {
            showUpdateDialog();
        }
    }

    /**
     * Packs the theme's sound and animation URLs, target files, names and expected sizes into one
     * DownloadInfo.
     */
    public DownloadInfo buildDownloadRequest(Context context, ThemeItem themeItem) {
        try {
            DownloadInfo r = new DownloadInfo();
            r.setContext(context);
            r.setSoundFile(new File(themeItem.getSoundFilePath()));
            r.setSoundUrl(new URL(themeItem.getSoundUrl()));
            r.setSoundFileName(themeItem.getSoundFileName());
            r.setSoundFileSize(themeItem.getSoundSize());
            r.setAnimUrl(new URL(themeItem.getBundleUrl()));
            r.setAnimFileSize(themeItem.getBundleSize());
            r.setAnimFile(new File(themeItem.getAnimFilePath()));
            r.setAssetFileName(themeItem.getAssetFileName());
            return r;
        } catch (MalformedURLException e) {
            e.printStackTrace();
            // A malformed sound or animation URL gives null, and that null is what setRequest
            // receives.
            return null;
        }

    }
}
