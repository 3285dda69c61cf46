package com.mivorio.dev341420.app748147;

import android.os.AsyncTask;

import java.io.File;

/** Deletes one file off the main thread and reports the result on the main thread. */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {

    public interface Callback {
        void onFinished(boolean deleted);
    }

    private final Callback callback;

    public FileDeleter(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        if (callback != null) {
            callback.onFinished(deleted);
        }
    }
}
