/*
 * Builds disk-backed external sorters for index orders, all drawing on one page file opened by the
 * constructor from metadata settings. Each sorter gets its own temporary manager from that file,
 * the shared estimated-size option, and the order's compression and comparator. Closing the
 * factory closes the shared page file.
 */
package com.selrobex.drasator.index.disk.rocks;

import com.selrobex.common.base.Options;
import com.selrobex.common.io.PageManager;
import com.selrobex.common.io.disk.DiskDirectory;
import com.selrobex.common.io.impl.PageManagerBuilder;
import com.selrobex.drasator.index.ExternalSorter;
import com.selrobex.drasator.index.IndexOptions;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.IndexOrders;
import com.selrobex.drasator.index.IndexUpdateOptions;
import com.selrobex.drasator.index.disk.DiskOptions;
import com.selrobex.drasator.index.disk.btree.impl.DiskExternalSorter;
import com.selrobex.drasator.metadata.Metadata;
import com.google.common.primitives.Ints;

import java.io.IOException;

public class ExternalSorterFactory implements AutoCloseable {

	private final PageManager mPages;
	private final Options mOptions;

	public ExternalSorterFactory(DiskDirectory theDirectory, Metadata theOptions) throws IOException {
		mPages = new PageManagerBuilder().fileName(theOptions.get(DiskOptions.PAGES_FILENAME))
				                          .singlePage()
				                          .fileSize(theOptions.get(DiskOptions.FILESIZE))
				                          .pageSize(theOptions.get(DiskOptions.PAGESIZE))
				                          .clear()
				                          .build(theDirectory);

		// The long estimate is clamped to int range, so 5,000,000,000 becomes Integer.MAX_VALUE
		// instead of wrapping negative.
		final int aEstimatedSize = Ints.saturatedCast((long) theOptions.get(IndexOptions.BULK_LOADER_ESTIMATED_SIZE));

		mOptions = Options.of(IndexUpdateOptions.ESTIMATED_SIZE, aEstimatedSize);
	}

	public <T> ExternalSorter<T> createSorter(IndexOrder theOrder) {
		try {
			// A new temporary manager is made for each call, so separate sorters do not share one.
			return new DiskExternalSorter<T>(mPages.createTempManager(), mOptions, IndexOrders.getCompression(theOrder), IndexOrders.getComparator(theOrder));
		}
		catch (IOException e) {
			// The IOException is wrapped unchecked because createSorter declares no checked
			// exceptions.
			throw new RuntimeException(e);
		}
	}

	@Override
	public void close() throws IOException {
		mPages.close();
	}
}
