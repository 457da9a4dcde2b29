/*
 * Shows online tracks either as a preview checkbox, when the file is on the device, or as a
 * download button with a progress ring. Ticking a checkbox records selectedPosition and asks
 * OnlineMusicActivity to start or stop a preview of that path. Tapping download checks the network
 * and the shared AdUtils.songDownloads list, tests the url with a background connection in
 * DownloadMusicTask and, on success, calls startDownload. That method marks the row, adds entries
 * to the static AdUtils.audioItems and songDownloads lists and starts FileDownloadService. Until
 * setSource is called, queued tasks carry sourceId -1 and the default sourceName.
 */
package com.master.pkmaster.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import android.support.v7.widget.RecyclerView;

import com.master.pkmaster.R;
import com.master.pkmaster.activity.OnlineMusicActivity;
import com.master.pkmaster.data.ThemeDataLoader;
import com.master.pkmaster.music.DownloadOptions;
import com.master.pkmaster.music.MusicEntry;
import com.master.pkmaster.music.PlaybackState;
import com.master.pkmaster.music.TrackInfo;
import com.master.pkmaster.music.UrlStore;
import com.master.pkmaster.service.FileDownloadService;
import com.master.pkmaster.support.AdUtils;
import com.master.pkmaster.support.AppLogger;
import com.master.pkmaster.view.DonutProgress;

import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;

/**
 * Rows not available offline show download controls instead of the checkbox, with the progress
 * of a running download.
 */
public class OnlineMusicAdapter extends RecyclerView.Adapter {
    /**
     * The caller's list, held by reference; startDownload changes the downloading and
     * availableOffline flags on its entries.
     */
    ArrayList<MusicEntry> songs;
    private Context context;
    /**
     * Used here only for the online check in startDownload.
     */
    ThemeDataLoader networkChecker;
    /**
     * Records each url sent to download; startDownload adds a url only when it is not stored yet.
     */
    UrlStore urlStore;
    /**
     * Same object as context, cast once, so the constructor throws ClassCastException unless the
     * context is an OnlineMusicActivity.
     */
    OnlineMusicActivity activity;
    /**
     * Adapter position of the ticked row, or -1 when no row is ticked.
     */
    public int selectedPosition = -1;
    /**
     * Source label and id copied into each queued download; they keep these defaults until
     * setSource runs.
     */
    String sourceName = "";
    int sourceId = -1;


    public static class OnlineMusicViewHolder extends RecyclerView.ViewHolder {
        protected CheckBox checkBox;
        protected ImageView downloadIcon;
        protected LinearLayout downloadLayout;
        protected TextView nameView;
        protected DonutProgress progress;

        public OnlineMusicViewHolder(View itemView) {
            super(itemView);
            this.checkBox = itemView.findViewById(R.id.cb_music);
            this.downloadLayout = itemView.findViewById(R.id.ll_download);
            this.nameView = itemView.findViewById(R.id.tv_download_name);
            this.downloadIcon = itemView.findViewById(R.id.iv_dowload);
            this.progress = itemView.findViewById(R.id.donut_progress);
            // Progress values are read on a 0 to 100 scale, so a progress of 45 fills 45% of the
            // ring.
            this.progress.setMax(100);
        }
    }

    public OnlineMusicAdapter(ArrayList<MusicEntry> mList, Context context) {
        this.songs = mList;
        this.context = context;
        this.networkChecker = new ThemeDataLoader();
        this.urlStore = new UrlStore(context);
        activity = (OnlineMusicActivity) context;
    }

