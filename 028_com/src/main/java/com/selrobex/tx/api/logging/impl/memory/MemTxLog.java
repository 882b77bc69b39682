package com.selrobex.tx.api.logging.impl.memory;

import com.selrobex.tx.api.logging.TxLog;
import com.selrobex.tx.api.logging.TxLogRecord;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

/**
 * <p>In memory TxLog. It's useful for unit testing purposes.</p>
 *
 */
public final class MemTxLog implements TxLog, Iterable<TxLogRecord> {

	/**
	 * The TX log records
	 */
	private List<TxLogRecord> mLogRecords = Lists.newArrayList();

	/**
	 * flag indicating if the log has been closed
	 */
	private boolean mClosed = false;



	/**
	 * Returns the oldest record without removing it. On an empty log, checkElementIndex throws
	 * IndexOutOfBoundsException instead of returning null.
	 */
	public TxLogRecord peek() {
		Preconditions.checkElementIndex(0, mLogRecords.size());

		return mLogRecords.get(0);
	}


	/**
	 * Return an iterator over the log record entries.
	 *
	 * @return an iterator.
	 */
	@Override
	public Iterator<TxLogRecord> iterator() {
		// Iterates the live backing list in append order. Changing the log while iterating makes
		// the ArrayList iterator fail.
		return mLogRecords.iterator();
	}

	/**
	 * <p>Remove the first log record</p>
	 *
	 * @return the log record
	 */
	@VisibleForTesting
	public synchronized TxLogRecord removeFirst() {
		// Throws IndexOutOfBoundsException when the log is empty.
		return mLogRecords.remove(0);
	}

	/**
	 * Returns true if there has no records been logged so far
	 *
	 * @return true if there have been no records logged
	 */
	@VisibleForTesting
	public synchronized boolean isEmpty() {
		return mLogRecords.isEmpty();
	}

	/**
	 * <p>Flush the contents of the log, removing all entries within the log</p>
	 *
	 */
	public synchronized void clear() {
		mLogRecords.clear();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public synchronized MemTxLog append(TxLogRecord theRecord) {
		// Closing blocks only append and flush. Reading, clear and removeFirst still work
		// afterwards.
		if (mClosed) {
			throw new IllegalStateException("Cannot append to a closed log");
		}

		mLogRecords.add(theRecord);


		return this;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void flush() throws IOException {
		if (mClosed) {
			throw new IllegalStateException("Cannot flush a closed log");
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void close() throws IOException {
		// Records stay in memory after close, and closing again has no further effect.
		mClosed = true;
	}
}
