/*
 * Keeps written events in memory by appending them to a list, either a new one or one supplied by
 * the caller.
 */
package com.selrobex.drasator.logging.mem;

import com.selrobex.drasator.KernelEvent;
import com.selrobex.drasator.logging.LogWriter;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.List;

public final class MemLogWriter implements LogWriter {

	private final List<KernelEvent> mList;

	public MemLogWriter() {
		this(Lists.newArrayList());
	}

	public MemLogWriter(List<KernelEvent> theList) {
		mList = theList;
	}

	@Override
	public void write(KernelEvent theEvent) throws IOException {
		mList.add(theEvent);
	}

	@Override
	public void close() throws IOException {
		// Empties the list, including a caller-supplied one.
		mList.clear();
	}
}
