/*
 * Wraps the service in a WeakReference whose get() returns null once the service has been
 * collected.
 */
package com.renteNix;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder that hands a bound client its local service. The reference is weak, so a client that
 * outlives the service does not keep it.
 */
public class ServiceBinder<T> extends Binder {
  final WeakReference<T> serviceRef;

  public ServiceBinder(T service) {
    serviceRef = new WeakReference<T>(service);
  }
}
