package com.selrobex.drasator.index.disk;

import com.selrobex.common.io.Directory;
import com.selrobex.common.io.Page;
import com.selrobex.common.io.PageManager;
import com.selrobex.common.io.impl.PageManagerBuilder;
import com.selrobex.common.io.impl.PageNotFoundException;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.IndexOrders;
import com.selrobex.drasator.index.NaryIndexType;
import com.selrobex.drasator.index.disk.btree.BPlusTreeBuilderFactory;
import com.selrobex.drasator.index.disk.btree.BPlusTreeFactory;
import com.selrobex.drasator.index.disk.btree.KeysIO;
import com.selrobex.drasator.index.disk.btree.impl.PagedKeysIO;
import com.selrobex.drasator.index.disk.compression.SortedDataCompressor;

import java.io.IOException;

/**
 * Contains static utility methods for use with disk index implementations.
 */
public final class DiskIndexUtils {

	private DiskIndexUtils() {
	}

	/**
	 * Opens the values file with the default page manager settings and does not clear it.
	 */
	public static PageManager createPages(final Directory theDirectory) throws IOException {
		return createDefaultValuesPageManagerBuilder().build(theDirectory);
	}

	public static PageManager createKeys(final Directory theDirectory) throws IOException {
		return createDefaultKeysPageManagerBuilder().build(theDirectory);
	}

	/**
	 * Clears the values file; unlike createClearKeys, no pages are reserved afterwards.
	 */
	public static PageManager createClearPages(final Directory theDirectory) throws IOException {
		return createDefaultValuesPageManagerBuilder().clear().build(theDirectory);
	}

	/**
	 * After clearing, the fixed key and positions pages are reserved first. Without this, the ids
	 * from getKeyPage would name pages that were never allocated.
	 */
	public static PageManager createClearKeys(final Directory theDirectory) throws IOException {
		final PageManager aKeys = createDefaultKeysPageManagerBuilder().clear().build(theDirectory);
		reserveKeyPages(aKeys);
		return aKeys;
	}

	/**
	 * Every setting is an option default rather than a per-database value. Values are
	 * memory-mapped per MMAP_PAGES and use single-page mode.
	 */
	private static PageManagerBuilder createDefaultValuesPageManagerBuilder() {
		return new PageManagerBuilder().fileName(DiskOptions.PAGES_FILENAME.getDefaultValue())
		                               .memMapPages(DiskOptions.MMAP_PAGES.getDefaultValue())
		                               .singlePage()
		                               .fileSize(DiskOptions.FILESIZE.getDefaultValue())
		                               .pageSize(DiskOptions.PAGESIZE.getDefaultValue());
	}

	/**
	 * Unlike values, the keys file is never memory-mapped and uses multi-page mode.
	 */
	private static PageManagerBuilder createDefaultKeysPageManagerBuilder() {
		return new PageManagerBuilder().fileName(DiskOptions.KEYS_FILENAME.getDefaultValue())
		                               .memMapPages(false)
		                               .multiPage()
		                               .fileSize(DiskOptions.FILESIZE.getDefaultValue())
		                               .pageSize(DiskOptions.PAGESIZE.getDefaultValue());
	}

	/**
	 * Keys pages is a persistent multipage file and it must be aware of all the keys and positions pageIndexes because
	 * those are where the persistent data is stored. The keys pages must always be the first pages in the file and the
	 * pages are allocated in a well-known order: each index order gets its keys page followed by its positions page.
	 */
	public static void reserveKeyPages(final PageManager theKeys) throws IOException {
		// reserve a keys page and a positions page for every index order, once for DIFF_REM and once for the other types
		final int n = 4 * (IndexOrder.values().length);

		// Called right after a clear, so these become the first n pages of the keys file, in
		// order.
		for (int i = 0; i < n; i++) {
			theKeys.newPage();
		}
	}

