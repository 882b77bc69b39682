/*
 * Discards every record, reporting success from append, while flush and close do nothing.
 */
package com.selrobex.tx.api.logging.impl;

import com.selrobex.tx.api.logging.TxLog;
import com.selrobex.tx.api.logging.TxLogRecord;

final class NoOpTxLog implements TxLog {

	@Override
	public boolean append(TxLogRecord theRecord) {
		return true;
	}

	@Override
	public void flush() {
	}

	@Override
	public void close() {
	}
}
