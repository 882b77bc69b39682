/*
 * Keeps a hash table of solutions in a temporary directory on disk. A SolutionIndexer maps each
 * solution to an int key, each key owns one multi-page bucket in a PageManager, and an in-memory
 * IntLongMap holds that bucket's page id. DiskSolutionTableBuilder fills the map and the pages
 * through a DiskSolutionInserter, which either appends every solution or first scans the bucket
 * and drops equal ones. build() then hands the map, page manager and directory to a
 * DiskSolutionTable, which answers lookups by reading back only the one bucket for a key.
 * DiskSolutionTableBuilderSerializer writes a builder out and reopens it over the same directory,
 * and closing the builder before build, or the table after it, closes the pages and deletes the
 * directory.
 */
package com.selrobex.drasator.plan.eval.operator.util;

import com.carrotsearch.hppc.IntLongHashMap;
import com.carrotsearch.hppc.IntLongMap;
import com.carrotsearch.hppc.cursors.IntLongCursor;
import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.io.ByteReader;
import com.selrobex.common.io.ByteReaders;
import com.selrobex.common.io.ByteWriter;
import com.selrobex.common.io.Page;
import com.selrobex.common.io.PageByteWriter;
import com.selrobex.common.io.PageManager;
import com.selrobex.common.io.disk.ChannelFile;
import com.selrobex.common.io.disk.DiskDirectory;
import com.selrobex.common.io.impl.PageManagerBuilder;
import com.selrobex.drasator.index.disk.DiskOptions;
import com.selrobex.drasator.index.memory.ValueSerializer;
import com.selrobex.drasator.plan.eval.operator.Canceller;
import com.selrobex.drasator.plan.eval.operator.CopyingSolutionSequenceBuilders;
import com.selrobex.drasator.plan.eval.operator.IterableSolutionSequenceBuilder;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionFactory;
import com.selrobex.drasator.plan.eval.operator.SolutionTable;
import com.selrobex.drasator.plan.eval.operator.SolutionTables;
import com.google.common.base.Preconditions;
import com.google.common.collect.AbstractIterator;
import com.google.common.collect.ImmutableSet;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Read-only table made by the builder; it takes the builder's own map and page manager by
 * reference, and closing it removes the whole directory.
 */
public final class DiskSolutionTable extends AbstractSolutionTable {

    private static final Logger LOGGER = LoggerFactory.getLogger(DiskSolutionTable.class);

    /**
     * Directory holding the page file; deleted on close.
     */
    private final File mFile;
    private final SolutionIndexer mIndexer;
    /**
     * Number of solutions the builder accepted, not the number of buckets.
     */
    private final long mSize;
    /**
     * Index key to the id of the page holding that key's bucket.
     */
    private final IntLongMap mBuckets;
    private final PageManager mData;
    /**
     * Must be the serializer the pages were written with, since pages carry no type information of
     * their own.
     */
    private final SolutionSerializer mSerializer;

    private DiskSolutionTable(File theFile, SolutionSerializer theSerializer, SolutionIndexer theIndexer, long theSize, IntLongMap theBuckets, PageManager theData) {
        mFile = theFile;
        mIndexer = theIndexer;
        mSize = theSize;
        mBuckets = theBuckets;
        mData = theData;
        mSerializer = theSerializer;
    }

    @Override
    public int[] getKeyAttributes() {
        return mIndexer.getIndexAttributes();
    }

    @Override
    public Iterator<Solution> compatibleWith(final Solution theSoln) throws OperatorException {
        // Same getIndex call as the builder, so the lookup lands in the bucket the solution would
        // have been written to; unequal solutions can share a key, hence the compatible filter
        // below.
        int aKey = mIndexer.getIndex(theSoln, Integer.MAX_VALUE);
        try {
            if (mBuckets.containsKey(aKey)) {
                long aPageID = mBuckets.get(aKey);

                // The reader is opened here but read lazily by the iterator, so the table must
                // stay open until iteration ends.
                final ByteReader aReader = mData.getPage(aPageID).read();

                return new AbstractIterator<Solution>() {
                    @Override
                    protected Solution computeNext() throws OperatorException {
                        try {
                            while (true) {
                                // A page is a bare run of serialized solutions with no count, so
                                // the end of the bucket is found by draining the reader.
                                if (ByteReaders.isConsumed(aReader)) {
                                    return endOfData();
                                }

                                Solution aSolution = read(aReader, mSerializer);

                                if (mIndexer.compatible(aSolution, theSoln)) {
                                    return aSolution;
                                }
                            }
                        }
                        catch (IOException e) {
                            throw new OperatorException(e);
                        }
                    }
                };
            }
        }
        catch (IOException e) {
            throw new OperatorException(e);
        }

        // No bucket for the key means no stored solution can match.
        return ImmutableSet.<Solution>of().iterator();
    }

