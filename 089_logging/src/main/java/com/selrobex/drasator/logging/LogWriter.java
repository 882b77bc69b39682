package com.selrobex.drasator.logging;

import com.selrobex.drasator.KernelEvent;

import java.io.Closeable;
import java.io.IOException;

/**
 * Receives only the events that passed its log's filter. Closing it must release the underlying
 * output.
 */
public interface LogWriter extends Closeable {

	/**
	 * Appends the given event to this writer.
	 *
	 * @param theEvent the Drasator kernel event
	 */
	void write(final KernelEvent theEvent) throws IOException;

}
