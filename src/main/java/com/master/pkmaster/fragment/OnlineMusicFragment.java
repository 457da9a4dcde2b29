/*
 * Shows one tab's song list in a RecyclerView and updates its rows as downloads progress and
 * finish. onCreateView fills the songs list through LoadDataTask, which for tab 0 lists the .mp3
 * files in the app's files directory; other tab indexes leave the list empty. The task then builds
 * the adapter over that list. Download callbacks find an entry by comparing its url.
 * markDownloaded changes the entry's fields, while onDownloadProgress and completeRefresh change
 * the matching on-screen row directly, without notifying the adapter.
 */
package com.master.pkmaster.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.master.pkmaster.R;
import com.master.pkmaster.adapter.OnlineMusicAdapter;
import com.master.pkmaster.activity.OnlineMusicActivity;
import com.master.pkmaster.data.ThemeDataLoader;
import com.master.pkmaster.music.MusicEntry;
import com.master.pkmaster.music.MusicLoader;
import com.master.pkmaster.music.OnlineMusicDownloader;
import com.master.pkmaster.music.UrlStore;
import com.master.pkmaster.support.AppLogger;
import com.master.pkmaster.view.DonutProgress;

import java.io.File;
import java.util.ArrayList;

/**
 * Shows one tab of the music list and its download progress.
 */
@SuppressLint("ValidFragment")
public class OnlineMusicFragment extends Fragment {

    private String category;
    public Context context;
    public OnlineMusicActivity activity;
    /**
     * Static, so one value is shared by every instance of this fragment.
     */
    public static int visiblePage = -1;
    UrlStore urlStore;
    /**
     * Tab number passed to LoadDataTask as a string; it stays -1 unless the two-argument
     * constructor sets it.
     */
    public int tabIndex = -1;
    String[] titles = {"Problem"};

    /**
     * Filled by LoadDataTask and searched by url in markDownloaded and onDownloadProgress. It
     * lives with the fragment instance across view recreation, which onCreateView relies on.
     */
    private ArrayList<MusicEntry> songs = new ArrayList<>();
    int index = 0;

    OnlineMusicDownloader helper = new OnlineMusicDownloader();
    MusicLoader storage = new MusicLoader();

    ThemeDataLoader dataLoader = new ThemeDataLoader();
    OnlineMusicAdapter adapter;
    LinearLayoutManager layoutManager;
    RecyclerView recyclerView;

    RelativeLayout loadingLayout;

    public OnlineMusicFragment() {
        this.index = 0;
    }

    /**
     * category and tabIndex exist only on this instance, not in arguments. A fragment built
     * through the no-argument constructor has tabIndex -1 and a null category.
     */
    public OnlineMusicFragment(String category, int tabIndex) {
        this();
        this.category = category;
        this.tabIndex = tabIndex;
    }

    private void updateItemProgress(int position, float progress) {
        // Converts an adapter position to a child index: with first visible item 5, position 7 is
        // child 2. Rows outside the visible range give null from getChildAt and are skipped.
        View v = recyclerView.getChildAt(position - layoutManager.findFirstVisibleItemPosition());
        AppLogger.logDebug("UUU", "B IF index = " + position + " progress = " + progress);
        if (v == null) {
            AppLogger.logDebug("UUU", "IN IF v == null");
        } else {
            AppLogger.logDebug("UUU", "IN IF v != null");
            // Swaps the download icon for the donut progress view on this row only.
            ImageView iv = v.findViewById(R.id.iv_dowload);
            iv.setVisibility(View.GONE);

            DonutProgress dp = v.findViewById(R.id.donut_progress);
            dp.setVisibility(View.VISIBLE);
            dp.setProgress(progress);
        }
    }

    /**
     * Marks the entry with the given download uri as downloaded.
     *
     * @return the entry's index, or -1 if none matches
     */
    public int markDownloaded(int CatIdx, String url, String filePath) {

        // 这个判断包含了 当前页已经初始化过且没有被回收
        if (adapter != null) {

            AppLogger.logDebug("FFF", "mAdapter != null");
            AppLogger.logDebug("FFF", "mMusicDatas.size() = " + songs.size());
            //解析idx
            for (int i = 0; i < songs.size(); i++) {

                AppLogger.logDebug("FFF", "mMusicDatas.get(" + i + ").SongDownloadUri = " + songs.get(i).url);
                AppLogger.logDebug("FFF", "\t\t\t\t\t\t\t\t\t uri = " + url);
                // The first entry whose url equals the given string wins; later duplicates
                // stay unchanged.
                if (songs.get(i).url.equals(url)) {
                    // Clears downloading, marks the entry available offline and stores the saved
                    // file path. The row itself is not redrawn here.
                    songs.get(i).downloading = false;
                    songs.get(i).availableOffline = true;
                    songs.get(i).path = filePath;
                    AppLogger.logDebug("FFF", "Found At idx = " + i);
                    return i;
                }
            }

        } else {
            AppLogger.logDebug("FFF", "mAdapter == null");
        }
        // Returns -1 both when no url matches and when the adapter has not been set up yet.
        return -1;
    }

