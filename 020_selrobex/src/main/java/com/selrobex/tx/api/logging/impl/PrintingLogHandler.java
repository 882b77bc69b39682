/*
 * Writes a readable line for each handled record to a stream or file, and on close prints the
 * number of Started records seen as a transaction total. Only a writer opened from a path is
 * closed; a caller's stream is flushed and left open.
 */
package com.selrobex.tx.api.logging.impl;

import com.selrobex.tx.api.logging.ClosableLogHandler;
import com.selrobex.tx.api.logging.TxLogRecord;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;

public class PrintingLogHandler implements ClosableLogHandler {

	protected final PrintWriter mPrintWriter;

	/**
	 * Counts Started records, i.e. transactions begun, for the summary.
	 */
	protected int mTxCount = 0;

	/**
	 * True only when the writer wraps a file this handler opened.
	 */
	private final boolean mClose;

	public PrintingLogHandler(OutputStream theOut) {
		mPrintWriter = new PrintWriter(new OutputStreamWriter(theOut));
		mClose = false;
	}

	public PrintingLogHandler(Path theOutput) {
		try {
			mPrintWriter = new PrintWriter(Files.newOutputStream(theOutput));
			mClose = true;
		}
		catch (IOException theE) {
			// An opening failure is rethrown unchecked since the constructor declares no
			// IOException.
			throw new RuntimeException(theE);
		}
	}

	@Override
	public void handleRecord(TxLogRecord theRecord) {

		printRecord(theRecord);

		mPrintWriter.println();

		if (theRecord.getType() == TxLogRecord.RecordType.Started) {
			mTxCount++;
		}
	}

	protected void printRecord(TxLogRecord theRecord) {
		mPrintWriter.printf("Type: %-8s", theRecord.getType());

		if (theRecord.getTxId() != TxLogRecord.NO_ID) {
			// Pads to five digits, e.g. tx 42 prints as 00042.
			mPrintWriter.printf(" TxId: %05d", theRecord.getTxId());
		}

		if (theRecord.hasValidTimestamp()) {
			mPrintWriter.printf(" Timestamp: %s", Instant.ofEpochMilli(theRecord.getLogTimestamp()));
		}
		else {
			// Timestamps below the validity threshold are printed as a raw number instead of an
			// instant.
			mPrintWriter.printf(" LogId: %s", theRecord.getLogTimestamp());
		}

		if (theRecord.getUUID().isPresent()) {
			mPrintWriter.printf(" UUID: %s", theRecord.getUUID().get());
		}

		if (theRecord.getData().isPresent()) {
			mPrintWriter.println();
			mPrintWriter.printf("\t\tData: %s", theRecord.getData().get());
		}
	}

	private void printSummary() {
		mPrintWriter.println();
		mPrintWriter.printf("Total: %d transaction(s)%n", mTxCount);
	}

	@Override
	public void close() {
		printSummary();

		if (mClose) {
			mPrintWriter.close();
		}
		else {
			mPrintWriter.flush();
		}
	}
}
