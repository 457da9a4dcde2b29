/*
 * Implements PlaybackListener by forwarding each callback, with the same arguments, to a
 * PlaybackDelegate set through setTarget, and ignores callbacks while none is set.
 * PlaybackDelegate repeats the listener's four methods, so a class can receive playback events
 * without implementing PlaybackListener itself.
 */
package com.master.pkmaster.playback;

/**
 * Forwards playback callbacks to a delegate, if one is set.
 */
public class PlaybackListenerProxy implements PlaybackListener {
    PlaybackDelegate target;

    @Override
    public void onProgress(int CatIdx,String songNameOrUri, float progress) {
        if (target != null)
            target.onProgress(CatIdx,songNameOrUri, progress);
    }

    @Override
    public void onResult(int CatIdx,String songNameOrUri, String strError) {
        if (target != null) target.onResult(CatIdx,songNameOrUri, strError);
    }

    /**
     * Passing null detaches the delegate, and later callbacks are dropped.
     */
    public void setTarget(PlaybackDelegate target) {
        this.target = target;
    }

    @Override
    public void onStart(String song_name) {
        if (target != null)
            target.onStart(song_name);
    }

    @Override
    public void onError(String song_name) {
        if (target != null)
            target.onError(song_name);
    }

    public interface PlaybackDelegate {
        void onProgress(int CatIdx,String songNameOrUri, float progress);
        void onResult(int CatIdx,String songNameOrUri, String strError);
        void onStart(String song_name);
        void onError(String song_name);
    }
}
