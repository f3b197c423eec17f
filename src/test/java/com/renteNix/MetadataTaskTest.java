/*
 * Checks the two background metadata tasks against local HTTP endpoints under Robolectric.
 * StreamMetadataTask turns a stream's status into an AudioResult or reports an error, and
 * FileMetadataTask reads tags through MediaMetadataRetriever. The listener or callback appends
 * every answer, result or error, to the shared results list. await pumps the main looper until
 * enough answers are in, so each test starts a task, waits, then asserts on the answers in arrival
 * order; one MediaServer serves all tests of the class.
 */
package com.renteNix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;
import android.os.Looper;

import com.renteNix.stubs.MediaServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/** The metadata tasks behind the track info dialog. */
@RunWith(RobolectricTestRunner.class)
public class MetadataTaskTest {
  private static MediaServer server;
  /**
   * JUnit builds a new instance for every test method, so each test starts with an empty list.
   */
  private final List<Object> results = new ArrayList<Object>();

  @BeforeClass
  public static void startServer() throws Exception {
    server = MediaServer.start();
  }

  @AfterClass
  public static void stopServer() {
    server.stop();
  }

  private final StreamMetadataTask.ResultListener listener = new StreamMetadataTask.ResultListener() {
    @Override
    public void onResult(AudioResult result) {
      results.add(result);
    }

    @Override
    public void onError(String html, int code) {
      // Errors are kept as the html text, a space and the code, so a test compares them as one
      // string; for link L and code -1 that is "L -1".
      results.add(html + " " + code);
    }
  };

  /** Lets the main looper run until the task has answered, five seconds at most. */
  private void await(int count) throws InterruptedException {
    // Polls every 20 ms and leaves as soon as count answers are in; on timeout it just returns, so
    // a missing answer shows up as a failed assertion or index error, not a hang.
    long end = System.currentTimeMillis() + 5000;
    while (results.size() < count && System.currentTimeMillis() < end) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(20);
    }
  }

  @Test
  public void aStreamsStatusLineIsParsedIntoEveryField() throws Exception {
    // Holds a connection open for the whole task run, since the assertions expect one current
    // listener; the finally closes it even if the task fails.
    InputStream listening = new URL("http://localhost:8765/live").openStream();
    try {
      new StreamMetadataTask(listener).execute("http://localhost:8765/live");
      await(1);
    } finally {
      listening.close();
    }
    AudioResult result = (AudioResult) results.get(0);
    assertEquals(1, result.currentListeners);
    assertEquals(1, result.online);
    assertEquals(1, result.peakListeners);
    assertEquals(32, result.maxListeners);
    assertEquals(1, result.uniqueListeners);
    assertEquals(64, result.bitrate);
    assertEquals("Live tone 440 Hz", result.getDescription());
  }

  @Test
  public void badHtmlReportsItsErrorCodeAndTheLinkThenTheEmptyResult() throws Exception {
    // Port 0 picks a free loopback port; every path answers 200 with an HTML page instead of
    // stream data.
    HttpServer busy = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    busy.createContext("/", exchange -> {
      byte[] page = "<html><body>Server busy</body></html>".getBytes("UTF-8");
      exchange.sendResponseHeaders(200, page.length);
      exchange.getResponseBody().write(page);
      exchange.close();
    });
    busy.start();
    String link = "http://localhost:" + busy.getAddress().getPort() + "/stream";
    try {
      new StreamMetadataTask(listener).execute(link);
      // Two answers are awaited because the error comes first and AudioResult.empty() still
      // follows it.
      await(2);
    } finally {
      busy.stop(0);
    }
    assertEquals(link + " -1", results.get(0));
    assertEquals(AudioResult.empty(), results.get(1));
  }

  @Test
  public void aFilesTagsComeBack() throws Exception {
    String url = "http://localhost:8765/tone_b.wav";
    // The shadow keys metadata by the exact source string, so the task must get the same url; no
    // title is added, hence the null below.
    ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Tones");
    ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Sines");
    ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_YEAR, "2018");
    new FileMetadataTask(new TrackInfoCallback() {
      @Override
      public void onTrackInfo(TrackInfo trackInfo) {
        results.add(trackInfo);
      }
    }).execute(url);
    await(1);
    TrackInfo tags = (TrackInfo) results.get(0);
    assertNotNull(tags);
    assertEquals("The Tones", tags.artist);
    assertEquals("Sines", tags.album);
    assertEquals("2018", tags.year);
    assertNull(tags.title);
  }

  @Test
  public void aCancelledTaskReportsNoResult() throws Exception {
    StreamMetadataTask task = new StreamMetadataTask(listener);
    task.execute("http://localhost:8765/live");
    // Cancelled right after execute, so await(1) runs the full five seconds to catch any late
    // answer, and none may arrive.
    task.cancel(true);
    await(1);
    assertEquals(0, results.size());
  }
}
