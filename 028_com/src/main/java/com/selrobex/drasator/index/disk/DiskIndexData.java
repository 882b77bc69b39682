/*
 * Provides index data whose indexes are collections in a B+ forest on disk. The constructor passes
 * the forest's options to the superclass, builds a flusher over the forest and creates the
 * indexes. It then gathers every index base collection that is a B+ tree and hands them to the
 * forest, so pages that none of them reference go back on the free list. Copies share the same
 * forest. persist runs the superclass persist and then flushes the forest, and close shuts
 * superclass state and then the forest.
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
import com.google.common.collect.Lists;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

/**
 * <p>
 * A disk based implementation of a {@link com.selrobex.drasator.index.IndexData} object using
 * the {@link com.selrobex.drasator.index.disk} classes.
 * </p>
 */
public final class DiskIndexData extends SingletonIndexData {

	/**
	 * The forest where all our data is saved.
	 */
	private final BPlusForest mForest;

    /**
     * Built from the forest by IndexUtils and run at the end of persist, so the forest is flushed
     * after the superclass has persisted its own state.
     */
    private final Flusher mForestFlusher;

    /**
     * The create*Index methods below read mForest, so the field is assigned before createIndexes
     * runs.
     */
    public DiskIndexData(final BPlusForest theForest) throws IndexException {
        super(theForest.getOptions());
        mForest = theForest;
        mForestFlusher = IndexUtils.flusher(mForest);
        createIndexes();

        // Collect all active collections, move any unused pages to the free page list.
        List<BPlusTree<?>> aTrees = Lists.newArrayList();
        // Only base collections that are BPlusTree instances are gathered; any other kind of base
        // collection adds no used pages to the scan.
        for (MutableNaryIndex<?> aNaryIndex : getIndexes()) {
            if (aNaryIndex.getBaseCollection() instanceof BPlusTree) {
                aTrees.add((BPlusTree<?>) aNaryIndex.getBaseCollection());
            }
        }

        // The forest frees pages only on its first call and merely logs an error on later ones, so
        // a second DiskIndexData over the same forest frees nothing more.
        theForest.freeUnusedPages(aTrees);
    }

	/**
	 * Create a new DiskIndexData instance backed by the same BPlusForest as theIndexData.
	 *
	 * @param theIndexData the index data to copy
	 */
	private DiskIndexData(final DiskIndexData theIndexData) {
		super(theIndexData);
		mForest = theIndexData.mForest;
		// The copy gets its own flusher but shares the forest, so persist on either flushes the
		// same files and close on either closes the shared forest.
		mForestFlusher = IndexUtils.flusher(mForest);
	}

    @Override
    public IndexedCollectionManager getIndexManager() throws IndexException {
        return mForest;
    }

    @Override
    protected IndexedCollectionManager createDifferentialIndexManager() throws IndexException {
        try {
        	// Requires the forest's directory to be a DiskDirectory; any other Directory type
        	// makes this cast throw ClassCastException, which the IOException handler does not
        	// catch.
        	DiskDirectory mDir = (DiskDirectory) mForest.getDirectory();
        	
            // The differential forest sits in a child of the main root directory, named by the
            // default value of DIFF_FILENAME, and uses the same file factory.
            Path aDiffLocation = mDir.getRootDir().resolve(DiskOptions.DIFF_FILENAME.getDefaultValue());
            DiskDirectory aDiffDirectory = new DiskDirectory(aDiffLocation, mDir.getFileFactory());
            
            // Reuses the main forest's options and metric registry; an IOException from opening is
            // rethrown wrapped in IndexException.
            return BPlusForest.createForest(aDiffDirectory, mForest.getOptions(), mForest.getMetricRegistry());
        }
        catch (IOException e) {
            throw new IndexException(e);
        }
    }

    @Override
    protected MutableTernaryIndex createTernaryIndex(final IndexOrder theOrder) throws IndexException {
        // Each create method maps the order to a collection spec through IndexOrderSpecs.BASE,
        // opens that collection in the forest and wraps it in the matching index type.
        return IndexUtils.createTernaryIndex(mForest.createCollection(IndexOrderSpecs.BASE.getTernarySpec(theOrder)),
                                             theOrder);
    }

    @Override
    protected MutableBinaryIndex createBinaryIndex(final IndexOrder theOrder) throws IndexException {
        return IndexUtils.createBinaryIndex(mForest.createCollection(IndexOrderSpecs.BASE.getBinarySpec(theOrder)),
                                            theOrder);
    }

    @Override
    protected MutableUnaryIndex createUnaryIndex(final IndexOrder theOrder) throws IndexException {
        return IndexUtils.createUnaryIndex(mForest.createCollection(IndexOrderSpecs.BASE.getUnarySpec(theOrder)),
                                           theOrder);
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
        // A second close returns here without closing the forest again.
        if (isClosed()) {
            return;
        }
        super.close();
        try {
            // The forest is closed only after the superclass has closed; its IOException is
            // wrapped in IndexException.
            mForest.close();
        }
        catch (IOException e) {
            throw new IndexException(e);
        }
    }

    public Directory getDirectory() {
        return mForest.getDirectory();
    }

    public BPlusForest getForest() {
        return mForest;
    }

    @Override
    public void persist() throws IndexException {
        // The superclass persists first, then the forest is flushed through the flusher made in
        // the constructor.
        super.persist();
        mForestFlusher.run();
    }

    @Override
    public String toString() {
        return "Disk" + super.toString();
    }
}
