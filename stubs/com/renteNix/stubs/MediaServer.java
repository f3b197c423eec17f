/*
 * STAND-IN: the media server that the app's network tracks come from (an HTTP file host, a
 * SHOUTCAST live-stream server and its status page), so that the app runs and is tested on
 * loopback with no outside server. It serves the files of its own folder (stubs/media), an
 * endless 8 kHz 8-bit tone at /live, and at /7.html the SHOUTCAST status line
 * "current listeners,status,peak,max,unique,bitrate,song title" computed from its own state.
 * Start: java -cp target/classes com.renteNix.stubs.MediaServer [port] [folder]
 */
package com.renteNix.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;

public class MediaServer {
  /** The port that the app's track data names. */
  public static final int PORT = 8765;
  /**
   * MAX_LISTENERS only appears on the status page and no listener is ever turned away past it,
   * unlike a SHOUTCAST server, which refuses new listeners once its maximum is reached.
   */
  static final int MAX_LISTENERS = 32;
  static final int SAMPLE_RATE = 8000;
  static final int FREQUENCY = 440;

  private final HttpServer server;
  private final File folder;
  private final Set<String> uniqueListeners = new HashSet<String>();
  private int currentListeners;
  private int peakListeners;

  public MediaServer(int port, File folder) throws IOException {
    this.folder = folder;
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.setExecutor(Executors.newCachedThreadPool());
    server.createContext("/", new HttpHandler() {
      @Override
      public void handle(HttpExchange exchange) throws IOException {
        try {
          String path = exchange.getRequestURI().getPath();
          if ("/live".equals(path)) {
            live(exchange);
          } else if ("/7.html".equals(path)) {
            send(exchange, 200, "text/html", status().getBytes("UTF-8"));
          } else {
            file(exchange, path);
          }
        } finally {
          exchange.close();
        }
      }
    });
  }

  /** Starts the server on loopback at PORT, serving stubs/media. */
  public static MediaServer start() throws IOException {
    return start(PORT, new File("stubs/media"));
  }

  public static MediaServer start(int port, File folder) throws IOException {
    MediaServer mediaServer = new MediaServer(port, folder);
    mediaServer.server.start();
    return mediaServer;
  }

  public void stop() {
    server.stop(0);
  }

  /** The SHOUTCAST status page of the live stream. */
  synchronized String status() {
    int bitrate = SAMPLE_RATE * 8 / 1000;
    // The second field is always 1 here, whereas a SHOUTCAST server reports 0 while no source is
    // connected; the bitrate is 8000 * 8 / 1000 = 64, the true rate of this 8-bit mono tone.
    return "<html><body>" + currentListeners + ",1," + peakListeners + "," + MAX_LISTENERS + ","
        + uniqueListeners.size() + "," + bitrate + ",Live tone " + FREQUENCY + " Hz</body></html>";
  }

  private void file(HttpExchange exchange, String path) throws IOException {
    File file = new File(folder, path);
    if (path.contains("..") || !file.isFile()) {
      send(exchange, 404, "text/html", "<html><body>not found</body></html>".getBytes("UTF-8"));
      return;
    }
    String name = file.getName();
    String type = name.endsWith(".wav") ? "audio/wav" : name.endsWith(".m3u") ? "audio/x-mpegurl"
        : "application/octet-stream";
    send(exchange, 200, type, Files.readAllBytes(file.toPath()));
  }

  /** An endless tone, paced at its own rate, until the listener goes away. */
  private void live(HttpExchange exchange) throws IOException {
    synchronized (this) {
      currentListeners++;
      peakListeners = Math.max(peakListeners, currentListeners);
      uniqueListeners.add(exchange.getRemoteAddress().getAddress().getHostAddress()
          + " " + exchange.getRequestHeaders().getFirst("User-Agent"));
    }
    try {
      exchange.getResponseHeaders().set("Content-Type", "audio/wav");
      exchange.sendResponseHeaders(200, 0);
      OutputStream out = exchange.getResponseBody();
      out.write(wavHeader());
      byte[] second = new byte[SAMPLE_RATE];
      for (int i = 0; i < second.length; i++) {
        second[i] = (byte) (128 + 90 * Math.sin(2 * Math.PI * FREQUENCY * i / SAMPLE_RATE));
      }
      while (true) {
        out.write(second);
        out.flush();
        Thread.sleep(1000);
      }
    } catch (IOException | InterruptedException e) {
      // the listener went away
    } finally {
      synchronized (this) {
        currentListeners--;
      }
    }
  }

  /** A mono 8-bit WAV header whose sizes say "as long as it goes on". */
  private static byte[] wavHeader() {
    int size = 0x7fffffff;
    return new byte[] {'R', 'I', 'F', 'F', (byte) size, (byte) (size >> 8), (byte) (size >> 16), (byte) (size >> 24),
        'W', 'A', 'V', 'E', 'f', 'm', 't', ' ', 16, 0, 0, 0, 1, 0, 1, 0,
        (byte) SAMPLE_RATE, (byte) (SAMPLE_RATE >> 8), 0, 0, (byte) SAMPLE_RATE, (byte) (SAMPLE_RATE >> 8), 0, 0,
        1, 0, 8, 0, 'd', 'a', 't', 'a', (byte) size, (byte) (size >> 8), (byte) (size >> 16), (byte) (size >> 24)};
  }

  private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
    exchange.getResponseHeaders().set("Content-Type", type);
    exchange.sendResponseHeaders(code, body.length);
    exchange.getResponseBody().write(body);
  }

  public static void main(String[] args) throws IOException {
    int port = (args.length > 0) ? Integer.parseInt(args[0]) : PORT;
    File folder = new File((args.length > 1) ? args[1] : "stubs/media");
    start(port, folder);
    System.out.println("media server on http://localhost:" + port + "/ serving " + folder);
  }
}
