/*
 * Shows downloadable community videos in a two-column grid and tracks their download, play and
 * share state. The list comes from ThemeDataLoader on a worker thread when online, or from cached
 * JSON via JsonFileStore when offline, and setupAdapter builds the grid once the list is filled. A
 * download adds a DownloadTask to AdUtils.videoDownloadTasks and a DownloadQueueEntry to
 * AdUtils.tabData, then starts VideoDownloadService. Progress, completion and timeout then come
 * back through the public methods, which find the VideoItem by file name, change its flags and
 * redraw its card only while it is on screen. The views must be bound in onCreateView before
 * setUserVisibleHint can trigger the first load.
 */
package com.master.pkmaster.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import android.support.v4.content.FileProvider;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.LinearSnapHelper;

import ch.halcyon.squareprogressbar.SquareProgressBar;

import com.master.pkmaster.MyApplication;
import com.master.pkmaster.R;
import com.master.pkmaster.adapter.CommunityVideoAdapter;
import com.master.pkmaster.activity.MainActivity;
import com.master.pkmaster.activity.MyCreationPlayer;
import com.master.pkmaster.data.DownloadTask;
import com.master.pkmaster.data.ThemeDataLoader;
import com.master.pkmaster.model.DownloadQueueEntry;
import com.master.pkmaster.model.LocalVideoItem;
import com.master.pkmaster.model.Song;
import com.master.pkmaster.model.VideoItem;
import com.master.pkmaster.service.VideoDownloadService;
import com.master.pkmaster.support.AdUtils;
import com.master.pkmaster.support.AppInitializer;
import com.master.pkmaster.support.AppLogger;
import com.master.pkmaster.support.JsonFileStore;
import com.master.pkmaster.support.PrefsHelper;
import com.master.pkmaster.support.StoragePaths;
import com.brinetia.CallAndroid;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

/**
 * Besides the static download queues in AdUtils, this class shares MyApplication.isLoading,
 * MyApplication.videoCommunityFragment and CallAndroid.selectedPosition with the rest of the app.
 */
public class VideoCommunityFragment extends Fragment  {
    RecyclerView recyclerView;
    /**
     * Used both for connectivity checks (isOnline) and for fetching the video list in
     * LoadVideosTask.
     */
    ThemeDataLoader videoRepository;
    CommunityVideoAdapter adapter;
    /**
     * Every position and index in this class points into this list. initData and
     * LoadVideosTask.onPreExecute replace it with a new list, while onPostExecute and
     * loadOfflineCategory refill it in place.
     */
    public ArrayList<VideoItem> videoList;
    RelativeLayout loadingLayout;
    View rootView;
    MainActivity mainActivity;
    GridLayoutManager layoutManager;
    /**
     * Guards setUserVisibleHint so the network load runs only once for each created view; initData
     * resets it to false.
     */
    private boolean hasLoaded;
    LinearLayout retryLayout;
    ImageButton retryButton;
    TextView whoopsText, noInternetText, noVideoText;
    PrefsHelper prefsHelper;

    /**
     * The position argument plays no part, because updateProgress finds the item by matching
     * fileName.
     */
    public void reportProgress(int position, String fileName, float progress) {
        updateProgress(position, fileName, progress);
    }

