/*
 * AsyncTask that deletes the given paths on a background thread and hands one combined result to
 * the callback on the main thread.
 */
package com.renteNix;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports whether all of them are gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

  interface FileDeleteCallback {
    void onResult(boolean success);
  }

  private final FileDeleteCallback callback;

  public FileDeleteTask(FileDeleteCallback callback) {
    this.callback = callback;
  }

  @Override
  protected Boolean doInBackground(String... paths) {
    boolean success = true;
    for (String path : paths) {
      File file = new File(path);
      // A missing file counts as deleted, and &= lets every path be tried after a failure:
      // deleting a, a missing b and an undeletable c gives false.
      success &= !file.exists() || file.delete();
    }
    return success;
  }

  @Override
  protected void onPostExecute(Boolean success) {
    // With a null callback the result is dropped.
    if (callback != null) {
      callback.onResult(success);
    }
  }
}
