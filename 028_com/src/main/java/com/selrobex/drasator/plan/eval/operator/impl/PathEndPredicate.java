/*
 * Defines long-node tests that also own resources to release when closed, built from a fixed node,
 * a constant answer, a solution table or a distinct-longs filter. Each factory returns an
 * anonymous implementation whose test decides membership and whose close releases whatever backs
 * it. Callers must close a predicate when done, because the table and filter variants free their
 * backing store there.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.drasator.plan.eval.operator.DistinctLongsFilter;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionFactory;
import com.selrobex.drasator.plan.eval.operator.SolutionTable;

import java.util.function.LongPredicate;

interface PathEndPredicate extends LongPredicate, AutoCloseable {
	default long asConstant() {
		return 0L;
	}

	@Override
	default void close() {

	}

	/**
	 * Accepts only the given node; for example equalTo(7) accepts 7 and rejects 8, and asConstant
	 * returns 7.
	 */
	static PathEndPredicate equalTo(final long theNode) {
		return new PathEndPredicate() {
			@Override
			public long asConstant() {
				return theNode;
			}

			@Override
			public boolean test(final long theValue) {
				return theValue == theNode;
			}
		};
	}

	static PathEndPredicate alwaysTrue() {
		return theValue -> true;
	}

	static PathEndPredicate alwaysFalse() {
		return new PathEndPredicate() {
			@Override
			public boolean test(final long value) {
				return false;
			}

			@Override
			public long asConstant() {
				return -3L;
			}
		};
	}

	/**
	 * Only test is forwarded, so closing the wrapper leaves the wrapped predicate's resources open
	 * for its owner to release; asConstant is not overridden, so it returns the interface default.
	 */
	static PathEndPredicate uncloseable(final PathEndPredicate thePredicate) {
		return new PathEndPredicate() {
			@Override
			public boolean test(long value) {
				return thePredicate.test(value);
			}

			@Override
			public void close() {
				// no-op
			}
		};
	}

	static PathEndPredicate fromTable(final SolutionTable theSolutionTable, final SolutionFactory<?> theFactory, final int theVarName) {
		// For an empty table the returned predicate rejects every node, and its close closes
		// the table.
		if (theSolutionTable.isEmpty()) {
			return new PathEndPredicate() {
				@Override
				public boolean test(final long theValue) {
					return false;
				}

				@Override
				public void close() {
					theSolutionTable.close();
				}
			};
		}

		return new PathEndPredicate() {
			// One key solution is reused across calls, rebinding the variable each time instead of
			// allocating per test.
			private final Solution mKey = theFactory.newSolution();

			@Override
			public boolean test(final long theNode) {
				mKey.set(theVarName, theNode);
				// A node passes when any table row is compatible with the key; the iterator is
				// closed on every call so probes do not hold table resources.
				try (CloseableIterator<?> aCompatible = theSolutionTable.compatibleWith(mKey)) {
					return aCompatible.hasNext();
				}
			}

			@Override
			public void close() {
				theSolutionTable.close();
			}
		};
	}

	static PathEndPredicate fromFilter(final DistinctLongsFilter theFilter) {
		return new PathEndPredicate() {
			@Override
			public boolean test(final long theNode) {
				return theFilter.test(theNode);
			}

			@Override
			public void close() {
				// Closing disposes the filter, so the filter must not be used after this predicate
				// is closed.
				theFilter.dispose();
			}
		};
	}
}
