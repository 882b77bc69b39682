/*
 * Manages the B+ trees of one disk index, which share two page managers built in one directory. A
 * single-page manager holds tree pages, and a multi-page manager holds key and position data.
 * Factory methods open the existing files or clear them first. createCollection builds a tree from
 * a spec's key and position pages plus the shared tree pages, and createSorter returns an external
 * sorter over temporary pages. freeUnusedPages marks each page referenced by the given trees' keys
 * and frees the rest, once per forest, while flush and close act on both managers.
 */
package com.selrobex.drasator.index.disk.btree;

import com.codahale.metrics.MetricRegistry;
import com.selrobex.common.base.AutoCloser;
import com.selrobex.common.base.Options;
import com.selrobex.common.io.Directory;
import com.selrobex.common.io.Page;
import com.selrobex.common.io.PageManager;
import com.selrobex.common.io.disk.ChannelFile;
import com.selrobex.common.io.disk.DiskDirectory;
import com.selrobex.common.io.impl.PageManagerBuilder;
import com.selrobex.drasator.index.ExternalSorter;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexedCollectionManager;
import com.selrobex.drasator.index.IndexedCollectionSpec;
import com.selrobex.drasator.index.disk.DiskIndexUtils;
import com.selrobex.drasator.index.disk.DiskOptions;
import com.selrobex.drasator.index.disk.btree.impl.DiskExternalSorter;
import com.selrobex.drasator.metadata.Metadata;
import com.google.common.base.Stopwatch;