    /**
     * markItemDownloaded returns -1 when no adapter exists yet or no item has that file name, and
     * in either case no card is redrawn.
     */
    public void finishDownload(int position, String fileName, String encodedValue) {
        int pos = markItemDownloaded(position, fileName, encodedValue);
        if (pos != -1) {
            refreshCompletedItem(pos);
        }
    }
    /**
     * Takes a download only when the shared queue AdUtils.tabData is empty; otherwise it shows a
     * toast and returns. It marks the item as downloading, wraps it as a Song request inside a
     * DownloadTask, and records a matching queue entry with progress 0. Only after both shared
     * lists hold the new work does it start VideoDownloadService.
     */
    private void startDownload(final VideoItem item) {
        if (AdUtils.tabData.size() > 0) {
            Toast.makeText(mainActivity, "Please Wait.", Toast.LENGTH_SHORT).show();
            return;
        }

        final String videoFileName = item.getFileName();
        AppLogger.logDebug("TTT", "VideoFileNameFind = " + videoFileName);

        boolean isVideoInQueue = false;

        AppLogger.logDebug("TTT", "mPrgModelVideo Loop");

        for (int i = 0; i < AdUtils.tabData.size(); i++) {
            AppLogger.logDebug("TTT", "mPrgModelVideo(" + i + ")" + AdUtils.tabData.get(i).fileName);

            if (AdUtils.tabData.get(i).fileName.equals(videoFileName)) {
                isVideoInQueue = true;
                break;
            }
        }

        AppLogger.logDebug("TTT", "AlreadyInQue = " + isVideoInQueue);

        if (!isVideoInQueue) {
            // These flags are set before the adapter refresh so the card is redrawn in the
            // downloading state straight away.
            item.setDownloading(true);
            item.setAvailable(false);
            adapter.notifyDataSetChanged();

            DownloadTask downloadTaskVideo = new DownloadTask(mainActivity);
            downloadTaskVideo.tabIndex = -1;
            downloadTaskVideo.setSong(createDownloadRequest(mainActivity, item), item.getFileName());

            AdUtils.videoDownloadTasks.add(downloadTaskVideo);

            AppLogger.logDebug("TTT", "START SIZ = " + AdUtils.themeItems.size());

            // The queue entry mirrors the item's flags so that refreshItemStates can restore the
            // downloading state after the list is reloaded.
            DownloadQueueEntry entry = new DownloadQueueEntry();
            entry.fileName = item.getFileName();
            entry.downloading = true;
            entry.available = false;
            entry.progress = 0;

            AdUtils.tabData.add(entry);

            // The service is started last, once the task and the queue entry are already in the
            // shared lists.
            Intent intent = new Intent(mainActivity, VideoDownloadService.class);
            getActivity().startService(intent);
        }
    }
    /**
     * Reports whether the package is installed by asking PackageManager for its info;
     * NameNotFoundException means it is absent.
     */
    private boolean isPackageInstalled(String packagename,
                                       Context context) {
        PackageManager pm = context.getPackageManager();
        try {
            pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
    /**
     * Applies the same spacing on all four sides of each card, so two neighbouring cards end up
     * separated by twice the value. For example, with 8px the gap between cards is 16px, while the
     * outer edge of the grid gets 8px.
     */
    public class SpacingDecoration extends RecyclerView.ItemDecoration {

        private int spacing;

        public SpacingDecoration(int spacing) {
            this.spacing = spacing;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            outRect.left = spacing;
            outRect.right = spacing;
            outRect.bottom = spacing;
            outRect.top = spacing;
        }

    }
    /**
     * Puts a visible card back into the downloading look with an empty progress bar. Cards that
     * are off screen are skipped, so only their VideoItem flags carry the state.
     */
    private void resetCardProgress(int i) {
        GridLayoutManager gridManager = (GridLayoutManager) recyclerView.getLayoutManager();

        if (gridManager != null) {
            int first = gridManager.findFirstVisibleItemPosition();
            int last = gridManager.findLastVisibleItemPosition();

            // Visible positions map to child indexes counted from the first visible item. For
            // example, first = 4 and i = 6 gives getChildAt(2).
            if (i >= first && i <= last) {
                View v = recyclerView.getChildAt(i - first);

                if (v != null) {
                    View downloadLayout = v.findViewById(R.id.rl_download_vc);
                    downloadLayout.setVisibility(View.GONE);

                    SquareProgressBar squareProgressBar = v.findViewById(R.id.subi2_vc);
                    squareProgressBar.setOpacity(true);
                    squareProgressBar.showProgress(true);
                    squareProgressBar.setProgress(0);
                }
            }
        }
    }
    /**
     * Needs rootView to be inflated already. A new SpacingDecoration is added each time this runs,
     * which happens once per onCreateView.
     */
    private void bindViews() {
        recyclerView = rootView.findViewById(R.id.rvAlubmPhotosVc);
        loadingLayout = rootView.findViewById(R.id.rl_load_video_vc);
        retryLayout = rootView.findViewById(R.id.llRetry);
        retryButton = rootView.findViewById(R.id.btnRetry);

        whoopsText = rootView.findViewById(R.id.tvWhoops);
        noInternetText = rootView.findViewById(R.id.tvNoInternet);
        noVideoText = rootView.findViewById(R.id.tvNoVideoAvailable);
        int spacingInPixels = getResources().getDimensionPixelSize(R.dimen.video_item_spacing);

        recyclerView.addItemDecoration(new SpacingDecoration(spacingInPixels));
    }
    /**
     * Must run after bindViews, because the font is applied to the text views that bindViews
     * looked up.
     */
    private void initData() {
        prefsHelper = PrefsHelper.getSlideshowPrefs(getActivity());
        videoList = new ArrayList<>();
        // The list starts empty with each new view, so it loads again when the page is shown.
        hasLoaded = false;
        videoRepository = new ThemeDataLoader();
        AppInitializer.applyFont(getActivity(), whoopsText);
        AppInitializer.applyFont(getActivity(), noInternetText);
        AppInitializer.applyFont(getActivity(), noVideoText);
    }
    private void setupRetryListener() {
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The loading spinner is shown only when a network is present; without one the
                // retry panel stays visible.
                if (ThemeDataLoader.isNetworkAvailable(getActivity())) {
                    loadVideos();
                    loadingLayout.setVisibility(View.VISIBLE);
                    retryLayout.setVisibility(View.GONE);
                } else {
                    loadingLayout.setVisibility(View.GONE);
                    retryLayout.setVisibility(View.VISIBLE);
                }
            }
        });
    }
    /**
     * Hides the card's download button and puts the given progress value into its square progress
     * bar. It uses the same visible-range and child-index mapping as resetCardProgress.
     */
    private void updateCardProgress(int i, float progress) {
        //get first & last visible items' position in the recycler view becaz we'll update just visible items
        AppLogger.logDebug("UUU", "B IF index = " + i + " progress = " + progress);

        GridLayoutManager gridManager = (GridLayoutManager) recyclerView.getLayoutManager();

        if (gridManager != null) {
            int first = gridManager.findFirstVisibleItemPosition();
            int last = gridManager.findLastVisibleItemPosition();

            if (i >= first && i <= last) {
                View v = recyclerView.getChildAt(i - first);

                if (v != null) {
                    AppLogger.logDebug("UUU", "VV Updatecard != null");
                    AppLogger.logDebug("UUU", "VV index = " + i);

                    View downloadLayout = v.findViewById(R.id.rl_download_vc);
                    downloadLayout.setVisibility(View.GONE);

                    SquareProgressBar squareProgressBar = v.findViewById(R.id.subi2_vc);
                    squareProgressBar.setOpacity(true);
                    squareProgressBar.showProgress(true);
                    squareProgressBar.setProgress(progress);
                } else {
                    AppLogger.logDebug("UUU", "VV Updatecard == null");
                }
            }
        }
    }
    /**
     * Queries MediaStore for videos whose path contains path (SQL LIKE %path%), newest by date
     * taken first, and keeps only the rows whose file still exists. It returns the position of the
     * first kept entry whose file name equals videotoPlay, or -1. The index therefore refers to
     * this sorted, filtered listing, which is what playVideo passes on as video_index.
     */
    public int findVideoIndex(String path, String videotoPlay) {
        ArrayList<LocalVideoItem> arrFolderVideo = new ArrayList<>();
        arrFolderVideo.clear();

        String[] thumbColumns = {
                MediaStore.Video.Thumbnails.DATA,
                MediaStore.Video.Thumbnails._ID,
                MediaStore.Video.Media.BUCKET_DISPLAY_NAME,
                MediaStore.Video.Media.DURATION,
                MediaStore.Video.Media.TITLE,
                MediaStore.Video.Media.DATE_TAKEN,
                MediaStore.Video.Media.DISPLAY_NAME};
        String orderBy = MediaStore.Video.Media.DATE_TAKEN;
        Uri thumbImages = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;

        Cursor thumbnails = getActivity().getContentResolver()
                .query(thumbImages, thumbColumns,
                        MediaStore.Video.VideoColumns.DATA + " like ?",
                        new String[]{"%" + path + "%"}, orderBy + " DESC");
        AppLogger.logDebug("VideoPlayer", "AA Cursor Size Player : " + thumbnails.getCount());
        try {
            // If the cursor is empty, reading the first row throws an exception. The catch absorbs
            // it, the list stays empty and the method returns -1.
            thumbnails.moveToFirst();

            do {
                String videoPath = thumbnails
                        .getString(thumbnails
                                .getColumnIndex(MediaStore.Video.Thumbnails.DATA));
                long id = thumbnails
                        .getLong(thumbnails
                                .getColumnIndex(MediaStore.Video.Thumbnails._ID));
                String displayName = thumbnails.getString(thumbnails
                        .getColumnIndex(MediaStore.Video.Media.DISPLAY_NAME));

                File file = new File(videoPath);

                // Rows whose files are gone from disk are dropped, so the index counts only files
                // that really exist.
                if (file.exists()) {
                    arrFolderVideo.add(new LocalVideoItem(videoPath, id,
                            displayName));
                }
            } while (thumbnails.moveToNext());
        } catch (Exception e) {
            e.printStackTrace();
        }
        thumbnails.close();

        int idx = -1;

        for (int i = 0; i < arrFolderVideo.size(); i++) {
            AppLogger.logDebug("VIndex", "###########");
            AppLogger.logDebug("VIndex", "i : " + i);
            AppLogger.logDebug("VIndex", "FileToPlay : " + videotoPlay);
            AppLogger.logDebug("VIndex", "arrFolderVideo: " + arrFolderVideo.get(i).getFileName());

            if (arrFolderVideo.get(i).getFileName().equals(videotoPlay)) {
                idx = i;
                AppLogger.logDebug("VIndex", "Index Found : " + idx);
                break;
            }
        }

        return idx;
    }
    /**
     * Copies the item's target file path, URL, name and size into a Song. It returns null when the
     * item's URL cannot be parsed.
     */
    public Song createDownloadRequest(Context context, VideoItem item) {
        Song model = null;

        try {
            model = new Song();
            model.setContext(context);
            model.setFile(new File(item.getFilePath()));
            model.setUrl(new URL(item.getUrl()));
            model.setName(item.getFileName());
            model.setSize(item.getSize());
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return null;
        }
        return model;
    }

    /**
     * Both branches start LoadVideosTask when online. When offline, both hide the spinner and show
     * the retry panel, but only the pref_issoundenable branch also tries the cached JSON through
     * loadOfflineCategory.
     */
    public void loadVideos() {
        LoadVideosTask task = null;
        if (MyApplication.pref_issoundenable) {

            if (!videoRepository.isOnline(getActivity(), false)) {
                loadingLayout.setVisibility(View.GONE);
                retryLayout.setVisibility(View.VISIBLE);
                AppLogger.logDebug("WWWWW", "Not Connected Fragment");
                loadOfflineCategory();
            } else {
                AppLogger.logDebug("WWWWW", "Yes Connected Fragment");
                task = new LoadVideosTask();
                // THREAD_POOL_EXECUTOR lets this task run alongside other AsyncTasks rather than
                // queueing behind them on the default serial executor.
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        } else {
            AppLogger.logDebug("WWWWW", "Not isFirstLaunchVideoCommunity");
            if (!videoRepository.isOnline(getActivity(), false)) {
                loadingLayout.setVisibility(View.GONE);
                retryLayout.setVisibility(View.VISIBLE);
            } else {
                retryLayout.setVisibility(View.GONE);
                task = new LoadVideosTask();
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }
    /**
     * Finds where the item's file sits in the MediaStore listing of the app's videos folder. It
     * then opens MyCreationPlayer with that index inside the "video_info" bundle, sets the
     * community flag directly on the intent, and finishes the host activity.
     */
    public void playVideo(int position) {

        StoragePaths paths = new StoragePaths();
        String appFolderPath = new File(paths.getVideosDir()).getAbsolutePath();

        String videoPathforIndex = videoList.get(position).getFilePath();

        int videoIndex = findVideoIndex(appFolderPath, videoPathforIndex);
        AppLogger.logDebug("VideoPlayer", "IDX : " + videoIndex);
        Intent in = new Intent(mainActivity, MyCreationPlayer.class);
        Bundle extras = new Bundle();
        extras.putBoolean("is_from_preview", false);
        in.putExtra("is_from_video_community", true);
        extras.putInt("video_index", videoIndex);
        in.putExtra("video_info", extras);
        getActivity().startActivity(in);
        getActivity().finish();
    }
    /**
     * onPreExecute replaces videoList and onPostExecute fills it, both on the UI thread, from the
     * data doInBackground loads on a worker thread. The adapter is created only after the list is
     * filled.
     */
    public class LoadVideosTask extends AsyncTask<Void, Void, Void> {

        /**
         * Stays false if the worker thread finds no connection, so onPostExecute then shows the
         * no-video message instead of the grid.
         */
        boolean hasVideos = false;
        ArrayList<VideoItem> data;

        @Override
        protected void onPreExecute() {
            AppLogger.logDebug("LoadDataTask", "onPreExecute()");
            recyclerView.setVisibility(View.VISIBLE);
            videoList = new ArrayList<>();
            videoList.clear();
        }

        @Override
        protected Void doInBackground(Void... params) {
            AppLogger.logDebug("LoadDataTask", "doInBackground()");
            // Connectivity is checked again on the worker thread, because it may have changed
            // since loadVideos checked it.
            if (videoRepository.isOnline(mainActivity, false)) {
                // load data from server
                data = videoRepository.loadVideoList();

                if (data != null && data.size() > 0) {
                    hasVideos = true;
                } else {
                    hasVideos = false;
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            AppLogger.logDebug("LoadDataTask", "onPostExecute()");
            // hasVideos is true only when data is non-null and non-empty, so addAll never receives
            // null.
            if (hasVideos) {
                videoList.clear();
                videoList.addAll(data);
                setupAdapter();
            } else {
                AppLogger.logDebug("VISIBLENOIN", "ooooooooo");
                // Being offline in the background and getting an empty or null result from the
                // server both end here.
                loadingLayout.setVisibility(View.GONE);
                noVideoText.setVisibility(View.VISIBLE);
            }
        }
    }
    /**
     * Saves pos in CallAndroid.selectedPosition, which setupAdapter reads later to restore the
     * scroll position. A download goes ahead only when online and no other download has set
     * MyApplication.isLoading; any other action plays the video at pos.
     */
    public void onItemAction(VideoItem item, boolean isDownload, int pos) {
        CallAndroid.selectedPosition = pos;

        if (recyclerView != null) {
            recyclerView.smoothScrollToPosition(CallAndroid.selectedPosition);
        }

        if (isDownload) {
            boolean isInternet = videoRepository.isOnline(mainActivity, true);

            if (isInternet) {
                if (!MyApplication.isLoading) {
                    // The flag is set before startDownload, even though startDownload can still
                    // return early when the queue is not empty.
                    MyApplication.isLoading = true;
                    startDownload(item);
                } else {
                    Toast.makeText(mainActivity, "Please wait until,another theme download finished!", Toast.LENGTH_LONG).show();
                }
            }
        } else {
            AppLogger.logDebug("CLICKPOS", "pos : " + pos);
            playVideo(pos);
        }
    }
    /**
     * Marks the first item with a matching file name as downloading but not yet available, and
     * resets its visible card to 0 progress.
     */
    public void markItemReady(String fileName) {
        AppLogger.logDebug("BF", "onProgress() called AnimFileName = " + fileName);

        for (int i = 0; i < videoList.size(); i++) {

            if (videoList.get(i).getFileName().equals(fileName)) {
                AppLogger.logDebug("MMM", "IDX = " + i);

                videoList.get(i).setDownloading(true);
                videoList.get(i).setAvailable(false);

                resetCardProgress(i);

                break;
            }
        }
    }
    /**
     * Removes the file only when it exists and its length differs from the expected size. For
     * example, a file of 900 bytes against a size of 1000 is deleted, while a length of exactly
     * 1000 is kept.
     */
    public void deleteIncompleteFile(String fileUrl, long size) {
        File videoFile = new File(fileUrl);

        boolean isLenOk = videoFile.length() == size ? true : false;

        if (videoFile.exists() && !isLenOk) {
            videoFile.delete();
        }
    }
    /**
     * Searches only once an adapter exists, meaning after setupAdapter has run, and changes only
     * the first item with a matching name. It returns that item's index, or -1.
     */
    public int markItemDownloaded(int position, String fileName, String encodedValue) {
        int found = -1;

        if (adapter != null) {
            AppLogger.logDebug("FFF", "mAdapter != null");
            AppLogger.logDebug("FFF", "mMusicDatas.size() = " + videoList.size());

            for (int i = 0; i < videoList.size(); i++) {
                AppLogger.logDebug("FFF", " AnimFileName = " + fileName);

                if (videoList.get(i).getFileName().equals(fileName)) {
                    videoList.get(i).setDownloading(false);
                    videoList.get(i).setAvailable(true);

                    found = i;
                    AppLogger.logDebug("FFF", "Found At idx = " + found);
                    break;
                }
            }
        } else {
            AppLogger.logDebug("FFF", "mAdapter == null");
        }
        return found;
    }
    /**
     * Switches a visible card to the finished state: it hides the download button, shows the use
     * and share buttons, and hides the progress bar. It tags the image "1", while resetItemView
     * tags it "0".
     */
    public void refreshCompletedItem(int i) {
        AppLogger.logDebug("BF", "doCompleteRefresh(" + i + ") called");

        //get first & last visible items' position in the recycler view becaz we'll update just visible items
        GridLayoutManager gridManager = (GridLayoutManager) recyclerView.getLayoutManager();

        int first = gridManager.findFirstVisibleItemPosition();
        int last = gridManager.findLastVisibleItemPosition();

        if (i >= first && i <= last) {
            View v = recyclerView.getChildAt(i - first);

            if (v != null) {
                View downloadLayout = v.findViewById(R.id.rl_download_vc);
                downloadLayout.setVisibility(View.GONE);

                View imgUseTheme = (v.findViewById(R.id.iv_use_theme_vc));
                imgUseTheme.setVisibility(View.VISIBLE);

                View imgShare = (v.findViewById(R.id.ivBtnShareVc));
                imgShare.setVisibility(View.VISIBLE);

                SquareProgressBar squareProgressBar = v.findViewById(R.id.subi2_vc);
                squareProgressBar.setOpacity(false);
                squareProgressBar.showProgress(false);
                squareProgressBar.setProgress(0);
                squareProgressBar.getImageView().setTag("1");
            }
        }
    }
    /**
     * The item stores the progress cut down to an int, while the card receives the exact float.
     * For example, 42.7 is stored as 42 and drawn as 42.7.
     */
    public void updateProgress(int i, String fileName, float progress) {
        AppLogger.logDebug("MMM", "updateProgress()");
        AppLogger.logDebug("MMM", "AnimFileName = " + fileName);
        AppLogger.logDebug("MMM", "prg = " + progress);
        AppLogger.logDebug("MMM", "size() = " + videoList.size());

        for (int j = 0; j < videoList.size(); j++) {

            AppLogger.logDebug("MMM", "LOOP:NM = " + videoList.get(j).getFileName());
            AppLogger.logDebug("MMM", "VideoSDCardFileName:NM = " + fileName);

            if (videoList.get(j).getFileName().equals(fileName)) {
                AppLogger.logDebug("MMM", "IDX = " + j);

                videoList.get(j).setProgress((int) progress);
                updateCardProgress(j, progress);
                break;
            }
        }
    }
    /**
     * Cancels every queued download: each queue entry's item is reset and its partial file
     * removed, then its visible card is restored. The fileUrl argument plays no part. The shared
     * lists and AdUtils.itemCount are cleared only after the loop, because the loop reads tabData.
     */
    public void handleTimeout(String fileUrl) {
        AppLogger.logDebug("AASS", "onTimeOut() called");

        for (int i = 0; i < AdUtils.tabData.size(); i++) {
            int pos = cancelDownload(AdUtils.tabData.get(i).fileName);
            if (pos != -1) {
                resetItemView(pos);
            }
        }
        AdUtils.tabData.clear();
        AdUtils.videoDownloadTasks.clear();
        AdUtils.itemCount = 0;
    }
    /**
     * Marks the first item with a matching name as neither downloading nor available, and deletes
     * its file if the length does not match the expected size. It returns -1 when there is no
     * adapter or no match.
     */
    public int cancelDownload(String fileName) {
        int found = -1;

        if (adapter != null) {
            AppLogger.logDebug("FFF", "mAdapter != null");
            AppLogger.logDebug("FFF", "mMusicDatas.size() = " + videoList.size());

            for (int i = 0; i < videoList.size(); i++) {
                AppLogger.logDebug("FFF", " AnimFileName = " + fileName);

                if (videoList.get(i).getFileName().equals(fileName)) {
                    videoList.get(i).setDownloading(false);
                    videoList.get(i).setAvailable(false);

                    deleteIncompleteFile(videoList.get(i).getFilePath(), videoList.get(i).getSize());

                    found = i;
                    AppLogger.logDebug("FFF", "Found At idx = " + found);
                    break;
                }
            }
        } else {
            AppLogger.logDebug("FFF", "mAdapter == null");
        }
        return found;
    }
    /**
     * Rebuilds each item's flags in three steps. First the file name is reset from the last part
     * of its path. Next, availability is set from disk: the file must exist and its length must
     * equal the expected size. Finally, any queue entry with the same name overrides both flags.
     * For example, a.mp4 with 400 of 1000 bytes is unavailable unless a queue entry still marks it
     * as downloading.
     */
    public void refreshItemStates() {
        for (int i = 0; i < videoList.size(); i++) {
            File file = new File(videoList.get(i).getFilePath());

            AppLogger.logDebug("TTTA", "VideoFile = " + videoList.get(i).getFilePath());
            AppLogger.logDebug("TTTA", "VideoFile.exists() = " + file.exists());
            AppLogger.logDebug("TTTA", "VideoFile.length() = " + file.length() + " size : " + videoList.get(i).getSize());
            AppLogger.logDebug("TTTA", "*** VideoFile.name() = " + file.getName());

            // The file name must be rewritten before the queue comparison below, because that
            // comparison matches on it.
            videoList.get(i).setFileName(file.getName());

            boolean fileLenOk = file.length() == videoList.get(i).getSize();

            if (file.exists() && fileLenOk) {
                videoList.get(i).setDownloading(false);
                videoList.get(i).setAvailable(true);
            } else {
                AppLogger.logDebug("TTTA", "VideoFile.exists() NOT");
                videoList.get(i).setDownloading(false);
                videoList.get(i).setAvailable(false);
            }

            if (AdUtils.tabData != null && (AdUtils.tabData.size() > 0)) {

                // If several queue entries share a name, the last one in the queue decides the
                // flags.
                for (int j = 0; j < AdUtils.tabData.size(); j++) {
                    if ((AdUtils.tabData.get(j).fileName).equals(videoList.get(i).getFileName())) {
                        videoList.get(i).setDownloading(AdUtils.tabData.get(j).downloading);
                        videoList.get(i).setAvailable(AdUtils.tabData.get(j).available);
                    }
                }
            }
        }
    }
    /**
     * Puts a visible card back into the not-downloaded look: the download button is shown, the use
     * and share buttons are hidden, and the progress bar is emptied and hidden.
     */
    public void resetItemView(int i) {
        //get first & last visible items' position in the recycler view becaz we'll update just visible items
        GridLayoutManager gridManager = (GridLayoutManager) recyclerView.getLayoutManager();

        int first = gridManager.findFirstVisibleItemPosition();
        int last = gridManager.findLastVisibleItemPosition();

        if (i >= first && i <= last) {
            View v = recyclerView.getChildAt(i - first);

            if (v != null) {
                View downloadLayout = v.findViewById(R.id.rl_download_vc);
                downloadLayout.setVisibility(View.VISIBLE);

                View imgUseTheme = (v.findViewById(R.id.iv_use_theme_vc));
                imgUseTheme.setVisibility(View.GONE);

                View imgShare = (v.findViewById(R.id.ivBtnShareVc));
                imgShare.setVisibility(View.GONE);

                SquareProgressBar squareProgressBar = v.findViewById(R.id.subi2_vc);
                squareProgressBar.setOpacity(false);
                squareProgressBar.showProgress(false);
                squareProgressBar.setProgress(0);
                squareProgressBar.getImageView().setTag("0");
            }
        }
    }
    /**
     * The FileProvider authority used is the app's package name + ".provider", and the URI is
     * shared with read permission granted.
     */
    public void shareVideo(int position, String packagename, String appName) {
        File videoFile = new File(videoList.get(position).getFilePath());
        Intent share = new Intent(Intent.ACTION_SEND);

        share.setType("video/*");
        share.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
        share.putExtra(Intent.EXTRA_TEXT, getString(R.string.get_free_) + getString(R.string.app_name) + " at here : https://play.google.com/store/apps/details?id=" + getActivity().getPackageName());
        share.putExtra(Intent.EXTRA_TITLE, videoList.get(position).getFileName());
        share.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(mainActivity, getActivity().getPackageName() + ".provider", videoFile));
        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // With a null package name the chooser offers every app that can take the share. Otherwise
        // the share is limited to that package, or, if the package is not installed, a toast is
        // shown and nothing is sent.
        if (packagename != null) {
            boolean installed = isPackageInstalled(packagename, mainActivity);

            if (installed) {
                share.setPackage(packagename);
            } else {
                Toast.makeText(mainActivity, "Please Install " + appName, Toast.LENGTH_LONG).show();
                return;
            }
        }
        startActivity(Intent.createChooser(share, "Share Video"));
    }
    /**
     * Fills the list from the cached JSON under the "data" key and builds the grid when that gives
     * at least one item; an empty result shows the retry panel. When no JSON is stored, only the
     * spinner is hidden, and the retry panel keeps whatever state the caller gave it.
     */
    public void loadOfflineCategory() {
        AppLogger.logDebug("WWW", "manageOfflineCatData() called");
        String strJson = JsonFileStore.readVideoJson();
        boolean isSuccess = strJson != null ? true : false;

        if (isSuccess) {
            if (videoList == null) {
                videoList = new ArrayList<>();
            }
            videoList.clear();

            videoList.addAll(JsonFileStore.parseVideoList(strJson, "data"));

            if (videoList.size() > 0) {
                retryLayout.setVisibility(View.GONE);
                setupAdapter();
            } else {
                retryLayout.setVisibility(View.VISIBLE);
            }

        } else {
            loadingLayout.setVisibility(View.GONE);

        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_videocommunity, container, false);

        mainActivity = (MainActivity) getActivity();
        MyApplication.videoCommunityFragment = this;

        bindViews();
        initData();
        setupRetryListener();

        return rootView;
    }
    /**
     * Videos load once per view, the first time the page is visible after that view exists. If
     * the hint arrives before onCreateView, nothing loads here.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if(getView() != null && !hasLoaded && isVisibleToUser) {
            loadVideos();
            hasLoaded = true;
        }
    }
    /**
     * Brings the item flags into line with the disk and the download queue before the adapter is
     * built. Each call creates a new adapter, snap helper and two-column grid manager.
     */
    public void setupAdapter() {
        AppLogger.logDebug("TTT", "settingAdapter() called");
        refreshItemStates();
        if (mainActivity != null) {
            AppLogger.logDebug("TTT", "settingAdapter -->> mVideoCommunityData Loop");
            if (videoList.size() > 0) {
                retryLayout.setVisibility(View.GONE);

                recyclerView.setVisibility(View.VISIBLE);
                adapter = new CommunityVideoAdapter(VideoCommunityFragment.this);

                recyclerView.setAdapter(adapter);
                LinearSnapHelper snapHelper = new LinearSnapHelper();
                snapHelper.attachToRecyclerView(recyclerView);

                layoutManager = new GridLayoutManager(getActivity(), 2);
                recyclerView.setLayoutManager(layoutManager);

                int pos = CallAndroid.selectedPosition == 0 ? Integer.MAX_VALUE / 2 : CallAndroid.selectedPosition;
                recyclerView.scrollToPosition(pos);
            } else {
                retryLayout.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
            }
        }
        // The spinner is hidden on every path, including when mainActivity is null or the list is
        // empty.
        loadingLayout.setVisibility(View.GONE);
    }
}
