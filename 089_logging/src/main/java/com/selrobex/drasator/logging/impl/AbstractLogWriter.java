/*
 * Serializes event writes and closing: the final write and close hold one shared lock around the
 * subclass hooks _write and _close, so no two hook calls overlap.
 */
package com.selrobex.drasator.logging.impl;

import com.selrobex.drasator.KernelEvent;
import com.selrobex.drasator.logging.LogWriter;

import java.io.IOException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public abstract class AbstractLogWriter implements LogWriter {

	protected final Lock mLock = new ReentrantLock();


	@Override
	public final void write(KernelEvent theEvent) throws IOException {
		mLock.lock();
		try {
			_write(theEvent);
		}
		finally {
			// Released in finally, so an IOException from the hook never leaves the lock held.
			mLock.unlock();
		}
	}

	protected abstract void _write(KernelEvent theEvent) throws IOException;


	@Override
	public final void close() throws IOException {
		mLock.lock();
		try {
			_close();
		}
		finally {
			mLock.unlock();
		}
	}

	protected abstract void _close() throws IOException;
}