    /**
     * Creates a new adapter and layout manager on each call. updateItemProgress and
     * completeRefresh read layoutManager, so they rely on this having run.
     */
    public void setupAdapter() {
        adapter = new OnlineMusicAdapter(songs, context);
        adapter.setSource(category, tabIndex);
        recyclerView.setAdapter(adapter);
        layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);
    }

    /**
     * onPreExecute shows the spinner and empties songs on the UI thread. doInBackground then
     * refills the list, and onPostExecute hides the spinner and attaches the adapter.
     */
    public class LoadDataTask extends AsyncTask<String, Void, Void> {


        private String sourcePath = "";
        private String label = "";

        @Override
        protected void onPreExecute() {
            AppLogger.logDebug("LoadDataTask", "onPreExecute()");
            loadingLayout.setVisibility(View.VISIBLE);
            songs.clear();

        }

        @Override
        protected Void doInBackground(String... params) {
            AppLogger.logDebug("LoadDataTask", "doInBackground()");
            // params[0] must parse as an integer, or NumberFormatException is thrown. With
            // tabIndex -1 or any value other than 0, the list stays empty.
            final int tabIndex = Integer.parseInt(params[0]);
            if (tabIndex == 0) {
                final File filesDir = MusicLoader.getFilesDirectory(activity);
                // listFiles returns null when the path is not a readable directory, and the next
                // check treats that like an empty folder.
                File filelist[] = new File(filesDir.getAbsolutePath()).listFiles();
                if (filelist != null && filelist.length > 0) {
                    for (int i = 0; i < filelist.length; i++) {
                        // Case-sensitive match, so ".MP3" files are skipped. name holds the file
                        // name and path the absolute path.
                        if (filelist[i].getName().endsWith(".mp3")) {
                            MusicEntry entry = new MusicEntry();
                            entry.name = filelist[i].getName();
                            entry.path = filelist[i].getAbsolutePath();
                            songs.add(entry);
                        }
                    }
                }
            }
            return null;
        }

        protected void onPostExecute(Void result) {
            AppLogger.logDebug("LoadDataTask", "onPostExecute()");
            loadingLayout.setVisibility(View.GONE);
            setupAdapter();

        }
    }


    /**
     * Updates only the first entry with a matching url; nothing happens if none matches or its
     * row is off screen.
     */
    public void onDownloadProgress(int CatIdx, String url, float progress) {
        AppLogger.logDebug("BF", "onProgress() called cat_idx = " + CatIdx + " VisiablePage = " + visiblePage);
        AppLogger.logDebug("MMM", "updateProgress()");
        AppLogger.logDebug("MMM", "uri = " + url);
        AppLogger.logDebug("MMM", "prg = " + progress);
        for (int i = 0; i < songs.size(); i++) {
            if (songs.get(i).url.equals(url)) {
                AppLogger.logDebug("MMM", "IDX = " + i);
                updateItemProgress(i, progress);
                break;
            }
        }
    }


    /**
     * Switches the row at position from the download controls to the selection checkbox. Like
     * updateItemProgress, it does nothing when that row is off screen.
     */
    public void completeRefresh(int position) {

        AppLogger.logDebug("BF", "doCompleteRefresh(" + position + ") called");
        View v = recyclerView.getChildAt(position - layoutManager.findFirstVisibleItemPosition());
        AppLogger.logDebug("UUU", "B IF index = " + position);
        if (v == null) {
            AppLogger.logDebug("UUU", "IN IF v == null");
        } else {
            AppLogger.logDebug("UUU", "IN IF v != null");
            LinearLayout ll = v.findViewById(R.id.ll_download);
            ll.setVisibility(View.GONE);

            CheckBox cb = v.findViewById(R.id.cb_music);
            cb.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires the host to be an OnlineMusicActivity; any other host throws ClassCastException
        // here.
        activity = (OnlineMusicActivity) getActivity();
        urlStore = new UrlStore(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_blank, container, false);
        loadingLayout = rootView.findViewById(R.id.rl_load_sound_blank);
        recyclerView = rootView.findViewById(R.id.rv_recycler_view);
        recyclerView.setHasFixedSize(true);
        // load the list only when it has not been filled yet
        if (songs != null && songs.size() == 0) {
            // An empty list, including a tab whose scan found nothing, starts a new scan each time
            // the view is created.
            new LoadDataTask().execute(new String[]{"" + tabIndex});
        } else {
            // Songs already loaded for this instance, for example after the view was destroyed and
            // rebuilt, are reused without another scan.
            setupAdapter();
            loadingLayout.setVisibility(View.GONE);
        }
        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment keeps no context reference while detached.
        this.context = null;
    }

}
