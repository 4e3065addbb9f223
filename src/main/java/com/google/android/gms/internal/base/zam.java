/*
 * Declares a factory for executor services built from a thread count and a thread priority.
 */
package com.google.android.gms.internal.base;

import java.util.concurrent.ExecutorService;

public interface zam {
  ExecutorService zaa(int numThreads, int threadPriority);
}
