/*
 * Exercises the disk B+tree over two page managers, a single-page one for tree data and a
 * multi-page one for keys. The cases are a key page filled exactly after another page was freed, a
 * bulk insert that is persisted and reopened, a buffered delete on an empty tree, and a range
 * whose exclusive end is the first quad of a page. Each tree is built by BPlusTreeFactory from an
 * SPO quad compressor and comparator, either new on two fresh key pages or from the IDs of those
 * pages.
 */
package com.selrobex.drasator.index.disk.btree;

import java.nio.file.Files;
import java.util.List;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.selrobex.common.collect.BufferList;
import com.selrobex.common.collect.BufferLists;
import com.selrobex.common.collect.SkippingIterator;
import com.selrobex.common.io.Page;
import com.selrobex.common.io.PageByteWriter;
import com.selrobex.common.io.PageManager;
import com.selrobex.common.io.disk.ChannelFile;
import com.selrobex.common.io.disk.DiskDirectory;
import com.selrobex.common.io.impl.PageManagerBuilder;
import com.selrobex.drasator.index.IndexComparators;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.IndexUpdater;
import com.selrobex.drasator.index.Quad;
import com.selrobex.drasator.index.Quads;
import com.selrobex.drasator.index.disk.compression.QuadCompressors;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The B+tree of the pure-Java disk index: quads loaded in key order (bulk inserts take sorted input) are read back after a reopen in that order,
 * across many pages, and lookups and range scans find them by key.
 */
public class BPlusTreeTest {

	/**
	 * Maps i to a distinct quad with X = i / 100 + 1 and Y = i % 100 + 1, so each X holds 100
	 * consecutive i. For example, i = 12345 gives (124, 46, 1), and ascending i is ascending SPO
	 * order.
	 */
	private static Quad quad(long i) {
		return Quads.create(i / 100 + 1, i % 100 + 1, 1);
	}

	/**
	 * Builds a manager with file size 1L << 20 and 4096-byte pages; theClear wipes existing
	 * content, so a reopen must pass false to see what was persisted.
	 */
	private static PageManager pages(DiskDirectory theDir, String theName, boolean theMultiPage, boolean theClear) throws Exception {
		PageManagerBuilder aBuilder = new PageManagerBuilder().fileName(theName).fileSize(1L << 20).pageSize(4096);
		aBuilder = theMultiPage ? aBuilder.multiPage() : aBuilder.singlePage();
		return (theClear ? aBuilder.clear() : aBuilder).build(theDir);
	}

	@Test
	public void keysDataFillingOnePageExactlyReadsBackWhole() throws Exception {
		final DiskDirectory aDir = new DiskDirectory(Files.createTempDirectory("btree"), new ChannelFile.Factory());
		try (PageManager aKeys = pages(aDir, "keys", true, true)) {
			final Page aPage = aKeys.newPage();
			// A second page gets 50 bytes and is then freed, so the exact-size write below happens
			// with a freed page in the manager.
			final Page aOld = aKeys.newPage();
			PageByteWriter aWriter = aOld.write();
			aWriter.write(new byte[50]);
			aWriter.flush();
			aKeys.freePage(aOld.getID());

			aWriter = aPage.write();
			// Writing exactly getMaxSize() bytes is the boundary case, and the read must return
			// all of them.
			aWriter.write(new byte[aPage.getMaxSize()]);
			aWriter.flush();
			assertEquals(aPage.getMaxSize(), aPage.read().length());
		}
	}

