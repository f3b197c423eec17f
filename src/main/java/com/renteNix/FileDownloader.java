/*
 * IntentService that downloads one file per request on its worker thread, writing to a .part file
 * and renaming it on success. Cancellation works through two shared sets. onStartCommand, on the
 * main thread, records queued uris and marks a cancel for a queued one. The worker checks the
 * cancel set before starting and between chunks. Every outcome is a local broadcast carrying the
 * original request's extras.
 */
package com.renteNix;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Downloads FROM_URI to TO_PATH with an HTTP GET (Accept: ACCEPT_HEADER), one request at a time,
 * refusing the UNACCEPTABLE_MIME_TYPES. It broadcasts DOWNLOADING, PROGRESS (PROGRESS_BYTES,
 * TOTAL_BYTES), then DOWNLOADED, CANCELLED or ERROR (ERROR_MESSAGE), each with the request's
 * extras. The CANCEL action (FROM_URI) stops a queued or running download of that uri.
 */
public class FileDownloader extends IntentService {
  private static final String ACTION_CANCEL = "com.renteNix.FileDownloader.action.CANCEL";
  private static final String BROADCAST = "com.renteNix.FileDownloader.broadcast.";

  /**
   * Uris whose download request has not finished yet; synchronized because the main thread and the
   * worker thread both touch it.
   */
  private final Set<String> queued = Collections.synchronizedSet(new HashSet<String>());
  /**
   * Uris to cancel; only a uri that is in queued can enter it.
   */
  private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

  public FileDownloader() {
    super("FileDownloader");
  }

  /** Runs on the main thread, so a cancel reaches a download that is running. */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    String uri = (intent != null) ? intent.getStringExtra("com.renteNix.extra.FROM_URI") : null;
    if (uri != null) {
      if (ACTION_CANCEL.equals(intent.getAction())) {
        // A cancel for a uri that is not queued is dropped, so it cannot cancel a later request
        // for the same uri.
        if (queued.contains(uri)) {
          cancelled.add(uri);
        }
      } else {
        queued.add(uri);
      }
    }
    // The cancel intent itself is queued as well, and onHandleIntent skips it.
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent request) {
    String uri = request.getStringExtra("com.renteNix.extra.FROM_URI");
    if (ACTION_CANCEL.equals(request.getAction()) || uri == null) {
      return;
    }
    try {
      // A cancel that arrived before the worker reached this request skips the download entirely.
      if (cancelled.contains(uri)) {
        broadcast(request, "CANCELLED");
      } else {
        download(request, uri);
      }
    } finally {
      // Both marks are cleared whatever happens, so a new request for the uri starts clean.
      queued.remove(uri);
      cancelled.remove(uri);
    }
  }

  private void download(Intent request, String uri) {
    File to = new File(request.getStringExtra("com.renteNix.extra.TO_PATH"));
    // An existing target counts as done without any network access, unless OVERWRITE is true.
    if (to.exists() && !request.getBooleanExtra("com.renteNix.extra.OVERWRITE", false)) {
      broadcast(request, "DOWNLOADED");
      return;
    }
    broadcast(request, "DOWNLOADING");
    // Data goes to TO_PATH plus ".part", so a partly written file never sits at the target path.
    File part = new File(to.getPath() + ".part");
    HttpURLConnection connection = null;
    try {
      connection = (HttpURLConnection) new URL(uri).openConnection();
      String accept = request.getStringExtra("com.renteNix.extra.ACCEPT_HEADER");
      if (accept != null) {
        connection.setRequestProperty("Accept", accept);
      }
      // Only status 200 is accepted; any other status becomes an ERROR carrying the code in its
      // message.
      if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
        throw new IOException("HTTP " + connection.getResponseCode() + " " + uri);
      }
      String type = connection.getContentType();
      ArrayList<String> unacceptable = request.getStringArrayListExtra("com.renteNix.extra.UNACCEPTABLE_MIME_TYPES");
      if (type != null && unacceptable != null) {
        for (String refused : unacceptable) {
          // The match is on the prefix and ignores case, so a refused "text/" rejects "text/html;
          // charset=utf-8".
          if (type.toLowerCase().startsWith(refused.toLowerCase())) {
            throw new IOException("Unacceptable content type " + type + " for " + uri);
          }
        }
      }
      // This is -1 when the server sends no length, and it is passed on unchanged as TOTAL_BYTES.
      long total = connection.getContentLength();
      to.getParentFile().mkdirs();
      InputStream in = connection.getInputStream();
      OutputStream out = new FileOutputStream(part);
      long done = 0;
      try {
        byte[] buffer = new byte[16 * 1024];
        int n;
        while ((n = in.read(buffer)) > 0) {
          // Cancellation is checked once per chunk read, so it takes effect within one 16 KB
          // buffer, and the partial file is removed.
          if (cancelled.contains(uri)) {
            out.close();
            part.delete();
            broadcast(request, "CANCELLED");
            return;
          }
          out.write(buffer, 0, n);
          done += n;
          // A PROGRESS broadcast goes out after every chunk with the running byte count.
          broadcast(new Intent(request).putExtra("com.renteNix.extra.PROGRESS_BYTES", done)
              .putExtra("com.renteNix.extra.TOTAL_BYTES", total), "PROGRESS");
        }
      } finally {
        out.close();
        in.close();
      }
      // The rename makes the finished file appear at the target in one step; a failed rename is
      // reported like any other I/O error.
      if (!part.renameTo(to)) {
        throw new IOException("Unable to write " + to);
      }
      broadcast(request, "DOWNLOADED");
    } catch (IOException e) {
      // Any I/O failure removes the partial file and reports the exception's message.
      part.delete();
      broadcast(new Intent(request).putExtra("com.renteNix.extra.ERROR_MESSAGE", e.getMessage()), "ERROR");
    } finally {
      if (connection != null) {
        // The connection is released on every path, cancellation included.
        connection.disconnect();
      }
    }
  }

  private void broadcast(Intent request, String what) {
    Intent broadcast = new Intent(BROADCAST + what);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtras(request);
    LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
  }
}
