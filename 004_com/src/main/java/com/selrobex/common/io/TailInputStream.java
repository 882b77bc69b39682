package com.selrobex.common.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

/**
 * Reads a stream that others keep writing to, such as a growing log file: at its end, it waits and reads
 * again instead of ending. Each time it reaches the end it asks the end-of-stream callback whether to
 * stop.
 */
public final class TailInputStream extends FilterInputStream {

	private static final long DEFAULT_WAIT_MS = 500L;

	private final long mWaitMillis;

	private final Supplier<Boolean> mStopAtEnd;

	/**
	 * A stream that waits half a second at the end and never stops.
	 */
	public TailInputStream(InputStream theStream) {
		this(theStream, DEFAULT_WAIT_MS, TimeUnit.MILLISECONDS, () -> false);
	}

	/**
	 * @param theStopAtEnd asked at each end of the stream; true ends the stream
	 */
	public TailInputStream(InputStream theStream, long theWait, TimeUnit theUnit, Supplier<Boolean> theStopAtEnd) {
		super(theStream);
		mWaitMillis = theUnit.toMillis(theWait);
		mStopAtEnd = theStopAtEnd;
	}

	/**
	 * At the end of the stream: whether to stop, else waits.
	 */
	private boolean stopAtEnd() throws IOException {
		if (Boolean.TRUE.equals(mStopAtEnd.get())) {
			return true;
		}
		try {
			Thread.sleep(mWaitMillis);
		}
		catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new InterruptedIOException("Interrupted while waiting for data");
		}
		return false;
	}

	@Override
	public int read() throws IOException {
		while (true) {
			final int aByte = in.read();
			if (aByte >= 0 || stopAtEnd()) {
				return aByte;
			}
		}
	}

	@Override
	public int read(byte[] theData, int theOffset, int theLength) throws IOException {
		if (theLength == 0) {
			return 0;
		}
		while (true) {
			final int aCount = in.read(theData, theOffset, theLength);
			if (aCount > 0 || stopAtEnd()) {
				return aCount;
			}
		}
	}
}
