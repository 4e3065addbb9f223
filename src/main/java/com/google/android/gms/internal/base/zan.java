/*
 * Builds fixed-size thread pools whose idle threads exit after sixty seconds, wrapped so callers
 * cannot reconfigure them.
 */
package com.google.android.gms.internal.base;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

final class zan implements zam {
	@Override
	public final ExecutorService zaa(int i, int j) {
		// Always builds four threads with the default thread factory.
		return zaa(4, Executors.defaultThreadFactory(), j);
	}

	public final ExecutorService zaa(int i, ThreadFactory threadFactory, int j) {
		ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(i, i, 60L, TimeUnit.SECONDS,
				new LinkedBlockingQueue<>(), threadFactory);
		// Core size equals maximum size, so without this idle threads would never exit.
		threadPoolExecutor.allowCoreThreadTimeOut(true);
		return Executors.unconfigurableExecutorService(threadPoolExecutor);
	}

}
