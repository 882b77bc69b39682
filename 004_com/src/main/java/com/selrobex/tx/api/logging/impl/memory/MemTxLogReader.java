package com.selrobex.tx.api.logging.impl.memory;

import com.selrobex.tx.api.logging.LogHandler;
import com.selrobex.tx.api.logging.TxLogRecord;
import com.selrobex.tx.api.logging.io.TxLogReader;
import com.google.common.io.ByteSource;

import java.io.IOException;

/**
 * A {@link TxLogReader} for in memory logs.  Will ignore input data and just read directly from underlying List.
 *
 */
public final class MemTxLogReader implements TxLogReader<ByteSource, LogHandler> {

	private final MemTxLog mLog;

	public MemTxLogReader(MemTxLog theLog) {
		mLog = theLog;
	}

	/**
	 * The source is ignored, and so is the handler's return value. Every record is always
	 * delivered, unlike the disk readers.
	 */
	@Override
	public void read(ByteSource theSource, LogHandler theHandler) throws IOException {
		for (TxLogRecord aLogRecord : mLog) {
			theHandler.handleRecord(aLogRecord);
		}
	}
}
