/*
 * Implements DownloadListener by relaying each callback, with the same arguments, to a
 * DelegateListener set through setTarget, and ignores callbacks while none is set. The nested
 * DelegateListener mirrors the listener's four methods, so a class can receive these events
 * without implementing DownloadListener itself.
 */
package com.master.pkmaster.download;

/**
 * Forwards download callbacks to a delegate, if one is set.
 */
public class DownloadListenerProxy implements DownloadListener {
    DelegateListener target;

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
     * Passing null detaches the delegate, so later callbacks are silently dropped.
     */
    public void setTarget(DelegateListener target) {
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

    public interface DelegateListener {
        void onProgress(int CatIdx,String songNameOrUri, float progress);
        void onResult(int CatIdx,String songNameOrUri, String strError);
        void onStart(String song_name);
        void onError(String song_name);
    }
}
