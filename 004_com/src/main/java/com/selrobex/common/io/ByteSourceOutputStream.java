package com.selrobex.common.io;

import com.google.common.io.ByteSource;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * An output stream whose bytes can be read back as a {@link ByteSource}. The bytes are kept in memory up
 * to a threshold and in a temporary file beyond it.
 */
public final class ByteSourceOutputStream extends OutputStream {

	private static final String TEMP_PREFIX = "bytesource";

	private final long mThreshold;

	private final boolean mResetOnClose;

	private final Memory mMemory = new Memory();

	/**
	 * The temporary file, once the bytes passed the threshold
	 */
	private Path mFile;

	/**
	 * Where bytes are written: the memory, or the temporary file
	 */
	private OutputStream mOut = mMemory;

	private ByteSourceOutputStream(long theThreshold, boolean theResetOnClose) {
		mThreshold = theThreshold;
		mResetOnClose = theResetOnClose;
	}

	/**
	 * A stream whose bytes stay readable after it is closed, until {@link #reset()}.
	 */
	public static ByteSourceOutputStream create(long theThreshold) {
		return new ByteSourceOutputStream(theThreshold, false);
	}

	/**
	 * A stream whose bytes, and temporary file, are dropped when it is closed.
	 */
	public static ByteSourceOutputStream deleteOnClose(long theThreshold) {
		return new ByteSourceOutputStream(theThreshold, true);
	}

	/**
	 * The temporary file holding the bytes, or null while they are in memory.
	 */
	public synchronized Path getFile() {
		return mFile;
	}

	/**
	 * The bytes written so far, and those written later when it is read.
	 */
	public ByteSource asByteSource() {
		return new ByteSource() {
			@Override
			public InputStream openStream() throws IOException {
				synchronized (ByteSourceOutputStream.this) {
					if (mFile != null) {
						mOut.flush();
						return Files.newInputStream(mFile);
					}
					return new ByteArrayInputStream(mMemory.buffer(), 0, mMemory.size());
				}
			}
		};
	}

	private void prepare(int theLength) throws IOException {
		if (mFile == null && mMemory.size() + (long) theLength > mThreshold) {
			Path aFile = Files.createTempFile(TEMP_PREFIX, null);
			OutputStream aOut = null;
			try {
				aOut = Files.newOutputStream(aFile);
				aOut.write(mMemory.buffer(), 0, mMemory.size());
			}
			catch (IOException | RuntimeException e) {
				try {
					if (aOut != null) {
						aOut.close();
					}
				}
				catch (IOException e2) {
					e.addSuppressed(e2);
				}
				try {
					Files.deleteIfExists(aFile);
				}
				catch (IOException e2) {
					e.addSuppressed(e2);
				}
				throw e;
			}
			mMemory.reset();
			mFile = aFile;
			mOut = aOut;
		}
	}

	@Override
	public synchronized void write(int theByte) throws IOException {
		prepare(1);
		mOut.write(theByte);
	}

	@Override
	public synchronized void write(byte[] theData, int theOffset, int theLength) throws IOException {
		prepare(theLength);
		mOut.write(theData, theOffset, theLength);
	}

	@Override
	public synchronized void flush() throws IOException {
		mOut.flush();
	}

	/**
	 * Drops all the bytes and deletes the temporary file; the stream can be written to again.
	 */
	public synchronized void reset() throws IOException {
		try {
			if (mFile != null) {
				mOut.close();
				Files.deleteIfExists(mFile);
			}
		}
		finally {
			mFile = null;
			mOut = mMemory;
			mMemory.reset();
		}
	}

	@Override
	public synchronized void close() throws IOException {
		if (mResetOnClose) {
			reset();
		}
		else {
			mOut.close();
		}
	}

	/**
	 * A byte array stream that gives access to its array.
	 */
	private static final class Memory extends ByteArrayOutputStream {
		byte[] buffer() {
			return buf;
		}
	}
}
