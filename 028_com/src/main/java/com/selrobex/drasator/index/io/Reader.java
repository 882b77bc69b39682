package com.selrobex.drasator.index.io;

import com.selrobex.drasator.index.Index;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexLimit;

import java.io.File;
import java.io.IOException;

/**
 * <p>A reader which can read Drasator databases from a directory</p>
 * 
 */
public interface Reader {

	/**
	 * Returns the version this reader can read
	 * 
	 * @return  the version this reader can read
	 */
	long version();

	/**
	 * Reports whether a stored index of the given version is accepted by this reader. It may
	 * accept versions other than the one version() returns.
	 */
	boolean canRead(long theVersion);

	/**
	 * Read the existing index from the index directory
	 *
	 * @param theDirectory      the directory the index is stored within, not NULL
	 * @param theLimit          the maximum size (quads and symbols) of the index
	 *
	 * @return                  the fully loaded index
	 *
	 * @throws IOException      if there is a problem reading the index
	 * @throws IndexException   if the index is an invalid format
	 */
	Index read(File theDirectory, IndexLimit theLimit) throws IOException, IndexException;
}