    @Override
    public boolean contains(final Solution theSolution) throws OperatorException {
        // Unlike compatibleWith this needs full equality, and it scans the whole bucket, so the
        // cost grows with bucket size.
        int aKey = mIndexer.getIndex(theSolution, Integer.MAX_VALUE);

        try {
            if (mBuckets.containsKey(aKey)) {
                long aPageID = mBuckets.get(aKey);

                final ByteReader aReader = mData.getPage(aPageID).read();

                Solution aSoln;
                while (true) {
                    if (ByteReaders.isConsumed(aReader)) {
                        break;
                    }

                    aSoln = read(aReader, mSerializer);

                    if (aSoln.equals(theSolution)) {
                        return true;
                    }
                }
            }
        }
        catch (IOException e) {
            throw new OperatorException(e);
        }

        return false;
    }

    @Override
    public boolean isEmpty() {
        return mSize == 0;
    }

    @Override
    public long size() {
        return mSize;
    }

    @Override
    public void close() throws OperatorException {
        try {
            // Directory deletion runs in finally so it happens even when closing the page manager
            // throws; a failed delete is only logged.
            mData.close();
        }
        catch (IOException e) {
            throw new OperatorException(e);
        }
        finally {
            try {
                FileUtils.deleteDirectory(mFile);
            }
            catch (IOException e) {
                LOGGER.debug("Could not delete temporary directory containing a disk hash table", e);
            }
        }
    }

    @Override
    public CloseableIterator<Solution> iterator() {
        // Walks every bucket in turn, reading each page to its end before moving on.
        return new CloseableIterator.AbstractCloseableIterator<Solution>() {

            private Iterator<IntLongCursor> mIter = mBuckets.iterator();

            // Starting with an empty reader makes the first computeNext fall through to loading
            // the first bucket.
            private ByteReader mReader = ByteReaders.empty();

            // Nothing to release here; the pages belong to the table and are closed with it.
            @Override
            public void close() {

            }

            @Override
            protected Solution computeNext() throws OperatorException {
                try {
                    boolean aConsumed = ByteReaders.isConsumed(mReader);

                    // Returns from the current page while it has data, else loads the next bucket.
                    // Example: buckets A with two solutions and B with one; call 1 loads A and
                    // returns its first, call 2 its second, call 3 finds A drained, loads B and
                    // returns its solution, call 4 has nothing left and ends.
                    while (mIter.hasNext() || !aConsumed) {
                        if (!aConsumed) {
                            return read(mReader, mSerializer);
                        }

                        // Only the page id is needed; bucket order follows the hash map's
                        // iteration, not insertion order.
                        long aPageId = mIter.next().value;
                        mReader = mData.getPage(aPageId).read();

                        aConsumed = ByteReaders.isConsumed(mReader);
                    }

                    return endOfData();
                }
                catch (IOException e) {
                    throw new OperatorException(e);
                }
            }
        };
    }

    /**
     * Keyed builder in a fresh temporary directory.
     */
    public static CopyingSolutionSequenceBuilders.TableBuilder builder(int[] theKeys, SolutionSerializer theSerializer) {
        return builder(Files.createTempDir(), theKeys, theSerializer);
    }

    /**
     * Distinct builder in a fresh temporary directory.
     */
    public static DiskSolutionTableBuilder<?> distinctBuilder(SolutionSerializer theSerializer) {
        return distinctBuilder(Files.createTempDir(), theSerializer);
    }

    public static DiskSolutionTableBuilder<?> distinctBuilder(File theDir, SolutionSerializer theSerializer) {
        // Accepts a path that does not yet exist or an existing directory; an existing regular
        // file is rejected.
        Preconditions.checkArgument(!theDir.exists() || theDir.isDirectory(), "File must be a directory");

        if (!theDir.exists() && !theDir.mkdirs()) {
            throw new IllegalArgumentException("Directory does not exist and cannot be created");
        }

        // Uniqueness comes from the unique inserter, which compares within a bucket; allKeys
        // supplies the indexer.
        return new DiskSolutionTableBuilder<>(theDir, uniqueInserter(theSerializer), SolutionIndexers.allKeys());
    }

