/*
 * Maps AsyncTask's lifecycle onto overridable hooks: beforeWork runs on the UI thread, doWork on a
 * worker thread, onWorkProgress once for each publishWorkProgress call, and afterWork with
 * doWork's return value. The AsyncTask overrides are final, so a subclass can only change
 * behaviour through the hooks.
 */
package com.master.pkmaster.data;

import android.os.AsyncTask;

/**
 * AsyncTask whose steps subclasses write as the *Work hooks. Arguments and progress values are
 * handed on as the same arrays, so a subclass may cast them back to their own array type.
 */
public abstract class BackgroundTask extends AsyncTask<Object, Object, Object> {

    @Override
    protected final void onPreExecute() {
        beforeWork();
    }

    @Override
    protected final Object doInBackground(Object... args) {
        return doWork(args);
    }

    @Override
    protected final void onProgressUpdate(Object... values) {
        onWorkProgress(values);
    }

    @Override
    protected final void onPostExecute(Object result) {
        afterWork(result);
    }

    protected void beforeWork() {
    }

    protected abstract Object doWork(Object... args);

    protected void onWorkProgress(Object... values) {
    }

    protected void afterWork(Object result) {
    }

    public final boolean cancelWork(boolean mayInterruptIfRunning) {
        // After a successful cancel, AsyncTask calls onCancelled instead of onPostExecute, so
        // afterWork does not run; this class adds no hook for onCancelled.
        return cancel(mayInterruptIfRunning);
    }

    public final boolean isWorkCancelled() {
        return isCancelled();
    }

    protected final void publishWorkProgress(String... values) {
        publishProgress((Object[]) values);
    }
}
