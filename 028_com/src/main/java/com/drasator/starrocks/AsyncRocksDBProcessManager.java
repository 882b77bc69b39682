/*
 * Tracks the futures of tasks submitted to an executor so a caller can later block until they
 * finish. Completed futures drop themselves, and await drains whatever remains.
 */
package com.drasator.starrocks;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public final class AsyncRocksDBProcessManager {

	/**
	 * Copy-on-write lets await iterate while completion listeners remove entries concurrently.
	 */
	private final List<ListenableFuture> mFutures = new CopyOnWriteArrayList<>();

	/**
	 * Each future gets the full timeout in turn, so three futures at 100 ms can block about 300
	 * ms. The first failure or timeout propagates, and the list is cleared either way.
	 */
	public synchronized void await(int theTimeOutMs) throws InterruptedException, ExecutionException, TimeoutException {
		try {
			for (ListenableFuture aFuture : mFutures) {
				if (aFuture != null) {
					aFuture.get(theTimeOutMs, TimeUnit.MILLISECONDS);
				}
			}
		}
		finally {
			mFutures.clear();
		}
	}

	public synchronized void submitProcess(ListeningExecutorService theExecutorService, Runnable theTask) {
		ListenableFuture aFuture = theExecutorService.submit(theTask);
		mFutures.add(aFuture);
		// completed futures drop themselves from the pending list
		aFuture.addListener(() -> mFutures.remove(aFuture), theExecutorService);
	}

}
