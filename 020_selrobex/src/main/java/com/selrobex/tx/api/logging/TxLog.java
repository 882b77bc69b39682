/*
 * Contract for a transaction log that accepts appended records and, like a stream, can be flushed
 * and closed.
 */
package com.selrobex.tx.api.logging;

import java.io.Closeable;
import java.io.Flushable;
import java.io.IOException;

public interface TxLog extends Closeable, Flushable {

	boolean append(TxLogRecord theRecord) throws IOException;

	@Override
	void flush() throws IOException;

	@Override
	void close() throws IOException;
}
