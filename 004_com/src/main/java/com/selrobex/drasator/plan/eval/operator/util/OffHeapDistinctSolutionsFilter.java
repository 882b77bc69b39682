/*
 * Implements a DISTINCT filter that stores fixed-size solution keys in an off-heap hash set. The
 * base factory creates one set with its first filter and hands later callers new filter objects
 * over that same set, so all of them share one seen-set. The flowing factory, on its first
 * flowToNext, streams every stored key into a DHT-based factory obtained from a supplier and then
 * closes the off-heap filter.
 */
package com.selrobex.drasator.plan.eval.operator.util;

import com.selrobex.common.base.Streams;
import com.selrobex.common.memory.MemoryPools;
import com.selrobex.common.memory.OffHeapHashSet;
import com.selrobex.drasator.plan.eval.operator.DistinctSolutionsFilter;
import com.selrobex.drasator.plan.eval.operator.DistinctSolutionsFilterFactory;
import com.selrobex.drasator.plan.eval.operator.FlowingDistinctSolutionsFilterFactory;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.google.common.base.Supplier;

import java.io.IOException;
import java.util.stream.Stream;

public class OffHeapDistinctSolutionsFilter implements DistinctSolutionsFilter {

	private final int mSolutionSize;
	private final OffHeapHashSet<ByteArrayWrapper> mOffHeapSet;
	private boolean mClosed = false;

	private OffHeapDistinctSolutionsFilter(int theSolutionSize) throws OperatorException {
		// Entries are fixed at theSolutionSize * 8 bytes, so a solution size of 3 gives 24-byte
		// entries. The set starts sized for 1,000,000 entries.
		this(theSolutionSize, new OffHeapHashSet<>(MemoryPools.system(),
		                                           ByteArrayWrapper.serializer(theSolutionSize * 8),
		                                           1_000_000L
		));
	}

	private OffHeapDistinctSolutionsFilter(int theSolutionSize,
	                                       OffHeapHashSet<ByteArrayWrapper> theOffHeapSet) throws
	                                                                                       OperatorException {
		mSolutionSize = theSolutionSize;
		mOffHeapSet = theOffHeapSet;
	}

	@Override
	public boolean add(Solution theSolution) throws OperatorException {
		assertNotClosed();
		// The result is the set's add result for the solution's key; the key is built by
		// DistinctSolutionsFilter.keyFor.
		return mOffHeapSet.add(ByteArrayWrapper.of(DistinctSolutionsFilter.keyFor(theSolution)));
	}

	private void assertNotClosed() {
		if (mClosed) {
			throw new IllegalStateException("This distinct solutions filter has been closed");
		}
	}

	@Override
	public void close() throws IOException {
		// The flag makes close idempotent, so the set is disposed at most once by this object.
		if (!mClosed) {
			mClosed = true;
			mOffHeapSet.dispose();
		}
	}

	public static DistinctSolutionsFilterFactory factory() {
		return new BaseFactory();
	}

	public static FlowingFactory flowingFactory(Supplier<DHTBasedSolutionsFilter.Factory> theSupplier) {
		return new FlowingFactory(theSupplier);
	}

	public static class BaseFactory implements DistinctSolutionsFilterFactory {

		OffHeapDistinctSolutionsFilter mFilter = null;

		@Override
		public DistinctSolutionsFilter create(int theSolutionSize) {
			// Only the first filter is remembered. Later filters reuse its set, so dispose()
			// releases the storage that every filter from this factory uses.
			if (mFilter != null) {
				return new OffHeapDistinctSolutionsFilter(theSolutionSize, mFilter.mOffHeapSet);
			}
			return (mFilter = new OffHeapDistinctSolutionsFilter(theSolutionSize));
		}

		@Override
		public void dispose() throws IOException {
			if (mFilter != null) {
				mFilter.close();
			}
		}
	}

	public static class FlowingFactory extends BaseFactory implements FlowingDistinctSolutionsFilterFactory {

		private final Supplier<DHTBasedSolutionsFilter.Factory> mNextFactorySupplier;
		private DHTBasedSolutionsFilter.Factory mNextFactory;

		public FlowingFactory(Supplier<DHTBasedSolutionsFilter.Factory> theNextFactorySupplier) {
			mNextFactorySupplier = theNextFactorySupplier;
		}

		@Override
		public DistinctSolutionsFilter flowToNext(DistinctSolutionsFilter theFilter) {
			OffHeapDistinctSolutionsFilter aFilter = (OffHeapDistinctSolutionsFilter) theFilter;
			// The first flow copies the entire shared set as byte arrays, together with this
			// filter's solution size, and closes the source filter only after the new filter has
			// been created. Later flows ask the next factory for a filter built from the solution
			// size alone.
			if (mNextFactory == null) {
				mNextFactory = mNextFactorySupplier.get();
				Stream<byte[]> aFilterEntries = Streams.stream(aFilter.mOffHeapSet).map(ByteArrayWrapper::data);
				DistinctSolutionsFilter aFlownFilter = mNextFactory.createFrom(aFilterEntries, aFilter.mSolutionSize);
				try {
					theFilter.close();
					return aFlownFilter;
				}
				catch (IOException theE) {
					throw new OperatorException(theE);
				}
			}
			return mNextFactory.createFrom(aFilter.mSolutionSize);
		}

		@Override
		public FlowingDistinctSolutionsFilterFactory nextFactory() {
			return mNextFactory;
		}
	}
}
