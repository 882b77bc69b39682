/*
 * Keeps transaction log records in memory as a list of byte arrays in append order, encoding each
 * with the fixed V1 format on append and decoding it again on every read. A read therefore builds
 * a new record object from the stored bytes each time. Once close sets the closed flag, append and
 * flush throw IllegalStateException, but peek, removeFirst, iteration and clear still work.
 */
package com.selrobex.tx.api.logging.impl.memory;

import com.selrobex.tx.api.logging.LogFormat;
import com.selrobex.tx.api.logging.TxLog;
import com.selrobex.tx.api.logging.TxLogRecord;
import com.selrobex.tx.api.logging.impl.DefaultLogFormat;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;
import com.google.common.io.ByteArrayDataOutput;
import com.google.common.io.ByteStreams;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

/**
 * An in-memory log implementation
 */
public final class MemTxLog implements TxLog, Iterable<TxLogRecord> {

	/**
	 * The format to use when reading and writing
	 */
	private final LogFormat mLogFormat = DefaultLogFormat.V1;

	/**
	 * The backing data
	 */
	private final List<byte[]> mLogRecords = Lists.newArrayList();

	/**
	 * Track the current state
	 */
	private boolean mClosed = false;

	public synchronized TxLogRecord peek() {
		// On an empty log this throws IndexOutOfBoundsException instead of returning null.
		Preconditions.checkElementIndex(0, mLogRecords.size());

		return read(mLogRecords.get(0));
	}

	@Override
	public Iterator<TxLogRecord> iterator() {
		// Records are decoded lazily as the iterator advances, so a decoding failure surfaces as a
		// RuntimeException from next() rather than here.
		return Iterators.transform(mLogRecords.iterator(), this::read);
	}

	@VisibleForTesting
	public synchronized TxLogRecord removeFirst() {
		// Removes and decodes the oldest record; on an empty log the list removal throws
		// IndexOutOfBoundsException.
		return read(mLogRecords.remove(0));
	}

	@VisibleForTesting
	public synchronized boolean isEmpty() {
		return mLogRecords.isEmpty();
	}

	public synchronized void clear() {
		mLogRecords.clear();
	}

	@Override
	public synchronized boolean append(TxLogRecord theRecord) throws IOException {
		if (mClosed) {
			throw new IllegalStateException("Cannot append to a closed log");
		}

		ByteArrayDataOutput aOut = ByteStreams.newDataOutput();

		// Encoding finishes before the add, so if writeTo throws, the list is left unchanged.
		mLogFormat.writeTo(theRecord, aOut);

		mLogRecords.add(aOut.toByteArray());
		return true;
	}

	@Override
	public void flush() throws IOException {
		if (mClosed) {
			throw new IllegalStateException("Cannot flush a closed log");
		}
	}

	@Override
	public void close() throws IOException {
		mClosed = true;
	}

	private TxLogRecord read(byte[] theBytes) {
		try {
			// Decoding failures, checked ones included, are wrapped in RuntimeException so this
			// method can serve as the function given to Iterators.transform.
			return (TxLogRecord) mLogFormat.readFrom(ByteStreams.newDataInput(theBytes));
		}
		catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
