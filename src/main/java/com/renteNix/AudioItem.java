/*
 * A parcelable track record with a source type, which decides how the player opens the uri. The
 * source type comes from a type string or, failing that, from the uri's form. Two items count as
 * the same track when their uri and source type both match. Parcel writing and reading use one
 * fixed field order.
 */
package com.renteNix;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The uri is an asset name (relative to the playlist folder), a file
 * path or an http(s) URL; it is also the track's key in the audio cache.
 */
public class AudioItem implements Parcelable {

  /** Kind of source, named by the strings of the AudioNNN_track_types arrays. */
  public enum SourceType {
    /** a file in the app's assets */
    ASSET,
    /** a file on the device */
    FILE,
    /** a file fetched over http */
    HTTP,
    /** an endless live stream */
    LIVE,
    /** a remote m3u playlist that the playlist manager replaces by its tracks */
    PLAYLIST;

    public boolean isLive() {
      return this == LIVE;
    }

    /** The type for a track type string; an unknown string is taken from the uri. */
    static SourceType fromString(String type, String uri) {
      // Matching ignores case and surrounding spaces, so " live" gives LIVE.
      if (type != null) {
        for (SourceType t : values()) {
          if (t.name().equalsIgnoreCase(type.trim())) {
            return t;
          }
        }
      }
      if (isWebUrl(uri)) {
        return HTTP;
      }
      return (uri != null && uri.startsWith("/")) ? FILE : ASSET;
    }
  }

  /**
   * Shared placeholder instance; isSameTrack recognises it by identity.
   */
  private static final AudioItem EMPTY = new AudioItem("", "", "", SourceType.ASSET);

  String uri;
  String title;
  String description;
  String artist;
  String album;
  String year;
  SourceType sourceType;

  AudioItem(String uri, String title, String description, SourceType sourceType) {
    this.uri = uri;
    this.title = title;
    this.description = description;
    this.sourceType = sourceType;
  }

  /** A placeholder that matches no track. */
  static AudioItem empty() {
    return EMPTY;
  }

  boolean isAsset() {
    return sourceType == SourceType.ASSET;
  }

  /** Whether the track can be downloaded into the cache: it comes over http. */
  boolean isStreamable() {
    return isWebUrl(uri);
  }

  static boolean isWebUrl(String uri) {
    return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
  }

  /** Whether the uri is a web URL, so that share text can carry it. */
  boolean hasUrl() {
    return isStreamable();
  }

  boolean isSameTrack(AudioItem other) {
    // The placeholder never matches, not even itself, and a null uri never matches; an HTTP item
    // and a FILE item with equal uris are different tracks.
    return other != null && this != EMPTY && other != EMPTY && uri != null && uri.equals(other.uri)
        && sourceType == other.sourceType;
  }

  static boolean areSame(AudioItem a, AudioItem b) {
    // Gives false for a null first argument, and a null second argument gives false too.
    return a != null && a.isSameTrack(b);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel out, int flags) {
    // This order must stay in step with createFromParcel, which reads the strings back in the same
    // sequence.
    out.writeString(uri);
    out.writeString(title);
    out.writeString(description);
    out.writeString(artist);
    out.writeString(album);
    out.writeString(year);
    out.writeString(sourceType.name());
  }

  public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
    @Override
    public AudioItem createFromParcel(Parcel in) {
      AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
      item.artist = in.readString();
      item.album = in.readString();
      item.year = in.readString();
      // The type travels as its enum name, so writer and reader must share the enum's constant
      // names.
      item.sourceType = SourceType.valueOf(in.readString());
      return item;
    }

    @Override
    public AudioItem[] newArray(int size) {
      return new AudioItem[size];
    }
  };
}
