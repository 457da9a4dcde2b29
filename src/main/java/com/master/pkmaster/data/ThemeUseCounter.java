/*
 * Posts a theme-use count in the background. Connectivity is checked twice through a fresh
 * ThemeDataLoader: once on the UI thread, which informs the user, and once on the worker thread
 * without a message. The theme id and tab are then sent to the theme or story tab URL.
 */
package com.master.pkmaster.data;

import android.content.Context;
import android.os.AsyncTask;

import com.master.pkmaster.support.ApiUrls;

/**
 * Counts one use of a theme on the server. Fire-and-forget: the result is never reported back.
 */
public class ThemeUseCounter {

    static Context appContext;
    static String lastUrl = "";
    static ThemeDataLoader loader;

    /**
     * Each call replaces the shared static context and loader, and a queued task reads them when
     * it runs.
     */
    public static void countThemeUse(int themeId, Context con, int tabId) {
        appContext = con;
        loader = new ThemeDataLoader();
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                // The check is repeated in the background because the state may change after
                // onPreExecute. A false result means no post and no message.
                if (loader.isOnline(appContext, false)) {
                    // Only tab 0 goes to the theme tab URL; any other tab id goes to the story
                    // URL.
                    if (tabId == 0) {
                        loader.postThemeUse(themeId, ApiUrls.themeTabUrl, tabId);
                    } else {
                        loader.postThemeUse(themeId, ApiUrls.storyTabUrl, tabId);
                    }
                }
                return null;
            }

            @Override
            protected void onPreExecute() {
                // Cancelling here stops doInBackground from running; the toast tells the user they
                // are offline.
                if (!loader.isOnline(appContext, true)) {
                    cancel(true);
                }
            }

            @Override
            protected void onPostExecute(Void aVoid) {
            }
        };
        // The thread pool lets this run in parallel with other AsyncTasks instead of waiting
        // behind them.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
