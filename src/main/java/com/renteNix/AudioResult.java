/*
 * Parsed status of a live stream's status page, built only by parse. A missing status is the
 * shared empty instance, and a malformed page gives null.
 */
package com.renteNix;

/**
 * The SHOUTCAST status of a live stream, from its /7.html page.
 */
public class AudioResult {
  private static final AudioResult EMPTY = new AudioResult();

  int currentListeners;
  /** 0 when the stream is offline. */
  int online;
  int peakListeners;
  int maxListeners;
  int uniqueListeners;
  int bitrate;
  private String description = "";

  /** The result that stands for no status; compared with ==. */
  static AudioResult empty() {
    return EMPTY;
  }

  /** The title of the song on the stream; never null. */
  String getDescription() {
    return description;
  }

  /**
   * Parses the body of a /7.html page: "current,online,peak,max,unique,bitrate,song title".
   * Null when the page does not hold such a line.
   */
  static AudioResult parse(String html) {
    // Both tags are found without regard to case, so <BODY> works as well.
    int start = html.toLowerCase().indexOf("<body>");
    int end = html.toLowerCase().indexOf("</body>");
    if (start < 0 || end < start) {
      return null;
    }
    // The limit of 7 keeps commas inside the title: "3,1,9,50,7,128,A, B" yields the description
    // "A, B".
    String[] fields = html.substring(start + "<body>".length(), end).split(",", 7);
    // Six numbers without a title are accepted and leave the description empty.
    if (fields.length < 6) {
      return null;
    }
    AudioResult result = new AudioResult();
    try {
      result.currentListeners = Integer.parseInt(fields[0].trim());
      result.online = Integer.parseInt(fields[1].trim());
      result.peakListeners = Integer.parseInt(fields[2].trim());
      result.maxListeners = Integer.parseInt(fields[3].trim());
      result.uniqueListeners = Integer.parseInt(fields[4].trim());
      result.bitrate = Integer.parseInt(fields[5].trim());
    } catch (NumberFormatException e) {
      // A single field that is not a whole number rejects the whole line.
      return null;
    }
    result.description = (fields.length > 6) ? fields[6].trim() : "";
    return result;
  }
}
