/*
 * Creates bulk loaders from metadata, with one method for an in-memory index marked @Memory and
 * one for an on-disk index marked @Disk.
 */
package com.selrobex.drasator.index;

import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.spi.annotations.Disk;
import com.selrobex.drasator.spi.annotations.Memory;

public interface IndexBulkLoaderFactory {

	@Memory
	IndexBulkLoader createMemIndexBulkLoader(final Metadata theMetadata) throws IndexException;

	@Disk
	IndexBulkLoader createDiskIndexBulkLoader(final Metadata theMetadata) throws IndexException;
}