	@Test
	public void loadedQuadsReadBackInKeyOrder() throws Exception {
		final DiskDirectory aDir = new DiskDirectory(Files.createTempDirectory("btree"), new ChannelFile.Factory());
		final int aCount = 20000;
		final long aKeyPage;
		final long aPosPage;

		try (PageManager aPages = pages(aDir, "pages", false, true); PageManager aKeys = pages(aDir, "keys", true, true)) {
			final Page aKeys1 = aKeys.newPage();
			final Page aKeys2 = aKeys.newPage();
			// The IDs of the two key pages are kept because reopening the tree takes these IDs
			// instead of the pages.
			aKeyPage = aKeys1.getID();
			aPosPage = aKeys2.getID();
			final BPlusTree<Quad> aTree = BPlusTreeFactory.factory(QuadCompressors.sorted(IndexOrder.SPO), IndexComparators.Quads.SPO)
			                                              .pages(aPages).keys(aKeys1, aKeys2).buildNew();
			final IndexUpdater<Quad> aInsert = aTree.insert();
			for (long i = 0; i < aCount; i++) {
				aInsert.value(quad(i));
			}
			aInsert.finish();
			// persist is called before the managers close, and the reopened tree is expected to
			// find all 20000 quads.
			aTree.persist();
		}

		try (PageManager aPages = pages(aDir, "pages", false, false); PageManager aKeys = pages(aDir, "keys", true, false)) {
			final BPlusTree<Quad> aTree = BPlusTreeFactory.factory(QuadCompressors.sorted(IndexOrder.SPO), IndexComparators.Quads.SPO)
			                                              .pages(aPages).keys(aKeys, aKeyPage, aPosPage).build();
			assertEquals(aCount, aTree.size());

			final List<Quad> aAll = Lists.newArrayList(aTree.iterator());
			assertEquals(aCount, aAll.size());
			// Neighbours that strictly increase show both the key order and that no quad repeats.
			for (int i = 1; i < aAll.size(); i++) {
				assertTrue(IndexComparators.Quads.SPO.compare(aAll.get(i - 1), aAll.get(i)) < 0);
			}

			assertTrue(aTree.contains(quad(12345)));
			// Every inserted quad has Z = 1, so a key with Z = 2 must be missing.
			assertFalse(aTree.contains(Quads.create(1, 1, 2)));

			// a range scan starts at the first quad not below its lower bound
			try (SkippingIterator<Quad> aRange = aTree.iterator(Quads.create(51, 0, 0), Quads.create(52, 0, 0))) {
				// The bounds (51, 0, 0) and (52, 0, 0) cover X = 51 only, which i = 5000 to 5099
				// produce, so 100 quads are expected.
				int aInRange = 0;
				while (aRange.hasNext()) {
					assertEquals(51, aRange.next().getX());
					aInRange++;
				}
				assertEquals(100, aInRange);
			}
		}
	}

	@Test
	public void bufferedDeleteOnEmptyTreeAddsNothing() throws Exception {
		final DiskDirectory aDir = new DiskDirectory(Files.createTempDirectory("btree"), new ChannelFile.Factory());
		try (PageManager aPages = pages(aDir, "pages", false, true); PageManager aKeys = pages(aDir, "keys", true, true)) {
			final BPlusTree<Quad> aTree = BPlusTreeFactory.factory(QuadCompressors.sorted(IndexOrder.SPO), IndexComparators.Quads.SPO)
			                                              .pages(aPages).keys(aKeys.newPage(), aKeys.newPage()).buildNew();
			// Ten quads are buffered and deleted through values although the tree holds none of
			// them, so the size must stay 0.
			final BufferList<Quad> aBuffer = BufferLists.unlimited(10);
			for (long i = 0; i < 10; i++) {
				aBuffer.add(quad(i));
			}
			final IndexUpdater<Quad> aDelete = aTree.delete();
			aDelete.values(aBuffer);
			aDelete.finish();

			assertEquals(0, aTree.size());
		}
	}

	@Test
	public void rangeEndingAtTheFirstQuadOfAPageExcludesIt() throws Exception {
		final DiskDirectory aDir = new DiskDirectory(Files.createTempDirectory("btree"), new ChannelFile.Factory());
		try (PageManager aPages = pages(aDir, "pages", false, true); PageManager aKeys = pages(aDir, "keys", true, true)) {
			final BPlusTree<Quad> aTree = BPlusTreeFactory.factory(QuadCompressors.sorted(IndexOrder.SPO), IndexComparators.Quads.SPO)
			                                              .pages(aPages).keys(aKeys.newPage(), aKeys.newPage()).buildNew();
			final IndexUpdater<Quad> aInsert = aTree.insert();
			for (long i = 0; i < 20000; i++) {
				aInsert.value(quad(i));
			}
			aInsert.finish();

			// the end bound is exclusive, also when it is the first quad of a page
			final Quad aEnd = Iterables.get(aTree.getKeys(), 1).key;
			// Element 1 of getKeys is taken as the first quad of the second page, and the scan
			// from quad(0) must stop before it.
			try (SkippingIterator<Quad> aRange = aTree.iterator(quad(0), aEnd)) {
				while (aRange.hasNext()) {
					assertTrue(IndexComparators.Quads.SPO.compare(aRange.next(), aEnd) < 0);
				}
			}
		}
	}
}
