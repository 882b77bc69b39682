package com.selrobex.common.io;

import java.io.Closeable;
import java.io.Flushable;
import java.io.IOException;

/**
 * One file of a {@link PageManager}, holding a run of pages after a header.
 */
public interface PagedFile extends Closeable, Flushable {

	/**
	 * The index of this file in its manager.
	 */
	int getID();

	int getPageSize();

	PageManager getManager();

	int getNumberOfPages();

	IOFile getFile();

	/**
	 * The page with the given number within this file.
	 *
	 * @throws com.selrobex.common.io.impl.PageNotFoundException if the file holds no such page
	 */
	Page getPage(int thePageNumber) throws IOException;

	/**
	 * Adds a page to the file, or returns null when the file is full.
	 */
	Page newPage() throws IOException;

	/**
	 * Empties the file.
	 */
	void clear() throws IOException;

	/**
	 * Makes the page count cover the given page number.
	 *
	 * @return whether the count changed
	 */
	boolean repair(int theMaxPage) throws IOException;
}
