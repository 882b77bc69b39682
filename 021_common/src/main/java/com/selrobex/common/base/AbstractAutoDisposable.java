package com.selrobex.common.base;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Base {@link AutoDisposable} that counts references and calls {@link #dispose()} when the last one
 * is released.
 */
public abstract class AbstractAutoDisposable implements AutoDisposable {

	private final AtomicInteger mRefCount = new AtomicInteger();

	@Override
	@SuppressWarnings("unchecked")
	public <T extends AutoDisposable> T acquire() {
		mRefCount.incrementAndGet();
		return (T) this;
	}

	@Override
	public void release() {
		final int aCount = mRefCount.decrementAndGet();
		if (aCount == 0) {
			dispose();
		}
		else if (aCount < 0) {
			mRefCount.incrementAndGet();
			throw new IllegalStateException("Released more often than acquired: " + this);
		}
	}

	@Override
	public int getRefCount() {
		return mRefCount.get();
	}
}
