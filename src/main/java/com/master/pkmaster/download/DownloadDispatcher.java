/*
 * Relays playback events unchanged to one PlaybackListener. Each method checks the target first,
 * so events sent before setTarget, or after it is set to null, are dropped rather than queued.
 */
package com.master.pkmaster.download;

/**
 * Forwards download events to a listener, if one is set.
 */
public class DownloadDispatcher {
    DownloadListener target;

    public void onProgress(int CatIdx, String songNameOrUri, float progress) {
        if (target != null)
            target.onProgress(CatIdx,songNameOrUri, progress);
    }

    public void onResult(int CatIdx,String songNameOrUri, String strError) {
        if (target != null) target.onResult(CatIdx,songNameOrUri, strError);
    }

    public void setTarget(DownloadListener target) {
        this.target = target;
    }

    public void onStart(String song_name) {
        if (target != null)
            target.onStart(song_name);
    }

    public void onError(String song_name) {
        if (target != null)
            target.onError(song_name);
    }

}
