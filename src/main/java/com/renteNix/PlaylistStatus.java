/*
 * Names the stages of loading, expanding and saving a playlist, each with its running, success,
 * error and cancel outcomes.
 */
package com.renteNix;

/**
 * Status of a playlist manager. The name is kept in shared preferences and sent in the STATUS
 * extra, so the constants must keep their names.
 */
public enum PlaylistStatus {
  UNKNOWN,
  LOADING,
  FRESH,
  STALE,
  NOT_FOUND,
  ERROR_LOADING,
  CANCELLED_LOADING,
  EXPANDING,
  EXPANDED,
  ERROR_EXPANDING,
  CANCELLED_EXPANDING,
  SAVING,
  SAVED,
  ERROR_SAVING
}
