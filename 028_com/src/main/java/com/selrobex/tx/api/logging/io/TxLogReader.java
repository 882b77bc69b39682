package com.selrobex.tx.api.logging.io;

import com.selrobex.tx.api.logging.LogHandler;

import java.io.IOException;

/**
 * <p>Read in the entries from a Log</p>
 *
 */
public interface TxLogReader<T> {

	/**
	 * Read the given source with the supplied log handler to handle the incoming entries on the log
	 *
	 * @param theSource the source
	 * @param theHandler the handler
	 * @throws java.io.IOException
	 */
	void read(T theSource, LogHandler theHandler) throws IOException;
}
