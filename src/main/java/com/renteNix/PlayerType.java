/*
 * Lists the ways the player gets audio; STREAM is the only one and the preferences' default.
 */
package com.renteNix;

/** How the player gets its audio. */
public enum PlayerType {
  STREAM
}
