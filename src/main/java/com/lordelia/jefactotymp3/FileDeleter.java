/*
 * Deletes the given paths on a background thread, then reports one flag to the optional callback
 * on the main thread; the flag is false if any single delete failed.
 */
package com.lordelia.jefactotymp3;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports on it whether every one was deleted.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {

        void onResult(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleter(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            // A missing file also returns false here; the loop still tries every remaining path.
            if (!new File(path).delete()) {
                success = false;
            }
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (this.callback != null) {
            this.callback.onResult(success);
        }
    }
}
