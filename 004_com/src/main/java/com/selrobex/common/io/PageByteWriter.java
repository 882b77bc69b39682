package com.selrobex.common.io;

import java.io.IOException;

/**
 * Writes the data of a {@link Page}; nothing reaches the page until {@link #flush()}.
 */
public interface PageByteWriter extends FlushableByteWriter {

	/**
	 * Limits the bytes of the page, header included, that writes may fill; writes past it overflow.
	 */
	void limit(int thePageLimit);

	/**
	 * Starts writing, empty, to another page of the same size.
	 */
	void reset(Page thePage) throws IllegalArgumentException;

	@Override
	void flush() throws IOException;
}
