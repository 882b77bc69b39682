/*
 * Keeps the indexes of a SingletonIndexData in one on-disk B+ forest, and each index is backed by
 * a collection the forest creates from the base order specs for its order. The public constructor
 * passes the forest's options to the superclass, builds a flusher for the forest, then calls
 * createIndexes. persist runs the superclass step and then the flusher. close runs the superclass
 * close before the forest's. Copies share the same forest but get their own flusher, and getInfo
 * adds page usage figures read from the B+ tree keys.
 */
package com.selrobex.drasator.index.disk;

import com.selrobex.common.io.Directory;
import com.selrobex.common.io.Flusher;
import com.selrobex.common.io.disk.DiskDirectory;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.IndexOrderSpecs;
import com.selrobex.drasator.index.IndexUtils;
import com.selrobex.drasator.index.IndexedCollectionManager;
import com.selrobex.drasator.index.MutableBinaryIndex;
import com.selrobex.drasator.index.MutableContextIndex;
import com.selrobex.drasator.index.MutableNaryIndex;
import com.selrobex.drasator.index.MutableTernaryIndex;
import com.selrobex.drasator.index.MutableUnaryIndex;
import com.selrobex.drasator.index.SingletonIndexData;
import com.selrobex.drasator.index.disk.btree.BPlusForest;
import com.selrobex.drasator.index.disk.btree.BPlusTree;
import com.selrobex.drasator.index.disk.btree.Keys;
import com.selrobex.drasator.metadata.Metadata;
import com.google.common.primitives.Ints;

import java.io.File;
import java.io.IOException;

/**
 * IndexedData implementation for a BPlusForest
 */
public final class DiskIndexData extends SingletonIndexData {

    private final BPlusForest mForest;
    private final Flusher mForestFlusher;

    /**
     * Create a new {@link DiskIndexData} from the supplied forest.
     * @param theForest the forest
     */
    public DiskIndexData(final BPlusForest theForest) throws IndexException {
        super(theForest.getOptions());
        mForest = theForest;
        mForestFlusher = IndexUtils.flusher(theForest);
        // Called only after mForest is assigned, so any create*Index override reached from here
        // sees the forest instead of null.
        createIndexes();
    }

    /**
     * Shares the source's forest rather than opening a new one, builds a fresh flusher for it, and
     * does not call createIndexes.
     */
    private DiskIndexData(final DiskIndexData theIndexData) {
        super(theIndexData);
        mForest = theIndexData.mForest;
        mForestFlusher = IndexUtils.flusher(mForest);
    }

    @Override
    public Metadata getInfo() {
        final Metadata aInfo = super.getInfo();

        aInfo.set(DiskOptions.TOTAL_PAGE_COUNT, mForest.getPages().getTotalPageCount());

        // set used page count
        long aUsedPageCount = 0;
        long aUsedByteCount = 0;
        // Only indexes whose base collection is a BPlusTree are counted. For example, trees of 3
        // and 5 pages holding 20000 and 30000 bytes give 8 pages and 50000 bytes.
        for (final MutableNaryIndex<?> aNaryIndex : getIndexes()) {
            if (aNaryIndex.getBaseCollection() instanceof BPlusTree) {
                final Keys<?> aKeys = ((BPlusTree) aNaryIndex.getBaseCollection()).getKeys();
                aUsedPageCount += aKeys.getPageCount();
                aUsedByteCount += aKeys.getByteCount();
            }
        }
        // saturatedCast clamps a count above Integer.MAX_VALUE to that maximum instead of wrapping
        // it.
        aInfo.set(DiskOptions.USED_PAGE_COUNT, Ints.saturatedCast(aUsedPageCount));

        final long aTotalPageCapacity = aUsedPageCount * mForest.getPages().getPageSize();
        // With 8 used pages of 4096 bytes the capacity is 32768, so 16384 used bytes give 0.5.
        // With zero used pages this double division gives NaN.
        final double aPageFillRatio = ((double) aUsedByteCount) / aTotalPageCapacity;

        aInfo.set(DiskOptions.PAGE_FILL_RATIO, aPageFillRatio);

        return aInfo;
    }

    @Override
    public IndexedCollectionManager getIndexManager() throws IndexException {
        return mForest;
    }

    @Override
    protected IndexedCollectionManager createDifferentialIndexManager() throws IndexException {
        try {
            // The cast requires the forest's directory to be a DiskDirectory. The differential
            // forest goes in a subdirectory of its root, named by the default of DIFF_FILENAME,
            // and reuses the main file factory and options.
            DiskDirectory mDir = (DiskDirectory) mForest.getDirectory();
            File aDiffLocation = new File(mDir.getRootDir(), (String) DiskOptions.DIFF_FILENAME.getDefaultValue());
            DiskDirectory aDiffDirectory = new DiskDirectory(aDiffLocation, mDir.getFileFactory());
            return BPlusForest.createForest(aDiffDirectory, mForest.getOptions());
        }
        catch (IOException e) {
            throw new IndexException(e);
        }
    }

    @Override
    protected MutableTernaryIndex createTernaryIndex(final IndexOrder theOrder) throws IndexException {
        return IndexUtils.createTernaryIndex(mForest.createCollection(IndexOrderSpecs.BASE.getTernarySpec(theOrder)), theOrder);
    }

    @Override
    protected MutableBinaryIndex createBinaryIndex(final IndexOrder theOrder) throws IndexException {
        return IndexUtils.createBinaryIndex(mForest.createCollection(IndexOrderSpecs.BASE.getBinarySpec(theOrder)), theOrder);
    }

    @Override
    protected MutableUnaryIndex createUnaryIndex(final IndexOrder theOrder) throws IndexException {
        return IndexUtils.createUnaryIndex(mForest.createCollection(IndexOrderSpecs.BASE.getUnarySpec(theOrder)), theOrder);
    }

    @Override
    protected MutableContextIndex createContextIndex() throws IndexException {
        return IndexUtils.createContextIndex(mForest.createCollection(IndexOrderSpecs.BASE.getContextSpec()));
    }

    @Override
    public DiskIndexData copy() {
        return new DiskIndexData(this);
    }

    @Override
    public synchronized void close() throws IndexException {
        // A repeated close returns here. Because the method is synchronized, concurrent callers
        // cannot both reach the forest close.
        if (isClosed()) {
            return;
        }

        // The superclass close runs before the forest is closed, and an IOException from the
        // forest is rethrown as an IndexException.
        super.close();

        try {
            mForest.close();
        } catch (IOException e) {
            throw new IndexException(e);
        }
    }

    /**
     * Get the directory that contains the data
     */
    public Directory getDirectory() {
        return mForest.getDirectory();
    }

    public BPlusForest getForest() {
        return mForest;
    }

    @Override
    public void persist() throws IndexException {
        super.persist();
        // Runs only after the superclass persist has finished. If that step throws, the forest is
        // not flushed.
        mForestFlusher.run();
    }

    /* (non-Javadoc)
     * @see com.selrobex.drasator.index.SingletonIndexData#toString()
     */
    @Override
    public String toString() {
        return "Disk" + super.toString();
    }
}