import java.io.Flushable;
import java.io.IOException;
import java.nio.file.Path;
import java.util.BitSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class BPlusForest implements Flushable, IndexedCollectionManager {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(BPlusForest.class);
	
	private final Metadata mOptions;

    private final Directory mDirectory;

	private final PageManager mPages;

    private final PageManager mKeys;

    /**
     * Set at the start of the first freeUnusedPages call, even if that scan later fails, so every
     * later call only logs an error.
     */
    private boolean mFreed = false;

    private final MetricRegistry mMetricRegistry;
    
    /**
     * Private; instances come only from createForest or createClearForest.
     */
    private BPlusForest(final Metadata theOptions,
    		final Directory theDirectory,
                        final PageManager thePages,
                        final PageManager theKeys,
                        final MetricRegistry theMetricRegistry) {

        mOptions = theOptions;
        mDirectory = theDirectory;
		mPages = thePages;
        mKeys = theKeys;
        mMetricRegistry = theMetricRegistry;
    }



    public static BPlusForest createForest (final Path theDirectory, Metadata theOptions,
                                            MetricRegistry theMetricRegistry) throws IOException {
        return createForest(new DiskDirectory(theDirectory, new ChannelFile.Factory()), theOptions, theMetricRegistry);
    }

    public static BPlusForest createForest(final DiskDirectory theDirectory,
                                           Metadata theOptions,
                                           MetricRegistry theMetricRegistry) throws IOException {
        // The pages manager is built first; if building the keys manager then throws, pages is
        // closed with its close error suppressed into the original exception, so it is not left
        // open.
        final PageManager aPages = createPages(theOptions).build(theDirectory);
        try {
            return new BPlusForest(theOptions,
                                   theDirectory,
                                   aPages,
                                   createKeys(theOptions).build(theDirectory),
                                   theMetricRegistry);
        }
        catch (IOException e) {
            AutoCloser.closeSuppressedBy(e, aPages);
            throw e;
        }
    }

    public static BPlusForest createClearForest(final DiskDirectory theDirectory,
                                                Metadata theOptions,
                                                MetricRegistry theMetricRegistry) throws IOException {
        // Same as createForest except that both builders are told to clear before building.
        return new BPlusForest(theOptions,
                               theDirectory,
                               createPages(theOptions).clear().build(theDirectory),
                               createKeys(theOptions).clear().build(theDirectory),
                               theMetricRegistry);
    }

    /**
     * Both managers take FILESIZE and PAGESIZE from the same options and differ only in file name
     * and in single- versus multi-page mode.
     */
    private static PageManagerBuilder createPages(Metadata theOptions) {
        return new PageManagerBuilder()
                        .fileName(theOptions.get(DiskOptions.PAGES_FILENAME))
                        .singlePage()
                        .fileSize(theOptions.get(DiskOptions.FILESIZE))
                        .pageSize(theOptions.get(DiskOptions.PAGESIZE));
    }

    private static PageManagerBuilder createKeys(Metadata theOptions) {
        return new PageManagerBuilder()
                        .fileName(theOptions.get(DiskOptions.KEYS_FILENAME))
                        .multiPage()
                        .fileSize(theOptions.get(DiskOptions.FILESIZE))
                        .pageSize(theOptions.get(DiskOptions.PAGESIZE));
    }

    public Metadata getOptions() {
        return mOptions;
    }

    public PageManager getPages(){
        return mPages;
    }

    public PageManager getKeys() {
        return mKeys;
    }

    public MetricRegistry getMetricRegistry() {
        return mMetricRegistry;
    }

    /**
     * <p>Scans the trees in this forest once to find the unused pages and frees them.</p>
     *
     */
    public void freeUnusedPages(Iterable<BPlusTree<?>> theTrees) {
        if (mFreed) {
            LOGGER.error("Pages have already been freed");
            return;
        }
        mFreed = true;
        try {
            Stopwatch w = Stopwatch.createStarted();
            BitSet aUsedPages = new BitSet();

            for (BPlusTree<?> aTree : theTrees) {

                // Each keys cursor gives the tree page one key points to; the union over all trees
                // is the set of live pages.
                for (KeysCursor<?> aKeysCursor : aTree.getKeys()) {
                    long aPage = aKeysCursor.page;
                    // BitSet indexes are ints, so page numbers at or above Integer.MAX_VALUE are
                    // not recorded; the freeing loop below is capped the same way and never
                    // reaches them.
                    if (aPage < Integer.MAX_VALUE) {
                        aUsedPages.set((int) aPage);
                    }
                }
            }

            // Every page below the capped size whose bit is clear is freed. For example, with 5
            // pages and used bits {0, 2, 3}, pages 1 and 4 are freed.
            int aTotalPageCount = (int) Math.min(mPages.size(), Integer.MAX_VALUE);
            for (int aPage = 0; aPage < aTotalPageCount; aPage++) {
                if (!aUsedPages.get(aPage)) {
                    mPages.freePage(aPage);
                }
            }

            // This is the size of the free list after the loop, which can include pages that were
            // already free before the scan.
            int aFreePageCount = mPages.getFreePageCount();
            LOGGER.debug(String.format("Processed %,d pages in %s and freed %,d pages%n", aTotalPageCount, w, aFreePageCount));
        } catch (Throwable e) {
            LOGGER.error("There was an error computing free pages, freed " + mPages.getFreePageCount() + " pages", e);
        }
    }

    @Override
    public <T> ExternalSorter<T> createSorter(IndexedCollectionSpec<T> theType, Options theOptions) throws IndexException {
        try {
            // The sorter writes its runs to a temporary manager derived from the pages manager,
            // encoding with the spec's compressor and ordering with its comparator.
            return new DiskExternalSorter<T>(mPages.createTempManager(),
                                       theOptions,
                                       theType.getCompressor(),
                                       theType.getComparator());
        }
        catch (IOException e) {
            throw new IndexException(e);
        }
    }

    @Override
    public <T> BPlusTree<T> createCollection(IndexedCollectionSpec<T> theType, boolean isEmpty) throws IndexException {
        try {
            // Key and position data are read from the keys manager at the page numbers stored in
            // the spec, while tree pages come from the shared pages manager.
            Page aKeyPage = getKeys().getPage(theType.getKeyPage(), true);
            Page aPosPage = getKeys().getPage(theType.getPositionsPage(), true);

            KeysIO<T> aKeysIO = DiskIndexUtils.getKeysIO(aKeyPage,
                                                           aPosPage,
                                                           theType.getCompressor());
            BPlusTreeFactory<T> aFactory = BPlusTreeFactory.<T>factory()
                    .metrics(mMetricRegistry)
                    .comparator(theType.getComparator())
                    .compressor(theType.getCompressor())
                    .keys(aKeysIO)
                    .pages(getPages());

            // isEmpty picks buildNew, which starts the tree with empty keys, over build, which
            // reads the existing keys through aKeysIO.
            return isEmpty ? aFactory.buildNew() : aFactory.build();
        }
        catch (IOException e) {
            throw new IndexException(e);
        }
    }

    @Override
    public void flush() throws IOException {
        // Tree pages are flushed before keys; if the pages flush throws, the keys are not flushed.
        mPages.flush();
        mKeys.flush();
    }

    @Override
	public synchronized void close() throws IOException {
		// The finally block closes the keys manager even when closing pages throws; an exception
		// from the keys close would then replace the pages one.
		try {
            mPages.close();
        }
        finally {
            mKeys.close();
        }
	}

    public Directory getDirectory() {
        return mDirectory;
	}

	@Override
	public String toString() {
        // The label is the last element of the root directory path; for any other Directory type
        // it is empty, giving "BPlusForest()".
        String aIndexName = mDirectory instanceof DiskDirectory ? ((DiskDirectory)mDirectory).getRootDir().getFileName().toString() : "";
		
		return "BPlusForest(" + aIndexName + ")";
	}
}
