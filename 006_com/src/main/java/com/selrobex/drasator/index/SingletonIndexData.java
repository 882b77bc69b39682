/*
 * Index data held in a single layer, with no base data beneath it. On each update call it chooses
 * between two paths: applying the changes straight to these indexes through the superclass, or
 * routing them through an AggregateIndexData built over this one. The choice depends on the
 * current size and the net change count, each checked against an option limit. The nested Builder
 * collects ternary, binary, unary and context indexes into a shared list, and build() is left to
 * subclasses.
 */
package com.selrobex.drasator.index;

import com.selrobex.drasator.metadata.Metadata;
import com.google.common.collect.Lists;

import java.util.List;

/**
 * An {@link IndexData} which immediately updates itself when updated.
 */
public abstract class SingletonIndexData extends AbstractIndexData<MutableTernaryIndex, MutableBinaryIndex, MutableUnaryIndex, MutableContextIndex> implements IndexData {

	protected SingletonIndexData(final Metadata theOptions) {
		super(theOptions);
	}

	protected SingletonIndexData(final Metadata theOptions,
	                             final Iterable<NaryIndex<?>> theIndexes,
	                             final boolean thePersisted) {
		super(theOptions, theIndexes, thePersisted);
	}

	protected SingletonIndexData(final SingletonIndexData theIndexData) {
		super(theIndexData);
	}

	@Override
	public IndexData getBaseData() {
		// null marks that no base data lies beneath this one.
		return null;
	}

	@Override
	public abstract SingletonIndexData copy();

	/**
	 * Returns an {@link DifferentialIndexManager} for managing the differential indexes
	 */
	protected abstract DifferentialIndexManager getDifferentialIndexManager(boolean theDifferential) throws IndexException;

	@Override
	public IndexData optimize() throws IndexException {
		// No need to do anything here, no differential indexes for singleton index data
		return this;
	}

	@Override
	public IndexData update(final IndexWriterDataMap theUpdateData) throws IndexException {
		// A negative minimum disables the differential path, because aIndexSizeExceedsLimit then
		// stays false.
		final long aDiffIndexMinLimit = mOptions.get(IndexOptions.DIFF_INDEX_MIN_LIMIT).intValue();
		final long aIndexSize = size();
		final boolean aIndexSizeExceedsLimit = aIndexSize >= aDiffIndexMinLimit && aDiffIndexMinLimit >= 0;

		final int aDiffIndexMaxLimit = mOptions.get(IndexOptions.DIFF_INDEX_MAX_LIMIT).intValue();
		final long aDiffSize = theUpdateData.getNetChanges();
		// A maximum of zero or less is never counted as exceeded, so it does not force the direct
		// path.
		final boolean aDiffSizeExceedsLimit = aDiffSize >= aDiffIndexMaxLimit && aDiffIndexMaxLimit > 0;

		// With a minimum of 1000 and a maximum of 500: an index of 5000 entries with 200 net
		// changes goes differential, the same index with 600 net changes goes direct, and an index
		// of 800 entries goes direct whatever the change count.
		if (aIndexSizeExceedsLimit && !aDiffSizeExceedsLimit) {
			return updateDifferential(theUpdateData);
		}
		else {
			// the index size didn't meet the limit... or there are so many changes in the update that
			// the differential data won't be helpful
			return updateDirect(theUpdateData);
		}
	}


	protected IndexData updateDirect(final IndexWriterDataMap theUpdateData) throws IndexException {
		return super.update(theUpdateData);
	}

	protected IndexData updateDifferential(final IndexWriterDataMap theUpdateData) throws IndexException {
		// Wraps this data in an AggregateIndexData with the flag true and returns the result of
		// its update, so callers must keep the returned IndexData.
		return new AggregateIndexData(this, true).update(theUpdateData);
	}

	public static abstract class Builder {
		/**
		 * Guarded by synchronizing on the list itself inside addIndex.
		 */
		protected final List<NaryIndex<?>> mIndexes = Lists.newArrayList();
		protected final Metadata mOptions;

		public Builder(final Metadata theOptions) {
			mOptions = theOptions;
		}

		/**
		 * Returns an implementation of the {@link IndexData} interface.
		 *
		 * @return an {@link IndexData} instance.
		 */
		public abstract SingletonIndexData build() throws IndexException;

		public MutableTernaryIndex ternary(final IndexOrder theOrder, final IndexedCollection<Quad> theIndex) {
			// The assert is checked only when assertions are enabled; otherwise an order of the
			// wrong arity is passed on to IndexUtils unchecked.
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
		
		/**
		 * Returns the index it was given, so each public adder can hand it back to the caller with
		 * its specific type.
		 */
		private <I extends NaryIndex<?>> I addIndex(I theIndex) {
			synchronized (mIndexes) {
				mIndexes.add(theIndex);
			}

			return theIndex;
		}
	}
}