    /**
     * Each get() makes a new distinct builder in the same directory; the serializer pairs allKeys
     * with a unique inserter so a reopened builder keeps dropping duplicates.
     */
    public static SerializableSolutionTableBuilderFactory<DiskSolutionTableBuilder<?>> distinctFactory(final File theDir, final SolutionFactory<?> theFactory) {
        return new SerializableSolutionTableBuilderFactory<DiskSolutionTableBuilder<?>>() {
            @Override
            public SolutionTableBuilderSerializer getSerializer() {
                return new DiskSolutionTableBuilderSerializer<>(SolutionIndexers.allKeys(), uniqueInserter(theFactory.createSolutionSerializer()));
            }

            @Override
            public DiskSolutionTableBuilder<?> get() {
                return distinctBuilder(theDir, theFactory.createSolutionSerializer());
            }
        };
    }


    public static CopyingSolutionSequenceBuilders.TableBuilder builder(File theDir, int[] theKeys, SolutionSerializer theSerializer) {
        Preconditions.checkArgument(!theDir.exists() || theDir.isDirectory(), "File must be a directory");

        if (!theDir.exists() && !theDir.mkdirs()) {
            throw new IllegalArgumentException("Directory does not exist and cannot be created");
        }

        DiskSolutionInserter<Solution> aInserter = simpleInserter(theSerializer);

        // A null or empty key array is rejected; tables without keys go through distinctBuilder.
        if (theKeys == null || theKeys.length == 0) {
            throw new IllegalArgumentException("Should use a distinct table builder");
        }

        return new DiskSolutionTableBuilder<>(theDir, aInserter, SolutionIndexers.multiKey(theKeys));
    }

    /**
     * Builds the table incrementally; add, copyFrom and deserialization all fill the same page map
     * and page manager.
     */
    static class DiskSolutionTableBuilder<T extends Solution> implements CopyingSolutionSequenceBuilders.TableBuilder {

        private final File mDir;

        private final SolutionIndexer mIndexer;

        /**
         * Once true, close leaves the directory and pages to the built table.
         */
        private boolean mBuilt = false;

        private long mSize = 0;

        /**
         * Created lazily on the first add, or by init after deserialization.
         */
        private PageManager mPageManager;

        /**
         * Stays null until the first add; build reads null as an empty table.
         */
        private IntLongMap mPageIdTable;

        protected final DiskSolutionInserter<T> mSolutionInserter;

        public DiskSolutionTableBuilder(File theFile, DiskSolutionInserter<T> theSolutionInserter, SolutionIndexer theIndexer) {
            mDir = theFile;

            mIndexer = theIndexer;
            mSolutionInserter = theSolutionInserter;
        }

        @Override
        public long size() {
            return mSize;
        }

        @Override
        public boolean add(Solution theSolution) throws OperatorException {
            Preconditions.checkArgument(theSolution != null, "Cannot add a null solution");
            return add(theSolution, mSolutionInserter);
        }

        /**
         * Creates the page file "buckets" in mDir with a file size of 250 * 1024 * 1024 =
         * 262,144,000 bytes and pages twice the default disk page size. On failure close runs
         * first, and since nothing is built yet it deletes the directory.
         */
        void init() throws OperatorException {
            try {
                mPageManager = new PageManagerBuilder()
                        .fileName("buckets")
                        .fileSize(250 * 1024 * 1024)
                        .pageSize(2 * DiskOptions.PAGESIZE.getDefaultValue()).multiPage()
                        .build(new DiskDirectory(mDir, new ChannelFile.Factory()));
            }
            catch (IOException e) {
                close();
                throw new OperatorException(e);
            }
        }

        private boolean add(Solution theSolution, DiskSolutionInserter<?> theInserter) throws OperatorException {
            // Lazy start means a builder that never receives a solution creates no files.
            if (mPageIdTable == null) {
                mPageIdTable = new IntLongHashMap();
                init();
            }

            int aKey = mIndexer.getIndex(theSolution, Integer.MAX_VALUE);

            // -1 marks a key that has no bucket yet.
            long aPageId = mPageIdTable.getOrDefault(aKey, -1);

            try {
                if (aPageId == -1) {
                    // First solution for a key gets a new page written from the start with
                    // write(), and always counts since there is nothing to compare against.
                    Page aPage = mPageManager.newPage();
                    mPageIdTable.put(aKey, aPage.getID());

                    Solution aHead = theInserter.head(theSolution);

                    PageByteWriter aWriter = aPage.write();
                    theInserter.getSerializer().write(aHead, aWriter);
                    aWriter.flush();

                    mSize += 1;

                    return true;
                }
                else {
                    Page aPage = mPageManager.getPage(aPageId);
                    // A null return means the inserter rejected the solution, so the size is left
                    // unchanged.
                    Solution aInserted = theInserter.insert(theSolution, aPage);

                    if (aInserted != null) {
                        mSize += 1;
                        return true;
                    }

                    return false;
                }
            }
            catch (IOException e) {
                throw new OperatorException(e);
            }
        }

