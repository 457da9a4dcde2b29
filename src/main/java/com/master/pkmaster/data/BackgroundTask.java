package com.master.pkmaster.data;

import android.os.AsyncTask;

/**
 * AsyncTask whose steps subclasses write as the *2 hooks. Arguments and progress values are
 * handed on as the same arrays, so a subclass may cast them back to their own array type.
 */
public abstract class BackgroundTask extends AsyncTask<Object, Object, Object> {

    @Override
    protected final void onPreExecute() {
        onPreExecute2();
    }

    @Override
    protected final Object doInBackground(Object... args) {
        return doInBackground2(args);
    }

    @Override
    protected final void onProgressUpdate(Object... values) {
        onProgressUpdate2(values);
    }

    @Override
    protected final void onPostExecute(Object result) {
        onPostExecute2(result);
    }

    protected void onPreExecute2() {
    }

    protected abstract Object doInBackground2(Object... args);

    protected void onProgressUpdate2(Object... values) {
    }

    protected void onPostExecute2(Object result) {
    }

    public final boolean cancel2(boolean mayInterruptIfRunning) {
        return cancel(mayInterruptIfRunning);
    }

    public final boolean isCancelled2() {
        return isCancelled();
    }

    protected final void publishProgress2(String... values) {
        publishProgress((Object[]) values);
    }
}
