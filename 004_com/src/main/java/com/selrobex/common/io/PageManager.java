package com.selrobex.common.io;

import java.io.Closeable;
import java.io.Flushable;
import java.io.IOException;

/**
 * Hands out fixed-size {@link Page}s stored in a series of files, and takes freed pages back for reuse.
 * Page ids run from 0 over all the files in order.
 */
public interface PageManager extends Closeable, Flushable {

	/**
	 * An id unique among the page managers of this process.
	 */
	int getID();

	int getPageSize();

	int getMaxNumberPagesPerFile();

	int getFreePageCount();

	/**
	 * The page with the given id.
	 *
	 * @throws com.selrobex.common.io.impl.PageNotFoundException if there is no such page
	 */
	Page getPage(long theID) throws IOException;

	/**
	 * The page with the given id, allocating pages up to it if {@code create} and it does not exist.
	 */
	Page getPage(long theID, boolean create) throws IOException;

	/**
	 * A page to write to: a freed page if there is one, else a new one.
	 */
	Page newPage() throws IOException;

	/**
	 * Hands a page back for reuse.
	 */
	void freePage(long thePageID);

	/**
	 * The number of pages allocated.
	 */
	long size();

	/**
	 * The number of pages allocated, in use or free.
	 */
	default long getTotalPageCount() {
		return size();
	}

	/**
	 * Removes every page.
	 */
	void clear() throws IOException;

	/**
	 * Makes the page counts of the files cover the given page id.
	 *
	 * @return whether a count changed
	 */
	boolean repair(long theMaxPage) throws IOException;

	/**
	 * A cleared page manager with the same settings, in the temporary directory.
	 */
	PageManager createTempManager() throws IOException;
}
