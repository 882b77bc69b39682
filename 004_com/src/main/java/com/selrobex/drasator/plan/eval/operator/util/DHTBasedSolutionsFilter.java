/*
 * Tracks distinct solutions by storing each solution's encoded key in a paged disk hash table
 * inside a temporary directory. add reports whether the key was new, based on whether put returned
 * null. The Factory's first create builds the table, sized from the solution width. Later creates
 * wrap the same table and directory with no prefix, so all of those filters share one key set. The
 * closed flag belongs to each instance, yet closing any instance closes the shared table and
 * deletes the directory.
 */
package com.selrobex.drasator.plan.eval.operator.util;

import com.selrobex.common.base.Streams;
import com.selrobex.drasator.dht.DiskHashTable;
import com.selrobex.drasator.dht.impl.PagedDiskHashTableBuilder;
import com.selrobex.drasator.plan.eval.operator.DistinctSolutionsFilter;
import com.selrobex.drasator.plan.eval.operator.FlowingDistinctSolutionsFilterFactory;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.google.common.base.Preconditions;
import com.google.common.io.Files;
import com.google.common.primitives.Longs;

import java.io.File;
import java.io.IOException;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;

/**
 * A {@link DistinctSolutionsFilter} backed by a disk-based hash table ({@link com.selrobex.drasator.dht.DiskHashTable}).
 */
public class DHTBasedSolutionsFilter implements DistinctSolutionsFilter {

    static final String FILE_NAME = "/filter-solutions.dht";

    /**
     * Keys carry all the information, so every key maps to this single-byte value.
     */
    private static final byte[] SET = {1};

    private static DiskHashTable createDiskTable(File theTableDir, int theSolutionSize) {
        try {
            // Keys have a fixed length of 8 bytes per solution value; a solution of 3 variables
            // gives 24-byte keys. Pages are 4096 bytes and the cache holds at most 4194304 bytes.
            return new PagedDiskHashTableBuilder(new File(theTableDir.getAbsolutePath() + FILE_NAME)).pageType(PagedDiskHashTableBuilder.PageType.DIRECT).fixedKeyLength(theSolutionSize * Longs
                    .BYTES).pageSizeInBytes(4096).maxCacheSizeInBytes(4194304L).build();
        } catch (IOException theE) {
            throw new OperatorException(theE);
        }
    }

    private final DiskHashTable mDiskTable;
    private final File mTableDir;

    /**
     * Set only by this instance's close, which makes a repeated close on the same object do
     * nothing.
     */
    private boolean mClosed = false;

    private DHTBasedSolutionsFilter(File theTableDir, int theSolutionSize) {
        this(createDiskTable(theTableDir, theSolutionSize), theTableDir);
    }

    private DHTBasedSolutionsFilter(DiskHashTable theTable, File theTableDir) {
        mTableDir = theTableDir;
        mDiskTable = theTable;
    }

    @Override
    public boolean add(Solution theSolution) throws OperatorException {
        assertNotClosed();
        try {
            final byte[] aKey = DistinctSolutionsFilter.keyFor(theSolution);
            // put returns null only when the key was absent, so true means the solution was seen
            // for the first time.
            return mDiskTable.put(aKey, SET) == null;
        } catch (IOException theE) {
            throw new OperatorException(theE);
        }
    }

    @Override
    public void close() throws IOException {
        if (!mClosed) {
            try {
                mDiskTable.close();
            }
            finally {
                // The flag is set and the directory deleted in finally, so both happen even if
                // closing the table throws.
                mClosed = true;
                FileUtils.deleteDirectory(mTableDir);
            }
        }
    }

    private void assertNotClosed() {
        if (mClosed) {
            throw new IllegalStateException("This distinct solutions filter has been closed");
        }
    }

    public static Factory factory() {
        return new Factory();
    }

    public static final class Factory implements FlowingDistinctSolutionsFilterFactory {

        /**
         * The first filter created, which owns the table and directory; it is package-visible.
         */
        DHTBasedSolutionsFilter mFilter = null;

        @Override
        public DHTBasedSolutionsFilter create(int theSolutionSize) {
            if (mFilter != null) {
                // theSolutionSize is not used here; the key length stays the one set by the first
                // create.
                return new DHTBasedSolutionsFilter(mFilter.mDiskTable, mFilter.mTableDir);
            } else {
                return mFilter = new DHTBasedSolutionsFilter(Files.createTempDir(), theSolutionSize);
            }
        }

        @Override
        public DistinctSolutionsFilter flowToNext(DistinctSolutionsFilter theFilter) {
            return theFilter;
        }

        @Override
        public FlowingDistinctSolutionsFilterFactory nextFactory() {
            return this;
        }


        public DistinctSolutionsFilter createFrom(int theSolutionSize) {
            Preconditions.checkArgument(mFilter != null, "Disk hashtable hasn't been created yet");
            // Once a close has deleted the directory, a Dummy filter is returned in place of the
            // closed table.
            if (!mFilter.mTableDir.exists()) {
                return new DistinctSolutionsFilter.Dummy();
            } else {
                return create(theSolutionSize);
            }
        }

        public DistinctSolutionsFilter createFrom(Stream<byte[]> theFilterEntries, int theSolutionSize) {
            DHTBasedSolutionsFilter aFilter = create(theSolutionSize);
            // Each entry is stored as a key without being re-encoded. Errors from put are rethrown
            // as OperatorException.
            theFilterEntries.forEach(Streams.uncheckedConsumer(theEntry -> aFilter.mDiskTable.put(theEntry, SET), theError -> {throw new OperatorException(theError);}));
            return aFilter;
        }

        @Override
        public void dispose() throws IOException {
            // Only the first filter is closed, but because the table and directory are shared,
            // this ends every filter from this factory.
            if (mFilter != null) {
                mFilter.close();
            }
        }

    }
}