        @Override
        public void copyFrom(final IterableSolutionSequenceBuilder theSource, final Canceller theCanceller) throws OperatorException {
            // Copies always go through a simple inserter whatever mSolutionInserter is, so copied
            // solutions are appended without a duplicate scan and each one is counted.
            SimpleDiskSolutionInserter aInserter = new SimpleDiskSolutionInserter(mSolutionInserter.getSerializer());

            for (Solution aSolution : theSource) {
                // Cancellation is checked before each solution; once cancelled, handleCancel is
                // called in place of adding.
                if (!theCanceller.isCanceled()) {
                    add(aSolution, aInserter);
                }
                else {
                    theCanceller.handleCancel();
                }
            }
        }

        @Override
        public SolutionTable build() throws OperatorException {
            // A builder yields at most one table because the table takes over its pages.
            Preconditions.checkState(!mBuilt, "Cannot build table more than once");

            try {
                // Nothing was added, so no page manager exists; the directory is removed and a
                // shared empty table returned.
                if (mPageIdTable == null) {
                    deleteDir(mDir);
                    return SolutionTables.empty();
                }
                else {
                    return new DiskSolutionTable(mDir, mSolutionInserter.getSerializer(), mIndexer, mSize, mPageIdTable, mPageManager);
                }
            }
            finally {
                // Set in finally so a second build is refused and close skips cleanup even if
                // construction threw.
                mBuilt = true;
            }
        }

        @Override
        public void close() throws OperatorException {

            // After build the table owns the pages and directory; closing then would pull them out
            // from under it.
            if (!mBuilt) {
                try {
                    // the page manager only exists once something was added or the builder was deserialized
                    if (mPageManager != null) {
                        mPageManager.close();
                    }
                }
                catch (Exception e) {
                    throw new OperatorException(e);
                }
                finally {
                    deleteDir(mDir);
                }
            }
        }

        private void deleteDir(File theDir) {
            try {
                FileUtils.deleteDirectory(theDir);
            }
            catch (IOException e) {
                LOGGER.debug("Could not delete temporary directory containing a disk hash table for a builder", e);
            }
        }
    }

    /**
     * Reads one solution from the current position of the reader.
     */
    private static Solution read(ByteReader theReader, SolutionSerializer theSerializer) throws IOException {
        return theSerializer.read(theReader);
    }

    /**
     * Shared by the inserters: holds the serializer and appends one solution to a page, turning
     * IOException into OperatorException.
     */
    abstract static class BaseDiskSolutionInserter<T extends Solution> implements DiskSolutionInserter<T> {
        final SolutionSerializer mSerializer;

        BaseDiskSolutionInserter(SolutionSerializer theSerializer) {
            mSerializer = theSerializer;
        }

        void write(Solution theSolution, Page thePage) {
            try {
                PageByteWriter aWriter = thePage.append();
                mSerializer.write(theSolution, aWriter);
                aWriter.flush();
            }
            catch (IOException e) {
                throw new OperatorException(e);
            }
        }

        @Override
        public SolutionSerializer getSerializer() {
            return mSerializer;
        }
    }

    /**
     * Heads a new bucket with the solution itself and appends every later one, returning it so
     * each add counts.
     */
    static class SimpleDiskSolutionInserter extends BaseDiskSolutionInserter<Solution> {

        SimpleDiskSolutionInserter(SolutionSerializer theSerializer) {
            super(theSerializer);
        }

        @Override
        public Solution head(Solution theSolution) {
            return theSolution;
        }

        @Override
        public Solution insert(Solution theSolution, Page thePage) {
            write(theSolution, thePage);
            return theSolution;
        }
    }

    /**
     * Inserter for distinct tables: appends only when the bucket holds no equal solution.
     */
    private static final class UniqueDiskSolutionInserter extends SimpleDiskSolutionInserter {
        UniqueDiskSolutionInserter(SolutionSerializer theSerializer) {
            super(theSerializer);
        }


