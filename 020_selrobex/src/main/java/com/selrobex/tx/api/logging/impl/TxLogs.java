package com.selrobex.tx.api.logging.impl;

import com.selrobex.tx.api.logging.LogHandler;
import com.selrobex.tx.api.logging.TxLog;
import com.selrobex.tx.api.logging.TxLogRecord;
import com.selrobex.tx.api.logging.impl.disk.DiskTxLogBuilder;
import com.selrobex.tx.api.logging.impl.disk.DiskTxLogs;
import com.selrobex.tx.api.logging.impl.memory.MemTxLog;
import com.google.common.collect.ImmutableCollection;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Path;
import java.util.Collection;

/**
 * Methods for constructing and working with different types of logs.
 */
public final class TxLogs {

	private TxLogs() {
		throw new AssertionError();
	}

	/**
	 * Stateless, so one shared instance serves every caller.
	 */
	private static final NoOpTxLog NO_OP_LOG = new NoOpTxLog();

	/**
	 * Return a TxLog implementation which doesn't actually do anything -- no operations are written to the log.
	 *
	 * @return a {@link TxLog} implementation which does nothing on write
	 */
	public static TxLog noOp() {
		return NO_OP_LOG;
	}

	/**
	 * Return a TxLog implementation entirely in an in-memory data structure.
	 *
	 * @return a {@link TxLog} implementation entirely in an in-memory data-structure
	 */
	public static MemTxLog memory() {
		return new MemTxLog();
	}

	/**
	 * Return a builder for a Disk based TxLog.
	 *
	 * @return a builder for a Disk based TxLog.
	 */
	public static DiskTxLogBuilder buildDiskLog() {
		return new DiskTxLogBuilder();
	}

	/**
	 * Return a {@link LogHandler} which collects all records into a collection which can be retrieved after crawling
	 * through all records in a log.
	 *
	 * @param theCollection the collection builder to collect the records into
	 * @param <T>           the type of collection to create
	 * @return a log handler which collects all records into the provided collection
	 */
	public static <T extends Collection<TxLogRecord>> CollectionLogHandler<T> collectingHandler(ImmutableCollection.Builder<TxLogRecord> theCollection) {
		// T is not checked against what the builder builds. get() casts unchecked, so a mismatched
		// T fails at the caller with ClassCastException.
		return new CollectionLogHandler<>(theCollection);
	}

	/**
	 * Log handler which collects all records as they are dumped into a collection.  Once crawling a log is complete,
	 * calling {@link #get()} will return the collection with all of the records.
	 */
	public static class CollectionLogHandler<T extends Collection<TxLogRecord>> implements LogHandler {

		private final ImmutableCollection.Builder<TxLogRecord> mBuilder;

		private CollectionLogHandler(ImmutableCollection.Builder<TxLogRecord> theBuilder) {
			mBuilder = theBuilder;
		}

		@Override
		public void handleRecord(TxLogRecord theRecord) {
			// Records are kept in the order handleRecord is called.
			mBuilder.add(theRecord);
		}

		@SuppressWarnings("unchecked")
		public T get() {
			// Each call builds again from the same builder, including records added since the last
			// call.
			return (T) mBuilder.build();
		}
	}

	/**
	 * Dump the log contents at the given path to the provided Output stream
	 * @param fileName the name of the log to print the contents of
	 * @param out the output stream to write to
	 */
	public static void printToStream(Path fileName, OutputStream out) {
		// Closing prints the total and flushes, but leaves out open because the handler did not
		// open it.
		try (PrintingLogHandler logger = new PrintingLogHandler(out)) {
			DiskTxLogs.read(fileName, logger);
		}
		catch (IOException theE) {
			// Read failures are rethrown unchecked.
			throw new RuntimeException(theE);
		}
	}
}
