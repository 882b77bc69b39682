package com.selrobex.tx.api.logging;

import java.io.Closeable;
import java.io.Flushable;
import java.io.IOException;

/**
 * The basic api for a (tx) log implementation.
 */
public interface TxLog extends Closeable, Flushable {

	/**
	 * Append the given record to the end of the log
	 */
	public void append(TxLogRecord theRecord) throws IOException;
	
	/**
	 * Flush any changes in the log to permanent storage.
	 */
	@Override
	public void flush() throws IOException;
	
	/**
	 * Close the log; this shall write any/all pending changes to permanent storage and close underlying resources
	 */
	@Override
	public void close() throws IOException;
}