        @Override
        public Solution insert(Solution theSolution, Page thePage) {
            try {
                // Skip the solution if the page already holds an equal one

                ByteReader aReader = thePage.read();

                Solution aSoln;
                while (true) {
                    // Reaching the end of the page with no match means the solution is new, so it
                    // is appended by the simple path; each insert costs a full scan of its bucket.
                    if (ByteReaders.isConsumed(aReader)) {
                        return super.insert(theSolution, thePage);
                    }

                    aSoln = read(aReader, mSerializer);

                    if (theSolution.equals(aSoln)) {
                        // Null tells the builder this was a duplicate.
                        return null;
                    }
                }
            }
            catch (IOException theE) {
                throw new OperatorException(theE);
            }
        }
    }

    static SimpleDiskSolutionInserter simpleInserter(SolutionSerializer theSerializer) {
        return new SimpleDiskSolutionInserter(theSerializer);
    }

    static UniqueDiskSolutionInserter uniqueInserter(SolutionSerializer theSerializer) {
        return new UniqueDiskSolutionInserter(theSerializer);
    }

    /**
     * Stream layout: absolute directory path, long size, int bucket count, then that many pairs of
     * int key and long page id; the pages themselves stay in the directory.
     */
    static class DiskSolutionTableBuilderSerializer<T extends Solution> implements SolutionTableBuilderSerializer {
        private final SolutionIndexer mIndexer;

        private final DiskSolutionInserter<T> mInserter;

        public DiskSolutionTableBuilderSerializer(SolutionIndexer theIndexer, DiskSolutionInserter<T> theInserter) {
            mIndexer = theIndexer;
            mInserter = theInserter;
        }

        @Override
        public DiskSolutionTableBuilder<?> read(ByteReader theReader) throws IOException {
            File aDir = new File(theReader.readString());

            // The directory named in the stream must still exist, since the pages are read from
            // there.
            Preconditions.checkArgument(aDir.exists() && aDir.isDirectory(), "Incorrect deserialized file name for a disk solution table builder");

            DiskSolutionTableBuilder<?> aBuilder = new DiskSolutionTableBuilder<>(aDir, mInserter,  mIndexer);
            aBuilder.mSize = theReader.readLong();

            int aPageIdSize = theReader.readInt();

            aBuilder.mPageIdTable = new IntLongHashMap(aPageIdSize);

            for (int i = 0; i < aPageIdSize; i++) {
                int aKey = theReader.readInt();
                long aPageId = theReader.readLong();
                aBuilder.mPageIdTable.put(aKey, aPageId);
            }

            // init opens a page manager over that same directory so the restored page ids point at
            // the saved pages.
            aBuilder.init();

            return aBuilder;
        }

        @Override
        public void write(SolutionTable.SolutionTableBuilder theObj, ByteWriter theWriter) throws IOException {
            DiskSolutionTableBuilder<?> aBuilder = (DiskSolutionTableBuilder<?>) theObj;

            theWriter.writeString(aBuilder.mDir.getAbsolutePath());

            theWriter.writeLong(aBuilder.mSize);
            // A builder with no page map is written with count 0; reading it back gives an empty
            // map and an open page manager, unlike a fresh builder.
            theWriter.writeInt(aBuilder.mPageIdTable == null ? 0 : aBuilder.mPageIdTable.size());

            for (IntLongCursor aCursor : aBuilder.mPageIdTable == null ? new IntLongHashMap() : aBuilder.mPageIdTable) {
                theWriter.writeInt(aCursor.key);
                theWriter.writeLong(aCursor.value);
            }

            if (aBuilder.mPageManager != null) {
                // Flushing makes the pages on disk match the page ids just written.
                aBuilder.mPageManager.flush();
            }
        }

        @Override
        public int sizeOf(SolutionTable.SolutionTableBuilder theObj) {
            DiskSolutionTableBuilder<?> aBuilder = (DiskSolutionTableBuilder<?>) theObj;

            // Path size, plus 8 for the long size, 4 for the int count, and 12 per bucket (4 for
            // the key, 8 for the page id); with 3 buckets that is the path size plus 12 + 36 = 48
            // bytes.
            return ValueSerializer.stringSize(aBuilder.mDir.getAbsolutePath()) + 8 + 4 + (aBuilder.mPageIdTable == null ? 0 : aBuilder.mPageIdTable.size()) * 12;
        }
    }
}
