/*
 * Counts up atomically from 100, so the first code is 101 and concurrent callers get different
 * codes.
 */
package com.renteNix;

import java.util.concurrent.atomic.AtomicInteger;

/** Request codes for PendingIntents, a new one each call, so that no two requests match. */
public class RequestCodes {
  private static final AtomicInteger last = new AtomicInteger(100);

  public static int next() {
    return last.incrementAndGet();
  }
}
