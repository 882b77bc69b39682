package com.selrobex.drasator.plan.index;

import com.selrobex.common.io.Directory;
import com.selrobex.common.io.mem.MemDirectory;

/**
 * A {@link BGPIndexCache} kept in memory
 *
 */
public final class MemBGPIndexCache extends AbstractBGPIndexCache {
	/**
	 * @see com.selrobex.drasator.plan.index.AbstractBGPIndexCache#createDirectory()
	 */
	@Override
	protected Directory createDirectory() {
		// Each index gets its own in-memory directory, and nothing is written to disk.
		return new MemDirectory();
	}
}
