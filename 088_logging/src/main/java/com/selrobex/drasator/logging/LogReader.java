package com.selrobex.drasator.logging;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.drasator.KernelEvent;

import java.io.IOException;
import java.io.InputStream;

/**
 * Each implementation decodes one log encoding into kernel events. The returned iterator should be
 * closed.
 */
public interface LogReader {
	/**
	 * Read a log stream
	 *
	 * @param theStream the input stream of log content
	 * @return an iteration of log events
	 */
	CloseableIterator<KernelEvent<?>> read(InputStream theStream) throws IOException;
}
