package com.brivinex.albakaraalkochi;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and tells the callback, on the main thread, whether every
 * file is gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface DeleteCallback {
        void onDeleteResult(boolean ok);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean ok = true;
        for (String path : paths) {
            final File file = new File(path);
            ok &= (file.delete() || !file.exists());
        }
        return ok;
    }

    @Override
    protected void onPostExecute(Boolean ok) {
        callback.onDeleteResult(ok);
    }
}
