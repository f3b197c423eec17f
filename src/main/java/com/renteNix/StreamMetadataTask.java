/*
 * Fetches the status page of a SHOUTCAST stream in the background and hands the parsed result to
 * one of two listener styles once the task is done. doInBackground returns either an AudioResult
 * or one of the Integer codes, so its return type is Object. onPostExecute turns any code into the
 * empty result. The link field is written in the background step and read in onPostExecute, so one
 * task serves one stream.
 */
package com.renteNix;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the SHOUTCAST status of a live stream: an HTTP GET of the stream server's /7.html.
 * A failure reports the stream's link with a code: BAD_HTML (-1) for a page that holds no status
 * line, NETWORK_ERROR (-2), HTTP_ERROR (-3) for an answer other than 200; then the empty result.
 */
public class StreamMetadataTask extends MetadataTask<String> {
  static final int BAD_HTML = -1;
  static final int NETWORK_ERROR = -2;
  static final int HTTP_ERROR = -3;

  /** Receives the status, or the link of a stream whose status could not be had and its code. */
  interface ResultListener {
    void onResult(AudioResult result);

    void onError(String link, int code);
  }

  /** Receives the status, the empty result when there is none. */
  interface Listener {
    void onMetadataLoaded(AudioResult result);
  }

  private ResultListener resultListener;
  private Listener listener;
  private String link;

  public StreamMetadataTask(ResultListener resultListener) {
    this.resultListener = resultListener;
  }

  public StreamMetadataTask(Listener listener) {
    this.listener = listener;
  }

  @Override
  protected Object doInBackground(String... streams) {
    // Only the first argument is used; it is kept so that onPostExecute can name the stream in
    // onError.
    link = streams[0];
    HttpURLConnection connection = null;
    try {
      connection = (HttpURLConnection) new URL(new URL(link), "/7.html").openConnection();
      // SHOUTCAST servers answer the status page only to a browser-like client
      connection.setRequestProperty("User-Agent", "Mozilla/5.0");
      if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
        return HTTP_ERROR;
      }
      // A null from parse means the page had no status line, which maps to BAD_HTML rather than to
      // a result.
      AudioResult result = AudioResult.parse(Playlist.PlaylistLoader.readAll(connection.getInputStream()));
      return (result != null) ? result : BAD_HTML;
    } catch (IOException e) {
      return NETWORK_ERROR;
    } finally {
      // Disconnecting in finally covers every return, including the HTTP_ERROR and NETWORK_ERROR
      // paths.
      if (connection != null) {
        connection.disconnect();
      }
    }
  }

  @Override
  protected void onPostExecute(Object result) {
    // An Integer code becomes the empty result, so listeners never receive null.
    AudioResult status = (result instanceof AudioResult) ? (AudioResult) result : AudioResult.empty();
    if (resultListener != null) {
      // On a failure the ResultListener hears onError with the code first, then still gets
      // onResult with the empty result; a Listener is used only when no ResultListener was given.
      if (status == AudioResult.empty()) {
        resultListener.onError(link, (Integer) result);
      }
      resultListener.onResult(status);
    } else if (listener != null) {
      listener.onMetadataLoaded(status);
    }
  }
}
