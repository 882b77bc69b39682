/*
 * Index data kept as one set of mutable indexes, with getBaseData() returning null. The nested
 * Builder collects ternary, binary, unary and context indexes into a shared list for subclasses to
 * build from. Subclasses supply the main and differential index managers; the differential one is
 * created lazily and released by close(). update() chooses between the superclass's full update
 * and an in-place update through AggregateIndexData, based on the context index's total.
 */
package com.selrobex.drasator.index;

import com.selrobex.drasator.metadata.Metadata;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.List;

public abstract class SingletonIndexData extends AbstractIndexData<MutableTernaryIndex, MutableBinaryIndex, MutableUnaryIndex, MutableContextIndex> implements IndexData {

	/**
	 * The differential index manager, if any.
	 */
	private IndexedCollectionManager mDiffIndexManager;

	/**
	 * Creates a new {@link SingletonIndexData}.
	 * 
	 * @param theMetadata
	 */
	protected SingletonIndexData(final Metadata theMetadata) {
		super(theMetadata);
	}

	/**
	 * Creates a new {@link SingletonIndexData}.
	 * 
	 * @param theMetadata
	 */
	protected SingletonIndexData(final Metadata theMetadata, final Iterable<NaryIndex<?>> theIndexes) {
		super(theMetadata, theIndexes);
	}

	/**
	 * Creates a new {@link SingletonIndexData}.
	 *
	 * @param theIndexData
	 */
	protected SingletonIndexData(final SingletonIndexData theIndexData) {
		super(theIndexData);
		// Both copies hold the same differential manager object, so closing either closes it for
		// the other.
		mDiffIndexManager = theIndexData.mDiffIndexManager;
	}

	/**
	{@inheritDoc}
	 */
	@Override
	public IndexData getBaseData() {
		return null;
	}

	@Override
	public abstract SingletonIndexData copy();

	@Override
	public void close() throws IndexException {
		// Only a manager that was actually created gets closed; its IOException is rethrown as
		// IndexException.
		if (mDiffIndexManager != null) {
			try {
				mDiffIndexManager.close();
			}
			catch (final IOException e) {
				throw new IndexException(e);
			}
		}
	}

	protected final IndexedCollectionManager getDifferentialIndexManager() throws IndexException {
		// Created on first request and cached, so later calls and close() use the same instance.
		if (mDiffIndexManager == null) {
			mDiffIndexManager = createDifferentialIndexManager();
		}

		return mDiffIndexManager;
	}

	protected abstract IndexedCollectionManager createDifferentialIndexManager() throws IndexException;

	@Override
	public abstract IndexedCollectionManager getIndexManager() throws IndexException;

	@Override
	protected IndexDataCommit update(final IndexData theOldData, final IndexWriterDataMap theUpdateData) throws IndexException {
		// A min limit of zero or less turns off the in-place path. For example, with a limit of
		// 1000, a context index sum of 999 takes the full update, and a sum of 1000 can take the
		// in-place one.
		final int aDiffIndexMinLimit = mOptions.get(IndexOptions.DIFF_INDEX_MIN_LIMIT);
		final long aIndexSize = getContextIndex().sum();
		final boolean aIndexSizeExceedsLimit = aIndexSize >= aDiffIndexMinLimit && aDiffIndexMinLimit > 0;

		final int aDiffIndexMaxLimit = mOptions.get(IndexOptions.DIFF_INDEX_MAX_LIMIT);
		final long aDiffSize = 0;
		final boolean aDiffSizeExceedsLimit = aDiffSize >= aDiffIndexMaxLimit && aDiffIndexMaxLimit > 0;

		// A cleared update always takes the full superclass update, whatever the sizes; otherwise
		// a large enough index gets the aggregate update.
		if (theUpdateData.isCleared() || !aIndexSizeExceedsLimit || aDiffSizeExceedsLimit) {
			return super.update(theOldData, theUpdateData);
		}
		else {
			final AggregateIndexData aAggregate = new AggregateIndexData(this);

			return aAggregate.updateInPlace(theOldData, theUpdateData);
		}
	}

	/**
	 * A builder for creating a {@link SingletonIndexData} instance.
	 */
	public abstract static class Builder {
		protected final List<NaryIndex<?>> mIndexes = Lists.newArrayList();

		protected final Metadata mOptions;

		public Builder(Metadata theMetadata) {
			mOptions = theMetadata;
		}

		/**
		 * Build the index data.
		 */
		public abstract SingletonIndexData build() throws IndexException;

		/**
		 * Add a ternary index to the index data builder.
		 * 
		 * @param theOrder
		 * @param theIndex
		 * @return
		 */
		public MutableTernaryIndex ternary(final IndexOrder theOrder, final IndexedCollection<Quad> theIndex) {
			// The assertion only runs when assertions are enabled; otherwise a non-ternary order
			// passes straight through.
			assert theOrder.isTernary() : "Not a tertiary index: " + theIndex;

			return addIndex(IndexUtils.createTernaryIndex(theIndex, theOrder));
		}

		public MutableBinaryIndex binary(final IndexOrder theOrder, final IndexedCollection<BinaryCount> theIndex) {
			assert theOrder.isBinary() : "Not a binary index: " + theIndex;

			return addIndex(IndexUtils.createBinaryIndex(theIndex, theOrder));
		}

		public MutableUnaryIndex unary(final IndexOrder theOrder, final IndexedCollection<UnaryCount> theIndex) {
			assert theOrder.isUnary() : "Not a unary index: " + theIndex;

			return addIndex(IndexUtils.createUnaryIndex(theIndex, theOrder));
		}

		public MutableContextIndex context(final IndexedCollection<ContextCount> theIndex) {
			return addIndex(IndexUtils.createContextIndex(theIndex));
		}

		private <I extends NaryIndex<?>> I addIndex(final I theIndex) {
			// Adds lock on the list, so builder methods called from several threads do not corrupt
			// the ArrayList.
			synchronized (mIndexes) {
				mIndexes.add(theIndex);
			}

			return theIndex;
		}
	}
}
