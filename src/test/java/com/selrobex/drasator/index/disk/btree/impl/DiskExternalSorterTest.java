/*
 * Checks that DiskExternalSorter, fed 10000 quads in scrambled order, returns each of them from
 * sort exactly once and in strictly increasing SPO order. The sorter works in a temp manager
 * created from a single-page manager and is closed in a finally block whatever the assertions do.
 */
package com.selrobex.drasator.index.disk.btree.impl;

import java.nio.file.Files;
import java.util.Iterator;

import com.selrobex.common.base.Options;
import com.selrobex.common.io.PageManager;
import com.selrobex.common.io.disk.ChannelFile;
import com.selrobex.common.io.disk.DiskDirectory;
import com.selrobex.common.io.impl.PageManagerBuilder;
import com.selrobex.drasator.index.IndexComparators;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.IndexUpdateOptions;
import com.selrobex.drasator.index.Quad;
import com.selrobex.drasator.index.Quads;
import com.selrobex.drasator.index.disk.compression.QuadCompressors;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The external sorter of the disk index's bulk loads: quads added out of order, spilling over many buckets, come
 * back in key order, each once.
 */
public class DiskExternalSorterTest {

	@Test
	public void spilledBucketsMergeInKeyOrder() throws Exception {
		final DiskDirectory aDir = new DiskDirectory(Files.createTempDirectory("sorter"), new ChannelFile.Factory());
		final int aCount = 10000;
		try (PageManager aPages = new PageManagerBuilder().fileName("sort").fileSize(1L << 20).pageSize(4096).singlePage().clear().build(aDir)) {
			// An ESTIMATED_SIZE of 500 against 10000 added values makes the input far larger than
			// the estimate.
			final DiskExternalSorter<Quad> aSorter = new DiskExternalSorter<>(aPages.createTempManager(),
			                                                                 Options.of(IndexUpdateOptions.ESTIMATED_SIZE, 500),
			                                                                 QuadCompressors.sorted(IndexOrder.SPO),
			                                                                 IndexComparators.Quads.SPO);
			try {
				// a permutation of 0..aCount-1, since 7919 and aCount are coprime
				for (long i = 0; i < aCount; i++) {
					// For example, i = 1 gives 7919 and i = 2 gives 15838 % 10000 = 5838; each key
					// then becomes a quad with X = key / 100 + 1 and Y = key % 100 + 1.
					final long aKey = (i * 7919) % aCount;
					aSorter.value(Quads.create(aKey / 100 + 1, aKey % 100 + 1, 1));
				}
				aSorter.finish();
				assertEquals(aCount, aSorter.size());

				final Iterator<Quad> aSorted = aSorter.sort();
				Quad aPrevious = null;
				int aSeen = 0;
				while (aSorted.hasNext()) {
					final Quad aNext = aSorted.next();
					if (aPrevious != null) {
						assertTrue(IndexComparators.Quads.SPO.compare(aPrevious, aNext) < 0);
					}
					// The previous quad is copied into a new record rather than kept, so the
					// comparison does not rely on the sorter leaving a returned object unchanged
					// after next is called again.
					aPrevious = Quads.create(aNext.getX(), aNext.getY(), aNext.getZ(), aNext.getContext());
					aSeen++;
				}
				assertEquals(aCount, aSeen);
			}
			finally {
				aSorter.close();
			}
		}
	}
}
