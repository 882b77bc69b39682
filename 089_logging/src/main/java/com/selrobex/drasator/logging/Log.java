package com.selrobex.drasator.logging;

import com.selrobex.drasator.KernelEvent;

import java.io.Closeable;
import java.io.IOException;

/**
 * A generic log. A {@code Log} receives {@link KernelEvent kernel events} and writes them out.
 */
public interface Log extends Closeable {

	/**
	 * Called for every kernel event. Each implementation decides which events it keeps.
	 */
	void log(final KernelEvent theEvent) throws IOException;
}
