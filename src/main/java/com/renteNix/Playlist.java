/*
 * Holds a list of AudioItems, a separate play order of their indexes and a current index, and
 * steps forward or back with wrap-around, following the play order only in shuffle mode.
 * PlaylistExpander collects items, either straight from string resources or, on a worker thread,
 * by downloading remote m3u playlists, and build() copies its settings and items into a new
 * Playlist. PlaylistLoader writes a playlist's settings and tracks as JSON in the app's files
 * folder and reads them back. Both helpers keep a volatile state that another thread can set to
 * CANCELLED to stop their loops between entries.
 */
package com.renteNix;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A screen's list of tracks with its current track, play order and modes. Screens build it from
 * their resource arrays through a PlaylistExpander; the playlist managers expand, save and load
 * it.
 */
public class Playlist {

  public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

  public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

  /** Why advance() is called. */
  public enum AdvanceReason { MANUAL }

  /** How the playlist moves on at the end of a track. */
  public enum AdvanceMode { AUTOMATIC }

  /**
   * Compared by isSamePlaylist; a null id matches nothing.
   */
  String playlistId;
  /** Where the playlist came from, handed to a new expander. */
  String playlistSource;
  /** Asset folder of the tracks; null or "" for the assets' root. */
  String folder;
  String activityClassName;
  AdvanceMode advanceMode = AdvanceMode.AUTOMATIC;
  ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
  RepeatMode repeatMode = RepeatMode.OFF;
  /** Copy of the service's state, for showing the current row. */
  AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

  // the playlist's own properties, carried across an expansion by the playlist managers
  String sourceFlag, titleFlag, descriptionFlag, typeFlag;
  String title, description, author, created;
  String root, base, type, source;

  /**
   * A track's index here is its row position; order holds each of these indexes once.
   */
  private final List<AudioItem> items = new ArrayList<AudioItem>();
  /** Play order: indexes into items. */
  private final List<Integer> order = new ArrayList<Integer>();
  /**
   * -1 means no current track; add() sets 0 when the first track arrives.
   */
  private int currentIndex = -1;

  public int size() {
    return items.size();
  }

  /**
   * Out-of-range indexes, -1 among them, give null rather than throwing.
   */
  public AudioItem getItem(int index) {
    return isValidIndex(index) ? items.get(index) : null;
  }

  public AudioItem getCurrentItem() {
    return getItem(currentIndex);
  }

  public int getCurrentIndex() {
    return currentIndex;
  }

  /**
   * An invalid index clears the current track: with 3 tracks, setCurrentIndex(5) leaves -1.
   */
  public void setCurrentIndex(int index) {
    currentIndex = isValidIndex(index) ? index : -1;
  }

  public boolean isValidIndex(int index) {
    return index >= 0 && index < items.size();
  }

  /** Whether the row is the track the player is on. */
  public boolean isCurrent(int index) {
    // The index >= 0 test keeps -1 from matching when nothing is current.
    return index >= 0 && index == currentIndex;
  }

  /** Whether the row holds a track that can be selected. */
  public boolean isAvailable(int index) {
    return getItem(index) != null;
  }

  public int indexOf(AudioItem item) {
    return items.indexOf(item);
  }

  /**
   * Returns the first match; tracks with a null uri are skipped, and a null argument never
   * matches.
   */
  public int indexOfUri(String uri) {
    for (int i = 0; i < items.size(); i++) {
      if (items.get(i).uri != null && items.get(i).uri.equals(uri)) {
        return i;
      }
    }
    return -1;
  }

  public String getUri(int index) {
    AudioItem item = getItem(index);
    return (item != null) ? item.uri : null;
  }

  /** A new random play order; the current track stays current. */
  public void shuffle() {
    // Only the order list changes; currentIndex still names the same item, and sequential stepping
    // ignores order.
    Collections.shuffle(order);
  }

  /** Moves to the next track of the play order, wrapping round at the end. */
  public void advance(AdvanceReason reason) {
    // The reason does not change the step.
    step(1);
  }

  /** Moves to the previous track of the play order, wrapping round at the start. */
  public void previous() {
    step(-1);
  }

  /** Whether the current track is the last of the play order. */
  boolean isLast() {
    // An empty playlist counts as at its end; with nothing current, sequential mode gives false,
    // since -1 is never the last position.
    return items.isEmpty() || playPosition() == items.size() - 1;
  }

  private int playPosition() {
    // In shuffle mode this is where the current item sits in order; -1 when nothing is current.
    return (shuffleMode == ShuffleMode.SHUFFLE) ? order.indexOf(currentIndex) : currentIndex;
  }

