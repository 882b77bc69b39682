/*
 * Records which long ids have been seen, storing them as keys in a paged disk hash table inside a
 * temporary directory so the set is not limited to heap memory. add encodes the id, prefixed when
 * a prefix is given, and reports whether the key was new. The Factory builds the table on its
 * first create call. Later filters share the same table wrapper and directory but use their own
 * prefix, which keeps their keys apart. Closing any of these filters closes the shared table and
 * deletes the directory.
 */
package com.selrobex.drasator.plan.eval.operator.util;

import com.selrobex.common.base.Streams;
import com.selrobex.drasator.dht.DiskHashTable;
import com.selrobex.drasator.dht.impl.PagedDiskHashTableBuilder;
import com.selrobex.drasator.plan.eval.operator.DistinctLongsFilter;
import com.selrobex.drasator.plan.eval.operator.FlowingDistinctLongsFilterFactory;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.google.common.base.Preconditions;
import com.google.common.io.Files;
import com.google.common.primitives.Longs;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import org.apache.commons.io.FileUtils;

/**
 *
 * <p>
 * A {@link DistinctLongsFilter} specialization that works for large intermediate sizes exceeding main memory capacity.
 * It uses {@link DiskHashTable} for storing keys.
 * </p>
 *
 */
public class DHTBasedLongsFilter implements DistinctLongsFilter {

    private static final String FILE_NAME = "/filter-values.dht";

    /**
     * Only the presence of a key matters, so every key maps to this single-byte value.
     */
    private static final byte[] SET = {1};

    private static int keyLength(byte[] thePrefix) {
        // NO_PREFIX is matched by reference, so only that exact constant gives 8-byte keys; a
        // 4-byte prefix gives 12-byte keys. The table's fixed key length comes from the prefix of
        // the filter that creates the table.
        return (thePrefix == DistinctLongsFilter.NO_PREFIX) ? Longs.BYTES : Longs.BYTES + thePrefix.length;
    }

    private static DiskHashTable createDiskTable(File theTableDir, byte[] thePrefix) {
        try {
        	// The table uses 4096-byte pages and caches at most 4194304 bytes (4 MiB).
        	return new PagedDiskHashTableBuilder(new File(theTableDir.getAbsolutePath() + FILE_NAME))
                    .pageType(PagedDiskHashTableBuilder.PageType.DIRECT).fixedKeyLength(keyLength(thePrefix)).pageSizeInBytes(4096).maxCacheSizeInBytes(4194304L)
                    .build();
        } catch (IOException theE) {
            // OperatorException is thrown here without a throws clause, which is allowed only
            // because it is unchecked, so the IOException surfaces as an unchecked error.
            throw new OperatorException(theE);
        }
    }

    private final byte[] mPrefix;
    private final File mTableDir;
    /**
     * A single wrapper shared by every filter from one Factory, so a close by any of them is seen
     * through isClosed by all.
     */
    private final CloseableAware<DiskHashTable> mDiskTable;

    private DHTBasedLongsFilter(File theTableDir, byte[] thePrefix) {
        this(new CloseableAware<>(createDiskTable(theTableDir,thePrefix)), theTableDir, thePrefix);
    }

    private DHTBasedLongsFilter(CloseableAware<DiskHashTable> theTable, File theTableDir, byte[] thePrefix) {
        mPrefix = thePrefix;
        mTableDir = theTableDir;
        mDiskTable = theTable;
    }

    @Override
    public boolean add (final long theId) throws OperatorException {
        assertNotClosed();
        try {
            final byte[] aKey = mPrefix == DistinctLongsFilter.NO_PREFIX ? DistinctLongsFilter.keyFor(theId) : DistinctLongsFilter.keyFor(mPrefix, theId);
            // put returns the previous value; null means the key was absent, so the id counts as
            // new.
            return mDiskTable.get().put(aKey, SET) == null;
        } catch (IOException theE) {
            throw new OperatorException(theE);
        }

    }

    @Override
    public void close() throws IOException {
        try {
            mDiskTable.close();
        }
        finally {
            // The directory is deleted in finally, so it is removed even if closing the table
            // throws.
            FileUtils.deleteDirectory(mTableDir);
        }
    }

    private void assertNotClosed() {
        if (mDiskTable.isClosed()) {
            throw new IllegalStateException("This distinct values filter has been closed");
        }
    }

    public static class Factory implements FlowingDistinctLongsFilterFactory {

        /**
         * The first filter created, which built the table and directory; later filters reuse both.
         */
        private DHTBasedLongsFilter mFilter;

        @Override
        public DHTBasedLongsFilter create(byte[] thePrefix) {
            if (mFilter == null) {
                return mFilter = new DHTBasedLongsFilter(Files.createTempDir(), thePrefix);
            } else {
                return new DHTBasedLongsFilter(mFilter.mDiskTable, mFilter.mTableDir, thePrefix);
            }
        }

        @Override
        public void dispose() throws IOException {
            if (mFilter != null) {
                mFilter.close();
            }
        }

        @Override
        public DistinctLongsFilter flowToNext(DistinctLongsFilter theFilter) {
            // Filters and the factory carry over unchanged to the next stage.
            return theFilter;
        }

        @Override
        public FlowingDistinctLongsFilterFactory nextFactory() {
            return this;
        }

        DistinctLongsFilter createFrom(byte[] thePrefix) {
            // create must already have run. Once a close has deleted the directory, a Dummy filter
            // is returned instead of touching the closed table.
            Preconditions.checkArgument(mFilter != null, "Disk hashtable hasn't been created yet");
            if (!mFilter.mTableDir.exists()) {
                return new DistinctLongsFilter.Dummy();
            } else {
                return create(thePrefix);
            }
        }

        DistinctLongsFilter createFrom(Iterator<byte[]> theFilterEntries, byte[] thePrefix) {
            DHTBasedLongsFilter aFilter = create(thePrefix);
            DiskHashTable aTable = aFilter.mDiskTable.get();
            // Entries are put as raw keys without prefixing, so they must already be encoded.
            // IOExceptions are rethrown as OperatorException.
            theFilterEntries.forEachRemaining(Streams.uncheckedConsumer(theEntry -> aTable.put(theEntry, SET),theError -> {throw new OperatorException(theError);}));
            return aFilter;

        }
    }

    public static Factory factory() {
        return new Factory();
    }
}
