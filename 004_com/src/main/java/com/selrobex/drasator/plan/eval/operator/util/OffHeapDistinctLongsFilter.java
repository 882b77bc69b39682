/*
 * Provides DISTINCT filters over long values stored off heap. The plain factory hands out filters
 * that all wrap the set of the first filter it created, and only the prefix changes between them.
 * The flowing factory can move a filter's contents into a DHT-based filter factory, which it takes
 * lazily from a supplier.
 */
package com.selrobex.drasator.plan.eval.operator.util;

import com.selrobex.drasator.plan.eval.operator.DistinctLongsFilter;
import com.selrobex.drasator.plan.eval.operator.DistinctLongsFilterFactory;
import com.selrobex.drasator.plan.eval.operator.FlowingDistinctLongsFilterFactory;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.google.common.base.Supplier;

import java.io.IOException;

public interface OffHeapDistinctLongsFilter extends DistinctLongsFilter, Iterable<byte[]> {

	byte[] getPrefix();

	public static DistinctLongsFilterFactory factory() {
		return new Factory();
	}

	public static FlowingDistinctLongsFilterFactory flowingFactory(Supplier<DHTBasedLongsFilter.Factory> theNextFactory) {
		return new FlowingFactory(theNextFactory);
	}

	public static class Factory implements DistinctLongsFilterFactory {

		private OffHeapDistinctLongsFilter mFilter;

		@Override
		public DistinctLongsFilter create(byte[] thePrefix) {
			// Once a filter exists, each new one wraps the same set, and the cast assumes the new
			// prefix choice matches the first filter's kind. NO_PREFIX is compared by reference,
			// so only that constant selects the unprefixed kind.
			if (mFilter != null) {
				if (thePrefix != NO_PREFIX) {
					mFilter = new PrefixedOffHeapDistinctLongsFilter(((PrefixedOffHeapDistinctLongsFilter) mFilter).mSet, thePrefix);
				}
				else {
					mFilter = new SimpleOffHeapDistinctLongsFilter(((SimpleOffHeapDistinctLongsFilter) mFilter).mSet);
				}
			}
			else {
				mFilter = (thePrefix == NO_PREFIX) ? new SimpleOffHeapDistinctLongsFilter() : new PrefixedOffHeapDistinctLongsFilter(thePrefix);
			}

			return mFilter;
		}

		@Override
		public void dispose() throws IOException {
			// Closes only the most recently created filter, which wraps the set shared by every
			// filter this factory made.
			if (mFilter != null) {
				mFilter.close();
			}
		}
	}

	public static class FlowingFactory extends Factory implements FlowingDistinctLongsFilterFactory {

		/**
		 * Stays null until the first flowToNext, which is also what nextFactory() reports before
		 * then.
		 */
		DHTBasedLongsFilter.Factory mNextFactory = null;
		final Supplier<DHTBasedLongsFilter.Factory> mNextFactorySupplier;

		public FlowingFactory(Supplier<DHTBasedLongsFilter.Factory> theNextFactory) {
			mNextFactorySupplier = theNextFactory;
		}

		@Override
		public DistinctLongsFilter flowToNext(DistinctLongsFilter theFilter) {
			OffHeapDistinctLongsFilter aFilter = (OffHeapDistinctLongsFilter) theFilter;
			// On the first flow, the next factory is fetched, a filter is built from this filter's
			// entries and prefix, and then the off-heap filter is closed. Later flows build a
			// filter from the prefix alone, without copying entries.
			if (mNextFactory == null) {
				mNextFactory = mNextFactorySupplier.get();
				DistinctLongsFilter aFlownFilter = mNextFactory.createFrom(aFilter.iterator(), aFilter.getPrefix());
				try {
					aFilter.close();
				}
				catch (IOException theE) {
					throw new OperatorException(theE);
				}
				return aFlownFilter;
			}
			return mNextFactory.createFrom(aFilter.getPrefix());
		}

		@Override
		public FlowingDistinctLongsFilterFactory nextFactory() {
			return mNextFactory;
		}
	}

}