  private void step(int delta) {
    if (items.isEmpty()) {
      return;
    }
    int position = playPosition();
    // Wraps by adding the size before the modulo: with 5 tracks, position 4 + 1 gives 0 and
    // position 0 - 1 gives 4. With no current track, the step starts at position 0 in either
    // direction.
    position = (position < 0) ? 0 : (position + delta + items.size()) % items.size();
    // In shuffle mode the position is mapped back through order to an item index.
    currentIndex = (shuffleMode == ShuffleMode.SHUFFLE) ? order.get(position) : position;
  }

  /** The same logical playlist: the same id. */
  public boolean isSamePlaylist(Playlist other) {
    return other != null && playlistId != null && playlistId.equals(other.playlistId);
  }

  /** The very same object. */
  public boolean isEqualTo(Object other) {
    return this == other;
  }

  /** The same tracks in the same play order. */
  public boolean matches(Playlist other) {
    // Compares track URIs position by position in each playlist's order list, so the same tracks
    // shuffled differently do not match.
    return other != null && playOrder().equals(other.playOrder());
  }

  private List<String> playOrder() {
    List<String> uris = new ArrayList<String>();
    for (int index : order) {
      uris.add(items.get(index).uri);
    }
    return uris;
  }

  /** The step before comparing a playlist with the service's; there is nothing to prepare. */
  public static void getDifferences() {
  }

