/*
 * Relays playback events unchanged to one PlaybackListener. Every method checks the target first,
 * so events fired while it is unset are discarded rather than queued.
 */
package com.master.pkmaster.playback;

/**
 * Forwards playback events to a listener, if one is set.
 */
public class PlaybackDispatcher {
    /**
     * Holds one target at a time; each setTarget call replaces it.
     */
    PlaybackListener target;

    public void onProgress(int CatIdx, String songNameOrUri, float progress) {
        if (target != null)
            target.onProgress(CatIdx,songNameOrUri, progress);
    }

    public void onResult(int CatIdx,String songNameOrUri, String strError) {
        if (target != null) target.onResult(CatIdx,songNameOrUri, strError);
    }

    /**
     * Replaces any earlier target; passing null turns every later call into a no-op.
     */
    public void setTarget(PlaybackListener target) {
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
