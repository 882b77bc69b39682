package com.selrobex.common.io;

import java.io.IOException;

/**
 * A fixed-size block of a {@link PagedFile}, identified by an id unique within its {@link PageManager}.
 */
public interface Page {

	long getID();

	/**
	 * The number of data bytes the page holds, its size less its header.
	 */
	int getMaxSize();

	PageManager getManager();

	/**
	 * A reader over the data of the page.
	 */
	ByteReader read() throws IOException;

	/**
	 * A writer that replaces the data of the page when it is flushed.
	 */
	PageByteWriter write() throws IOException;

	/**
	 * A writer that adds to the data of the page when it is flushed.
	 */
	PageByteWriter append() throws IOException;

	/**
	 * Creates the pages of a {@link PagedFile}.
	 */
	interface Factory {

		Page create(PagedFile theFile, long theFilePosition, long theID);

		/**
		 * The bytes of each page the page keeps for its own header.
		 */
		int getReservedPageSize();
	}
}
