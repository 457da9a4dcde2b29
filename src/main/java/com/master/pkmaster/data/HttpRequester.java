/*
 * Sends form-encoded POST or plain GET requests with OkHttp and reduces each answer to one string.
 * Every public method builds a request and ends in call. call takes its client from a new
 * ThemeDataLoader each time, reads the whole body and closes the response on every path.
 */
package com.master.pkmaster.data;

import com.master.pkmaster.support.AppLogger;

import java.net.SocketTimeoutException;

import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Server calls of ThemeDataLoader. Each returns the response body, "#TIME_OUT#" when the server
 * is too slow, or null when there is no answer (no connection or an error status).
 */
public class HttpRequester {

    /** Posts a category id and a tab (0 status themes, 1 story themes). */
    public String postTabByType(String url, int catId, int tabId) {
        return post(url, new FormBody.Builder()
                .add("cat_id", String.valueOf(catId))
                .add("tab_id", String.valueOf(tabId))
                .build());
    }

    public String postTab(String url, int catId) {
        return post(url, new FormBody.Builder().add("cat_id", String.valueOf(catId)).build());
    }

    /** Posts a theme id and its type; used for the "theme used" counter. */
    public String postIdByType(String url, int id, int type) {
        return post(url, new FormBody.Builder()
                .add("id", String.valueOf(id))
                .add("type", String.valueOf(type))
                .build());
    }

    /**
     * Sends the same form as postTab, so the id goes out under the field name cat_id.
     */
    public String postParam(String url, int id) {
        return postTab(url, id);
    }

    public String fetchThemeList(String url, String timestamp, String key) {
        return post(url, new FormBody.Builder()
                .add("timestamp", timestamp)
                .add("key", key)
                .build());
    }

    /**
     * A Request.Builder with no method set sends GET.
     */
    public String fetchPage(String url) {
        return call(new Request.Builder().url(url).build());
    }

    private String post(String url, RequestBody body) {
        return call(new Request.Builder().url(url).post(body).build());
    }

    private String call(Request request) {
        try {
            // execute blocks the calling thread, so these methods must run off the main thread,
            // where Android rejects network calls.
            Response response = new ThemeDataLoader().buildHttpClient().newCall(request).execute();
            try {
                if (!response.isSuccessful()) {
                    AppLogger.logError("HTTP", request.url() + " answered " + response.code());
                    return null;
                }
                // The body is read fully into memory. The finally below still closes the response
                // after the string is returned.
                return response.body().string();
            } finally {
                response.close();
            }
        } catch (SocketTimeoutException e) {
            // This catch comes before the general one, so a timeout returns its own marker instead
            // of null.
            AppLogger.logError("HTTP", request.url() + " timed out");
            return "#TIME_OUT#";
        } catch (Exception e) {
            AppLogger.logError("HTTP", request.url() + " failed: " + e.getMessage());
            return null;
        }
    }
}
