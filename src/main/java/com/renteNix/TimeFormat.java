/*
 * Negative times print as 0:00, and minutes never wrap into hours, so 3,725,000 ms gives "62:05".
 */
package com.renteNix;

/** Formats a time in ms as "m:ss". */
public class TimeFormat {

  public static String format(int ms) {
    int seconds = Math.max(ms, 0) / 1000;
    return (seconds / 60) + ":" + ((seconds % 60 < 10) ? "0" : "") + (seconds % 60);
  }
}
