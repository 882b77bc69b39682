/*
 * A TxLog that discards every record; flush and close do nothing, and it holds no state.
 */
package com.selrobex.tx.api.logging.impl;

import com.selrobex.tx.api.logging.TxLog;
import com.selrobex.tx.api.logging.TxLogRecord;

final class NoOpTxLog implements TxLog {
    @Override
    public void append(TxLogRecord theRecord) {

    }

    @Override
    public void flush() {

    }

    @Override
    public void close() {

    }
}
