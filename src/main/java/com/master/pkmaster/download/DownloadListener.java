package com.master.pkmaster.download;

/**
 * Callback for download events.
 */
public interface DownloadListener {
    void onStart(String songDownloadUri);

    /**
     * on download progress.
     * @param CatIdx category index
     * @param songNameOrUri songname on local, songDownloadUri while before save to local
     * @param progress download progress
     */
    void onProgress(int CatIdx,String songNameOrUri, float progress);
    /**
     * The third argument is passed through unchanged; markDownloaded stores it as the matched
     * entry's title.
     */
    void onResult(int CatIdx,String songNameOrUri, String strError);
    void onError(String strError);
}
