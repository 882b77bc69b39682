/*
 * Discards every record: append returns the same log for chaining, and flush and close do nothing.
 */
package com.selrobex.tx.api.logging.impl;

import com.selrobex.tx.api.logging.TxLog;
import com.selrobex.tx.api.logging.TxLogRecord;

import java.io.IOException;

final class NoOpTxLog implements TxLog {

	@Override
	public TxLog append(TxLogRecord theRecord) {
		return this;
	}

	@Override
	public void flush() throws IOException {
	}

	@Override
	public void close() throws IOException {
	}
}
