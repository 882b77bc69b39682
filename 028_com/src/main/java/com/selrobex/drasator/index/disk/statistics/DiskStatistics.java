package com.selrobex.drasator.index.disk.statistics;

import com.selrobex.common.io.disk.DiskDirectory;

import java.io.Closeable;

/**
 * Interface for {@link com.selrobex.drasator.index.statistics.Statistics} disk-based implementations
 *
 */
public interface DiskStatistics extends Closeable {

	/**
	 * @return the Directory where the index is located
	 */
	DiskDirectory getLocation();

	/**
	 * Does the cleanup of the data. Should be used before closing/disposing the data
	 */
	void cleanup();

}