	/**
	 * Retrieve the pageIndex id of the keys pages for the given order and type
	 */
	public static long getKeyPage(final IndexOrder theOrder, final NaryIndexType theType) {
		// two pages per index order (keys, then positions); DIFF_REM pages come after those of all other types
		final int aPage = theOrder.ordinal() * 2;
		// Example with 6 orders: ordinal 3 gives keys page 6. A DIFF_REM index of that order gives
		// 6 + 12 = 18.
		return theType != NaryIndexType.DIFF_REM ? aPage : aPage + (IndexOrder.values().length * 2);
	}

	/**
	 * Retrieve the pageIndex id of the positions pages for the given order and type
	 */
	public static long getPositionsPage(final IndexOrder theOrder, final NaryIndexType theType) {
		// The positions page always directly follows its keys page, e.g. 6 then 7.
		return getKeyPage(theOrder, theType) + 1;
	}

	/**
	 * Return the configured keys retriever.
	 */
	public static final <T> KeysIO<T> getKeysIO(final Page theKeysPage,
	                                                                       final Page thePositionsPage,
	                                                                       final SortedDataCompressor<T> theCompressor) {
		return new PagedKeysIO<T>(theKeysPage, thePositionsPage, theCompressor);
	}

	/**
	 * Return the configured keys retriever.
	 * 
	 * @param theKeys
	 *            the page manager for the keys
	 * @param theOrder
	 *            the order of the index
	 * @param theType
	 *            the type of the index
	 * @throws IOException
	 *             whenever an error occurs
	 */
	public static final <T> KeysIO<T> getKeysIO(final PageManager theKeys,
	                                                                       final IndexOrder theOrder,
	                                                                       final NaryIndexType theType) throws PageNotFoundException, IOException {
		final Page aKeyPage = theKeys.getPage(getKeyPage(theOrder, theType), true);
		final Page aPosPage = theKeys.getPage(getPositionsPage(theOrder, theType), true);

		// The compressor is picked by order. treeBuilder and treeFactory pick the same one, so
		// keys and tree data stay readable together.
		final SortedDataCompressor<T> aCompressor = IndexOrders.getCompression(theOrder);

		return getKeysIO(aKeyPage, aPosPage, aCompressor);
	}

	/**
	 * Create a {@link BPlusTreeBuilderFactory builder} for the base index of the given order.
	 */
	public static <T> BPlusTreeBuilderFactory<T> treeBuilder(final PageManager theKeys, final IndexOrder theOrder) throws IOException {
		return treeBuilder(theKeys, theOrder, NaryIndexType.BASE);
	}

	/**
	 * Create a {@link BPlusTreeBuilderFactory builder} for the index of the given order and type.
	 */
	public static <T> BPlusTreeBuilderFactory<T> treeBuilder(final PageManager theKeys,
	                                                   final IndexOrder theOrder,
	                                                   final NaryIndexType theType) throws IOException {
		final KeysIO<T> aKeysIO = getKeysIO(theKeys, theOrder, theType);

		return treeBuilder(aKeysIO, theOrder);
	}

	/**
	 * Create a {@link BPlusTreeBuilderFactory builder} with the given keys and the comparator and compression of the order.
	 */
	public static <T> BPlusTreeBuilderFactory<T> treeBuilder(final KeysIO<T> theKeys, final IndexOrder theOrder) throws IOException {
		// Comparator and compressor both come from the order, so a given KeysIO must have been
		// made for that same order.
		return BPlusTreeBuilderFactory.<T> factory().comparator(IndexOrders.<T> getComparator(theOrder))
		                                      .compressor(IndexOrders.<T> getCompression(theOrder))
		                                      .keys(theKeys);
	}

	/**
	 * Counterpart of treeBuilder: reads an existing tree of the given order and type rather than
	 * building one.
	 */
	public static <T> BPlusTreeFactory<T> treeFactory(final PageManager theKeys,
	                                                          final IndexOrder theOrder,
	                                                          final NaryIndexType theType) throws IOException {
		final KeysIO<T> aKeysIO = getKeysIO(theKeys, theOrder, theType);

		return BPlusTreeFactory.<T> factory().comparator(IndexOrders.<T> getComparator(theOrder))
		                                     .compressor(IndexOrders.<T> getCompression(theOrder))
		                                     .keys(aKeysIO);
	}
}