    public OnlineMusicViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_music_item, parent, false);
        return new OnlineMusicViewHolder(itemView);
    }

    /**
     * Binds one row: visibility from offline availability, checked state from selectedPosition,
     * icon or ring from the download flags, then new click listeners for this position.
     */
    public void bindRow(final OnlineMusicViewHolder holder, final int pos) {
        final MusicEntry datum = this.songs.get(pos);

        holder.checkBox.setText(datum.name);

        // A track not on the device hides its checkbox, so it cannot be previewed until
        // downloaded; the download row shows its name instead.
        if(!datum.availableOffline) {
            holder.downloadLayout.setVisibility(View.VISIBLE);
            holder.nameView.setText(datum.name);

            holder.checkBox.setVisibility(View.GONE);
        }else {
            holder.downloadLayout.setVisibility(View.GONE);
            holder.checkBox.setVisibility(View.VISIBLE);
        }

        // At -1 the checked state is left as the recycled view had it; otherwise only the row
        // equal to selectedPosition is checked.
        if(selectedPosition != -1){
            if(selectedPosition == pos){
                holder.checkBox.setChecked(true);
                AppLogger.logDebug("check","T Selected="+selectedPosition+"  Position="+pos);

            }else {
                holder.checkBox.setChecked(false);
                AppLogger.logDebug("check","F Selected="+selectedPosition+"  Position="+pos);
            }
        }



        // Only rows that are not available offline show the download icon or progress.
        if(!datum.availableOffline) {
            AppLogger.logDebug("CCC",pos+"isAvailableOffline==false");
            // While downloading, the ring replaces the icon and shows the entry's current
            // progress.
            if (datum.downloading) {
                AppLogger.logDebug("CCC",pos+"isDownloading==true");

                holder.downloadIcon.setVisibility(View.GONE);
                holder.progress.setVisibility(View.VISIBLE);
                holder.progress.setProgress(datum.progress);
            } else {
                AppLogger.logDebug("CCC",pos+"isDownloading==false");
                holder.downloadIcon.setVisibility(View.VISIBLE);
                holder.progress.setVisibility(View.GONE);
            }
        }

        // The listeners capture pos as it was at bind time; each notifyDataSetChanged rebinds the
        // rows and replaces them.
        holder.checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // isChecked already reflects the toggle this tap caused: true makes the row the
                // selection and asks for its preview, false clears the selection and passes false
                // for the same path.
                boolean on =  ((CheckBox)v).isChecked();
                if(on){
                    selectedPosition = pos;
                    activity.playPreview(songs.get(pos).getPath(),true,sourceId);
                }else {
                    selectedPosition = -1;
                    activity.playPreview(songs.get(pos).getPath(),false,sourceId);
                }

                // Rebinding all rows unticks the row ticked before, since only selectedPosition
                // stays checked.
                notifyDataSetChanged();
            }
        });


        holder.downloadIcon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // With no network the tap ends here and nothing is queued.
                if(!new ThemeDataLoader().isOnline(context,true))
                    return;

                // skip tracks that are already queued for download
                boolean found = false;
                // startDownload stores the same url as a PlaybackState label, so a track
                // already started is not started twice.
                for (int i=0;i<AdUtils.songDownloads.size(); i++) {
                    if (AdUtils.songDownloads.get(i).label.equals(datum.url)) {
                        found = true;
                        break;
                    }
                }

                // verify the connection, then start the download
                if (!found) {
                    // The url is used both for the task and for the connection check.
                    new DownloadMusicTask(datum.url, datum.name, pos).execute(datum.url);
                }
            }
        });

    }

    /**
     * Sets the source copied into each later startDownload call; downloads already queued keep the
     * values they were given.
     */
    public void setSource(String displayName, int realID){
       sourceName =  displayName;
       sourceId = realID;
    }

    /**
     * Tests the url off the main thread, then on the main thread either warns or starts the
     * download for the stored url, name and row.
     */
    class DownloadMusicTask extends AsyncTask<String, Integer, Void> {
        String url,displayName;
        int position;
        /**
         * Written during the background test and read after it in onPostExecute.
         */
        boolean failed = false;

        public DownloadMusicTask(String url, String displayName, int position) {
            this.url = url;
            this.displayName = displayName;
            this.position = position;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            AppLogger.logDebug("FFP","DownloadMusicInit called()");
        }

        /**
         * Opens, connects and closes a connection to params[0] without reading a response; any
         * exception, a timeout or a malformed url included, sets failed.
         */
        protected Void checkConnection(String... params) {


            try {
                URL url = new URL(params[0]);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.connect();
                connection.disconnect();
            } catch (SocketTimeoutException ste) {
                ste.printStackTrace();
                AppLogger.logError("FFP","ERR DownloadMusicInit:(SocketTimeoutException) = "+ste.getMessage());
                failed =true;
            } catch (Exception e) {
                failed =true;
                AppLogger.logError("ERR","ERR DownloadMusicInit (Exception) = "+e.getMessage());
                AppLogger.logError("ERR","ERR DownloadMusicInit (Exception) Cause = "+e.getCause());
            }


            return null;
        }

        /**
         * Reached through onPostExecute, so it runs on the main thread and may show the Toast and
         * touch the adapter.
         */
        protected void onCheckFinished(Void v) {

            if (this.failed) {
                Toast.makeText(context, "Slow Internet!", Toast.LENGTH_SHORT).show();
            } else {
                notifyDataSetChanged();
                startDownload(url, displayName, position);
            }

        }

        @Override
        protected Void doInBackground(String... params) {
            return checkConnection(params);
        }

        @Override
        protected void onPostExecute(Void v){
            onCheckFinished(v);
        }

    }

    /**
     * pos must index songs; that entry supplies the duration and takes the downloading flag.
     */
    public void startDownload(String url, String displayName, int pos) {

        // The network is checked again because the connection test took time after the tap.
        if(!networkChecker.isOnline(context,true))
            return;

        // A second tap may pass the row's duplicate check while the first tap's connection test
        // still runs, so the queue is checked again here, where the track is added to it.
        for (int i=0;i<AdUtils.songDownloads.size(); i++) {
            if (AdUtils.songDownloads.get(i).label.equals(url))
                return;
        }

        AppLogger.logDebug("MMM","START file_url = "+url);
        AppLogger.logDebug("MMM","START DisplayName = "+displayName);
        AppLogger.logDebug("MMM","START pos = "+pos);

        // mark the track as downloading
        songs.get(pos).downloading = true;
        // availableOffline stays false while downloading so bindRow keeps the download controls
        // and shows the ring.
        songs.get(pos).availableOffline = false;

        // queue the track for the download service
        TrackInfo trackInfo = new TrackInfo();
        // Each TrackInfo carries its own DownloadOptions with the source id and name current at
        // this call.
        trackInfo.task = new DownloadOptions(context);
        trackInfo.task.sourceId = sourceId;
        trackInfo.task.sourceName = sourceName;
        trackInfo.displayName = displayName;
        trackInfo.url = url;
        // The row index is stored as text, e.g. position 3 becomes "3".
        trackInfo.row = pos+"";
        trackInfo.duration = songs.get(pos).getDuration();
        // Queued in the static list before the service is started below.
        AdUtils.audioItems.add(trackInfo);

        AppLogger.logDebug("MMM","START SIZ = "+AdUtils.audioItems.size());

        // track the download state of this url
        PlaybackState storyItem= new PlaybackState();
        // label holds the url, the key of the duplicate checks; progress starts at 0 and position
        // takes the track's duration.
        storyItem.label = url;
        storyItem.playing =true;
        storyItem.paused =false;
        storyItem.progress = 0;
        storyItem.position = songs.get(pos).getDuration();

        // This entry is what the duplicate checks in bindRow and above match against.
        AdUtils.songDownloads.add(storyItem);

        // The check keeps the url from being stored twice.
        if(!urlStore.containsUrl(url)) {
            urlStore.addUrl(url);
        }

        // Started after both static lists hold this track; startService on a service already
        // running delivers another start request to it rather than making a second instance.
        Intent intent = new Intent(context, FileDownloadService.class);
        context.startService(intent);
    }

    @Override
    public int getItemCount() {
        return songs.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int pos) {
        // Only OnlineMusicViewHolder is created, so this cast holds.
        bindRow((OnlineMusicViewHolder) holder, pos);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }
}
