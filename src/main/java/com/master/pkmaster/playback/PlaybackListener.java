package com.master.pkmaster.playback;

/**
 * 用于回调play back 结果
 */
public interface PlaybackListener {

    void onStart(String songDownloadUri);

    /**
     * on progress.
     * @param CatIdx category index
     * @param songNameOrUri songname on local, songDownloadUri while before save to local
     * @param progress progress value
     */
    void onProgress(int CatIdx,String songNameOrUri, float progress);
    void onResult(int CatIdx,String songNameOrUri, String strError);
    void onError(String strError);
}
