/*
 * Static factories for transaction logs and record handlers: no-op, in-memory, asynchronous
 * wrapping, and disk logs built with default builder settings. Handlers can ignore records, print
 * them, or gather them into a Guava immutable collection builder.
 */
package com.selrobex.tx.api.logging.impl;

import com.selrobex.tx.api.logging.LogHandler;
import com.selrobex.tx.api.logging.TxLog;
import com.selrobex.tx.api.logging.TxLogRecord;
import com.selrobex.tx.api.logging.impl.disk.DiskSequentialTxLog;
import com.selrobex.tx.api.logging.impl.disk.DiskSequentialTxLogBuilder;
import com.selrobex.tx.api.logging.impl.disk.DiskTxLog;
import com.selrobex.tx.api.logging.impl.disk.DiskTxLogBuilder;
import com.selrobex.tx.api.logging.impl.memory.MemTxLog;
import com.google.common.collect.ImmutableCollection;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collection;

public final class TxLogs {

	private TxLogs() {
		// Throwing here means the class cannot be instantiated, even through reflection.
		throw new AssertionError();
	}

	public static TxLog noOp() {
		return new NoOpTxLog();
	}

	public static MemTxLog memory() {
		return new MemTxLog();
	}

	public static TxLog async(final TxLog theLog) throws IOException {
		// A log that is already asynchronous is returned as is rather than wrapped again.
		if (theLog instanceof AsyncTxLog) {
			return theLog;
		}

		return new AsyncTxLog(theLog);
	}

	/**
	 * The File is converted to a Path for this builder, while diskSequential passes the File
	 * directly.
	 */
	public static DiskTxLog disk(File theFile) throws IOException {
		return new DiskTxLogBuilder().build(theFile.toPath());
	}

	public static DiskSequentialTxLog diskSequential(File theLocation) throws IOException {
		return new DiskSequentialTxLogBuilder().build(theLocation);
	}

	public static DiskTxLogBuilder buildDiskLog() {
		return new DiskTxLogBuilder();
	}

	public static DiskSequentialTxLogBuilder buildDiskSequentialLog() {
		return new DiskSequentialTxLogBuilder();
	}

	public static LogHandler noOpHandler() {
		return new LogHandler() {
			@Override
			public void handleRecord(TxLogRecord theRecord) {
			}
		};
	}

	public static LogHandler outputHandler(final PrintWriter theStream) {
		return new LogHandler() {
			@Override
			public void handleRecord(TxLogRecord theRecord) {
				// Flushing after every record makes each line appear at once.
				theStream.println(theRecord.toString());
				theStream.flush();
			}
		};
	}

	/**
	 * The caller chooses T, and get casts the builder's result to T unchecked, so T must match
	 * what the builder builds, for example an immutable list for a list builder.
	 */
	public static <T extends Collection<TxLogRecord>> CollectionLogHandler<T> collectingHandler(final ImmutableCollection.Builder<TxLogRecord> theCollection) {
		return new CollectionLogHandler<T>(theCollection);
	}

	public static class CollectionLogHandler<T extends Collection<TxLogRecord>> implements LogHandler {

		private final ImmutableCollection.Builder<TxLogRecord> mBuilder;

		private CollectionLogHandler(final ImmutableCollection.Builder<TxLogRecord> theBuilder) {
			mBuilder = theBuilder;
		}

		@Override
		public void handleRecord(TxLogRecord theRecord) {
			mBuilder.add(theRecord);
		}

		public T get() {
			// Each call builds a new collection holding every record added so far.
			return (T) mBuilder.build();
		}
	}
}
