/*
 * Holds the base indexes of a store as B+ trees in one shared forest, creating each unary, binary,
 * ternary and context index as a new BASE-type tree in that forest. Persisting first runs the
 * superclass persist and then a flusher over the forest. Closing follows the same order, with the
 * forest closed last. Copies share the forest, so closing a copy that is not yet closed also
 * closes the forest the others use. The nested Builder either creates fresh indexes or wraps ones
 * already supplied.
 */
package com.selrobex.drasator.index.disk;

import com.selrobex.common.io.Directory;
import com.selrobex.common.io.Flusher;
import com.selrobex.common.io.disk.DiskDirectory;
import com.selrobex.drasator.index.DifferentialIndexManager;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.IndexUtils;
import com.selrobex.drasator.index.MutableBinaryIndex;
import com.selrobex.drasator.index.MutableContextIndex;
import com.selrobex.drasator.index.MutableTernaryIndex;
import com.selrobex.drasator.index.MutableUnaryIndex;
import com.selrobex.drasator.index.NaryIndex;
import com.selrobex.drasator.index.NaryIndexType;
import com.selrobex.drasator.index.SingletonIndexData;
import com.selrobex.drasator.index.disk.btree.BPlusForest;
import com.selrobex.drasator.metadata.Metadata;

import java.io.IOException;

public final class DiskIndexData extends SingletonIndexData {

	private final BPlusForest            mForest;
	private final Flusher                mForestFlusher;

	/**
	 * mForest and its flusher are assigned before createIndexes runs, because the create methods
	 * below read mForest.
	 */
	private DiskIndexData(final BPlusForest theForest, final Metadata theOptions) throws IndexException {
		super(theOptions);
		mForest = theForest;
		mForestFlusher = IndexUtils.flusher(mForest);
		createIndexes();
	}
	
	private DiskIndexData(final BPlusForest theForest, final Metadata theOptions, final Iterable<NaryIndex<?>> theIndexes) {
		super(theOptions, theIndexes, true);
		mForest = theForest;
		mForestFlusher = IndexUtils.flusher(mForest);
	}
	
	/**
	 * Shares the source's forest but builds its own flusher over it.
	 */
	private DiskIndexData(final DiskIndexData theIndexData) {
		super(theIndexData);
		mForest = theIndexData.mForest;
		mForestFlusher = IndexUtils.flusher(mForest);
	}

	/**
	 * Requires the forest's directory to be a DiskDirectory. An IOException from opening the
	 * manager is rethrown as IndexException.
	 */
	@Override
	protected DifferentialIndexManager getDifferentialIndexManager(final boolean empty) throws IndexException {

		try {
			return new DiskDifferentialIndexManager((DiskDirectory) mForest.getDirectory(), empty);
		}
		catch (IOException e) {
			throw new IndexException(e);
		}
	}

	@Override
	protected MutableTernaryIndex createTernaryIndex(final IndexOrder theOrder) throws IOException {
		return IndexUtils.createTernaryIndex(mForest.createTree(theOrder, NaryIndexType.BASE), theOrder);
	}

	@Override
	protected MutableBinaryIndex createBinaryIndex(final IndexOrder theOrder) throws IOException {
		return IndexUtils.createBinaryIndex(mForest.createTree(theOrder, NaryIndexType.BASE), theOrder);
	}

	@Override
	protected MutableUnaryIndex createUnaryIndex(final IndexOrder theOrder) throws IOException {
		return IndexUtils.createUnaryIndex(mForest.createTree(theOrder, NaryIndexType.BASE), theOrder);
	}

	@Override
	protected MutableContextIndex createContextIndex() throws IOException {
		return IndexUtils.createContextIndex(mForest.createTree(IndexOrder.C, NaryIndexType.BASE));
	}
	
	@Override
	public DiskIndexData copy() {
		return new DiskIndexData(this);
	}

	@Override
	public synchronized void close() throws IndexException {
		if (isClosed()) { //already closed, nothing to do
			return;
		}
		
		super.close();
		
		try {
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
		super.persist();
		mForestFlusher.run();
	}

	@Override
	public String toString() {
		return "Disk" + super.toString();
	}

	public static class Builder extends SingletonIndexData.Builder {

		private final BPlusForest mForest;
		
		public Builder(final BPlusForest theForest, final Metadata theOptions) throws IOException {
			super(theOptions);
			mForest = theForest;
		}

		@Override
		public DiskIndexData build() throws IndexException {
			// An empty index list makes build create new indexes in the forest; otherwise the
			// collected indexes are used as they are.
			if (mIndexes.isEmpty()) {
				return new DiskIndexData(mForest, mOptions);
			}
			else {
				return new DiskIndexData(mForest, mOptions, mIndexes);
			}
		}

	}
}
