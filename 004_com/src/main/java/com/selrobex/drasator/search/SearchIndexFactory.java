package com.selrobex.drasator.search;

import com.selrobex.common.base.Options;

import java.io.IOException;
import java.nio.file.Path;

/**
 * create(Path) may fail with IOException while writing a new index. open reports failures only as
 * SearchException.
 */
public interface SearchIndexFactory {

	/**
	 * Create a search index from the given options
	 */
	SearchIndex create(Options theOptions) throws SearchException;

	/**
	 * Create a new search index written to disk at the given location
	 */
	SearchIndex create(Path theLocation, Options theOptions)     // NOPMD
			throws SearchException, IOException;

	/**
	 * Open the given index at the given location
	 */
	SearchIndex open(Path theLocation, Options theOptions)       // NOPMD
			throws SearchException;
}
