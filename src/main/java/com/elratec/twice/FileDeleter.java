/*
 * Deletes each given path on a background thread and passes one combined result to an optional
 * callback on the main thread.
 */
package com.elratec.twice;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files in the background and reports on the main thread whether
 * all of them are gone.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onDeleteResult(boolean deleted);
    }

    private final DeleteCallback callback;

    public FileDeleter(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean deleted = true;
        for (String path : paths) {
            File file = new File(path);
            // A path that is already absent counts as deleted, and &= still tries every file after
            // a failure; e.g. one file removed and one missing gives true, and so do no paths at
            // all.
            deleted &= file.delete() || !file.exists();
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        if (callback != null)
            callback.onDeleteResult(deleted);
    }
}