  /** Whether the track list holds a remote playlist, which a playlist manager must expand. */
  public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
    // Types may be shorter than files; a missing type is passed as null and fromString decides
    // from the file alone.
    Resources res = context.getResources();
    String[] types = res.getStringArray(typesArrayRes);
    String[] files = res.getStringArray(filesArrayRes);
    for (int i = 0; i < files.length; i++) {
      if (AudioItem.SourceType.fromString(at(types, i), files[i]) == AudioItem.SourceType.PLAYLIST) {
        return true;
      }
    }
    return false;
  }

  /** Adds a track; the first one added becomes the current one. */
  private void add(AudioItem item) {
    // The new item's index is items.size() before the add: the third track added gets index 2 and
    // is appended to the end of order.
    order.add(items.size());
    items.add(item);
    if (currentIndex < 0) {
      currentIndex = 0;
    }
  }

  private static String at(String[] array, int index) {
    // A null or shorter array yields null, so titles, descriptions and types may be shorter than
    // files.
    return (array != null && index < array.length) ? array[index] : null;
  }

  /**
   * Builds a playlist. A screen fills it from its resource arrays (withResources); a playlist
   * manager expands the arrays on its worker thread (withEntries), fetching each remote playlist.
   */
  public static class PlaylistExpander {
    /**
     * Moves PENDING to RUNNING to DONE inside withEntries; cancel() may set CANCELLED at any time,
     * and then neither later step happens.
     */
    private enum State { PENDING, RUNNING, DONE, CANCELLED }

    String playlistId;
    String activityClassName;
    /** Extra key of the list, kept by Audio593818. */
    String fileName;
    AdvanceMode advanceMode = AdvanceMode.AUTOMATIC;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    String fileSource, titleSource, descriptionSource, typeSource;
    String title, description, author, created;
    String root, base, type, source;

    private final String playlistSource;
    private final List<AudioItem> entries = new ArrayList<AudioItem>();
    /**
     * Volatile so a cancel() from another thread is seen by the loops in withEntries and
     * fetchPlaylist.
     */
    private volatile State state = State.PENDING;
    /**
     * Set by any failed fetch; build() then returns null even if other entries were read.
     */
    private boolean failed;

    /**
     * Leaves the id and source null; the context is not used.
     */
    public PlaylistExpander(Context context) {
      this(null, null);
    }

    public PlaylistExpander(String playlistId, String playlistSource) {
      this.playlistId = playlistId;
      this.playlistSource = playlistSource;
    }

    /** Adds the tracks of the four string arrays as they stand. */
    public PlaylistExpander withResources(Context context, int filesRes, int titlesRes, int descsRes,
        int typesRes) {
      // Does not touch the state, and a remote playlist stays a single entry here, unexpanded.
      Resources res = context.getResources();
      String[] files = res.getStringArray(filesRes);
      String[] titles = res.getStringArray(titlesRes);
      String[] descs = res.getStringArray(descsRes);
      String[] types = res.getStringArray(typesRes);
      for (int i = 0; i < files.length; i++) {
        entries.add(new AudioItem(files[i], at(titles, i), at(descs, i),
            AudioItem.SourceType.fromString(at(types, i), files[i])));
      }
      return this;
    }

    /**
     * Adds the tracks of the arrays, each remote playlist replaced by its tracks. Blocks while
     * the remote playlists are fetched; cancel() stops it between lines.
     */
    public PlaylistExpander withEntries(String[] files, String[] titles, String[] descs, String[] types) {
      // Only a pending expander starts; once DONE or CANCELLED, the loop below adds nothing.
      if (state == State.PENDING) {
        state = State.RUNNING;
      }
      // The state is tested before every line, so a cancel takes effect between entries.
      for (int i = 0; i < files.length && state == State.RUNNING; i++) {
        AudioItem.SourceType sourceType = AudioItem.SourceType.fromString(at(types, i), files[i]);
        if (sourceType == AudioItem.SourceType.PLAYLIST) {
          try {
            // A failed playlist is logged and flagged, and the remaining lines are still
            // processed.
            fetchPlaylist(files[i]);
          } catch (IOException e) {
            e.printStackTrace();
            failed = true;
          }
        } else {
          entries.add(new AudioItem(files[i], at(titles, i), at(descs, i), sourceType));
        }
      }
      // A cancel during the loop leaves the state CANCELLED rather than DONE.
      if (state == State.RUNNING) {
        state = State.DONE;
      }
      return this;
    }

    /** Reads an m3u playlist: "#EXTINF:seconds,title" lines name the URL line that follows. */
    private void fetchPlaylist(String url) throws IOException {
      HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
      try {
        // Any status other than 200 counts as a failure, and the body is not read.
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
          throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
        }
        BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
        String title = null;
        String line;
        // A cancel stops reading mid-playlist, keeping the tracks already added.
        while ((line = reader.readLine()) != null && state == State.RUNNING) {
          line = line.trim();
          if (line.startsWith("#EXTINF:")) {
            // Takes the text after the first comma: "#EXTINF:215,Song" gives "Song".
            title = line.substring(line.indexOf(',') + 1).trim();
          } else if (line.length() > 0 && !line.startsWith("#")) {
            // Relative lines are resolved against the playlist's URL, so a bare file name becomes
            // a sibling of the playlist file.
            URL track = new URL(new URL(url), line);
            // The track's description is the playlist URL, and its type is judged from the track
            // URL alone.
            entries.add(new AudioItem(track.toString(), title, url, AudioItem.SourceType.fromString(null, track.toString())));
            // A title applies only to the next URL line, never to later ones.
            title = null;
          }
        }
      } finally {
        connection.disconnect();
      }
    }

    /** The playlist; a skeleton when nothing was added, null when a remote playlist failed. */
    public Playlist build() {
      // One failed fetch makes the whole build fail.
      if (failed) {
        return null;
      }
      Playlist playlist = new Playlist();
      playlist.playlistId = playlistId;
      playlist.playlistSource = playlistSource;
      playlist.activityClassName = activityClassName;
      playlist.advanceMode = advanceMode;
      playlist.shuffleMode = shuffleMode;
      playlist.repeatMode = repeatMode;
      playlist.sourceFlag = fileSource;
      playlist.titleFlag = titleSource;
      playlist.descriptionFlag = descriptionSource;
      playlist.typeFlag = typeSource;
      playlist.title = title;
      playlist.description = description;
      playlist.author = author;
      playlist.created = created;
      playlist.root = root;
      playlist.base = base;
      playlist.type = type;
      playlist.source = source;
      // Items are added in entry order, so the first entry becomes current even when shuffled
      // below.
      for (AudioItem item : entries) {
        playlist.add(item);
      }
      // Shuffling after all items are added randomises the full order list.
      if (shuffleMode == ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
      return playlist;
    }

    public boolean isRunning() {
      return state == State.RUNNING;
    }

    public boolean isPending() {
      return state == State.PENDING;
    }

    public boolean isCancelled() {
      return state == State.CANCELLED;
    }

    /** Safe from any thread. */
    public void cancel() {
      state = State.CANCELLED;
    }
  }

  /** Reads and writes a playlist file (JSON) in the app's files folder. */
  public static class PlaylistLoader {
    /**
     * LOADING and SAVING are the running states; DONE and FAILED end them, and only cancel() gives
     * CANCELLED.
     */
    public enum State { PENDING, LOADING, SAVING, DONE, FAILED, CANCELLED }

    /** Set to CANCELLED from the main thread to stop a load. */
    volatile State state = State.PENDING;
    /** Time of the file in ms. */
    long lastModified;
    /**
     * The playlist to save, or after a successful load the one read.
     */
    private Playlist playlist;

    public PlaylistLoader() {
    }

    public PlaylistLoader(Playlist playlist) {
      this.playlist = playlist;
    }

    /** Reads the file; FileNotFoundException when there is none. */
    public void load(Context context, String filename) throws IOException {
      File file = new File(context.getFilesDir(), filename);
      // Thrown before any state change, so a missing file leaves the loader PENDING.
      if (!file.isFile()) {
        throw new FileNotFoundException(file.getPath());
      }
      setState(State.LOADING);
      // Recorded before parsing, so it is set even when the JSON turns out to be bad.
      lastModified = file.lastModified();
      String text = readAll(new FileInputStream(file));
      try {
        JSONObject json = new JSONObject(text);
        Playlist loaded = new Playlist();
        // A missing key gives null here instead of throwing.
        loaded.playlistId = json.optString("playlistId", null);
        loaded.playlistSource = json.optString("playlistSource", null);
        loaded.folder = json.optString("folder", null);
        loaded.activityClassName = json.optString("activityClassName", null);
        // getString throws when the key is missing and valueOf throws on an unknown name; both end
        // in FAILED below.
        loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
        loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
        JSONArray array = json.getJSONArray("items");
        // A cancel stops reading items; the state then stays CANCELLED, since setState ignores
        // DONE.
        for (int i = 0; i < array.length() && state == State.LOADING; i++) {
          JSONObject o = array.getJSONObject(i);
          AudioItem item = new AudioItem(o.getString("uri"), o.optString("title", null),
              o.optString("description", null), AudioItem.SourceType.valueOf(o.getString("type")));
          loaded.add(item);
        }
        playlist = loaded;
        setState(State.DONE);
      } catch (JSONException | IllegalArgumentException e) {
        e.printStackTrace();
        setState(State.FAILED);
      }
    }

    /** Writes the playlist given to the constructor. */
    public void save(Context context, String filename) throws IOException {
      // Needs a loader built with a playlist.
      setState(State.SAVING);
      try {
        JSONObject json = new JSONObject();
        // org.json drops a key whose value is null, and load reads the missing key back as null.
        json.put("playlistId", playlist.playlistId);
        json.put("playlistSource", playlist.playlistSource);
        json.put("folder", playlist.folder);
        json.put("activityClassName", playlist.activityClassName);
        json.put("shuffleMode", playlist.shuffleMode.name());
        json.put("repeatMode", playlist.repeatMode.name());
        JSONArray array = new JSONArray();
        // Only the tracks in list order are written; the play order and current track are not, so
        // a loaded playlist starts in file order at its first track.
        for (AudioItem item : playlist.items) {
          JSONObject o = new JSONObject();
          o.put("uri", item.uri);
          o.put("title", item.title);
          o.put("description", item.description);
          o.put("type", item.sourceType.name());
          array.put(o);
        }
        json.put("items", array);
        // Replaces any existing file of that name.
        Writer out = new OutputStreamWriter(new FileOutputStream(new File(context.getFilesDir(), filename)), "UTF-8");
        try {
          out.write(json.toString());
        } finally {
          out.close();
        }
        setState(State.DONE);
      } catch (JSONException e) {
        setState(State.FAILED);
        // Serialisation errors reach the caller as IOException after the state is set to FAILED.
        throw new IOException(e);
      }
    }

    /** The loaded playlist. */
    public Playlist build(Context context) {
      // Null before a successful load unless a playlist was given to the constructor; the context
      // is unused.
      return playlist;
    }

    /** A cancel wins over any later state. */
    private void setState(State newState) {
      // Keeps the worker's final DONE or FAILED from overwriting a cancel made on the main thread.
      if (state != State.CANCELLED) {
        state = newState;
      }
    }

    public boolean isLoading() {
      return state == State.LOADING;
    }

    public boolean isSaving() {
      return state == State.SAVING;
    }

    public boolean isPending() {
      return state == State.PENDING;
    }

    public boolean isRunning() {
      return state == State.LOADING || state == State.SAVING;
    }

    public boolean isCancelled() {
      return state == State.CANCELLED;
    }

    /** The load failed without throwing: the file could not be read as a playlist. */
    public boolean hasFailed() {
      return state == State.FAILED;
    }

    /**
     * Reads the whole stream as UTF-8 text and closes it even when reading fails.
     */
    static String readAll(InputStream in) throws IOException {
      try {
        StringBuilder text = new StringBuilder();
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        char[] buffer = new char[4096];
        int n;
        // read returns -1 at the end of the stream, which ends the loop.
        while ((n = reader.read(buffer)) > 0) {
          text.append(buffer, 0, n);
        }
        return text.toString();
      } finally {
        in.close();
      }
    }
  }
}
