package com.selrobex.drasator.reasoning.blackout;

import com.carrotsearch.hppc.LongArrayList;
import com.clarkparsia.blackout.EmptyTermChecker;
import com.selrobex.common.cancellation.CancellationPoint;
import com.selrobex.common.collect.SkippingIterator;
import com.selrobex.common.primitives.ArrayUtil;
import com.selrobex.drasator.index.ID;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.IndexUtils;
import com.selrobex.drasator.index.UnaryCount;
import com.selrobex.drasator.index.UnaryCounts;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.google.common.base.Predicate;
import com.google.common.base.Stopwatch;
import com.google.common.collect.Maps;
import com.drasator.stark.IRI;
import com.drasator.stark.OWL;
import com.drasator.stark.Value;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.apache.commons.lang3.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An implementation of the EmptyTermChecker API that does a fast lookup into cached index scans
 */
public final class DrasatorEmptyPredicateChecker implements EmptyTermChecker {
	private static final Logger LOGGER = LoggerFactory.getLogger(EmptyTermChecker.class);
	/**
	 * The "limit"/threshold: We don't keep full information about what graphs a particular type is non-empty in if it is non-empty in more
	 * than {@link #NAMED_GRAPH_LIMIT} graphs and just say <i>always</i> instead.
	 */
	static final int NAMED_GRAPH_LIMIT = 100;

	private final Map<String, GraphsPredicate> mPredicatesMap;
	private final long[] mActiveGraphs;

	public DrasatorEmptyPredicateChecker(final IndexReader theReader,
										final CancellationPoint theCancellationPoint) {
		mPredicatesMap = computeNonEmptyPredicatesMap(theReader, theCancellationPoint);
		mActiveGraphs = ID.ALL_GRAPHS;
	}

	private DrasatorEmptyPredicateChecker(final Map<String, GraphsPredicate> theEmptyPredsMap, final long[] theActiveGraphs) {
		mPredicatesMap = theEmptyPredsMap;
		mActiveGraphs = theActiveGraphs;
	}

	/**
	 * Get a view of this EmptyTypeChecker that considers emptiness only relative to the specified contexts
	 *
	 * @param theContexts the active named graphs
	 * @return the view
	 */
	@Override
	public DrasatorEmptyPredicateChecker getView(final long[] theContexts) {
		// Views share the computed map, so a new context set costs no rescan.
		return new DrasatorEmptyPredicateChecker(mPredicatesMap, theContexts);
	}

	private boolean isEmpty(final String theEntity) {
		final GraphsPredicate aEmptyChecker = mPredicatesMap.get(theEntity);
		// Terms never seen in either scan, other than the three top terms, are absent and count as
		// empty in every view.
		return aEmptyChecker == null || aEmptyChecker.apply(mActiveGraphs);
	}

	@Override
	public boolean isEmptyType(final String type) {
		return isEmpty(type);
	}

	@Override
	public boolean isEmptyProperty(final String property) {
		return isEmpty(property);
	}

	private static Map<String, GraphsPredicate> computeNonEmptyPredicatesMap(final IndexReader theReader,
																			 final CancellationPoint theCancellationPoint) {
		final Map<String, GraphsPredicate> aResult = Maps.newHashMap();
		final Stopwatch aStopwatch = LOGGER.isDebugEnabled() ? Stopwatch.createStarted() : null;
		LOGGER.debug("Computing non-empty predicates");

		// owl:Thing, owl:topObjectProperty and owl:topDataProperty are treated as non-empty everywhere
		aResult.put(OWL.THING.toString(), ALWAYS_NON_EMPTY);
		aResult.put(OWL.TOP_OBJECT_PROPERTY.toString(), ALWAYS_NON_EMPTY);
		aResult.put(OWL.TOP_DATA_PROPERTY.toString(), ALWAYS_NON_EMPTY);

		computeNonEmptyPredicatesMap(theReader.getMappings(),
				() -> IndexUtils.types(theReader, ID.ALL_GRAPHS, theCancellationPoint),
				aResult);

		computeNonEmptyPredicatesMap(theReader.getMappings(),
				() -> IndexUtils.predicatesWithContexts(theReader, ID.ALL_GRAPHS, theCancellationPoint),
				aResult);

		// Guarded again because the stopwatch is null when debug logging is off.
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Non-empty predicates computed in {} ms", aStopwatch.elapsed(TimeUnit.MILLISECONDS));
		}

		return aResult;
	}

	static void computeNonEmptyPredicatesMap(final MappingDictionary theMappings,
											 final Supplier<SkippingIterator<UnaryCount>> theIndexIterator,
											 final Map<String, GraphsPredicate> theEmptyPredicates) {
		final LongArrayList aNonEmptyGraphs = new LongArrayList(NAMED_GRAPH_LIMIT);
		// Both sentinels must stay below every ID and context the scan yields, so the first term
		// opens a new predicate and its first graph is pushed.
		long aPreviousID = -3;
		long aPreviousContext = -3;
		IRI aPredicate = null;

		try (final SkippingIterator<UnaryCount> aTerms = theIndexIterator.get()) {
			UnaryCount aNext = null;
			for (; ; ) {
				if (aNext == null) {
					if (!aTerms.hasNext()) {
						break;
					}
					else {
						aNext = aTerms.next();
					}
				}

				// Checked before the pending term is used; if that term belongs to the same ID,
				// the skip below drops it along with the rest of that ID's rows.
				if (aNonEmptyGraphs.size() >= NAMED_GRAPH_LIMIT) {
					// too many graphs: mark as non-empty everywhere instead of keeping the graph list
					assert aPredicate != null;
					theEmptyPredicates.put(aPredicate.toString(), ALWAYS_NON_EMPTY);

					// Clearing stops the next new-ID step from saving these graphs again for the
					// same predicate.
					aNonEmptyGraphs.clear();

					// and skip to the next predicate
					if (aNext.getX() <= aPreviousID) {
						aNext = aTerms.skipTo(UnaryCounts.create(aPreviousID + 1, 0, -2));
					}
					continue;
				}

				// new term for a different ID
				if (aNext.getX() > aPreviousID) {
					// save the predicate from the previous iteration
					if (!aNonEmptyGraphs.isEmpty()) {
						savePredicate(aPredicate.toString(), aNonEmptyGraphs, theEmptyPredicates);
						aNonEmptyGraphs.clear();
					}

					aPreviousID = aNext.getX();
					aPreviousContext = -3;

					final Value aValue = theMappings.getValue(aNext.getX());
					// aPreviousID is already advanced here, so the skipped ID is never treated as
					// new again; the graph list was cleared above, so the stale aPredicate is not
					// saved.
					if (aValue == null || !(aValue instanceof IRI)) {
						aNext = aTerms.skipTo(UnaryCounts.create(aNext.getX() + 1, 0, -2));
						continue;
					}
					aPredicate = (IRI) aValue;
				}

				// push the graph, if there is one
				if (aNext.getContext() > aPreviousContext) {
					aNonEmptyGraphs.add(aNext.getContext());
				}
				aPreviousContext = aNext.getContext();
				aNext = null;
			}
		}
		// Save the predicate for the final iteration
		if (!aNonEmptyGraphs.isEmpty()) {
			savePredicate(aPredicate.toString(), aNonEmptyGraphs, theEmptyPredicates);
		}
	}

	private static void savePredicate(final String theName, final LongArrayList theNonEmptyGraphs, final Map<String, GraphsPredicate> theEmptyPredicates) {
		// merge, not put: the types scan and the predicates scan can both report the same IRI.
		theEmptyPredicates.merge(theName, new NotEmptyInGraphs(theNonEmptyGraphs.toArray()), GraphsPredicate::combine);
	}

	@Override
	public void close() {
		// no-op
	}

	@Override
	public String toString() {
		return mPredicatesMap.size() + " non-empty terms";
	}

	interface GraphsPredicate extends Predicate<long[]> {
		long[] getWhereNonEmpty();

		/**
		 * ALWAYS_NON_EMPTY absorbs any graph list; otherwise both lists are joined by
		 * ArrayUtil.merge.
		 */
		static GraphsPredicate combine(final GraphsPredicate theOne, final GraphsPredicate theOther) {
			if (theOne.getWhereNonEmpty().length == 0) {
				return theOther;
			}
			else if (theOne.getWhereNonEmpty().length == 0) {
				return theOne;
			}
			else if (theOne == ALWAYS_NON_EMPTY || theOther == ALWAYS_NON_EMPTY) {
				return ALWAYS_NON_EMPTY;
			}
			return new NotEmptyInGraphs(ArrayUtil.merge(theOne.getWhereNonEmpty(), theOther.getWhereNonEmpty()));
		}
	}

	/**
	 * Represents a graphs predicate that tests whether certain graphs are considered non-empty by that entity.
	 */
	private static final class NotEmptyInGraphs implements GraphsPredicate {
		private final long[] mGraphs;

		NotEmptyInGraphs(final long[] theGraphs) {
			assert !ID.isWildcard(theGraphs);
			assert ArrayUtils.isSorted(theGraphs);
			mGraphs = theGraphs;
		}

		@Override
		public long[] getWhereNonEmpty() {
			return mGraphs;
		}

		@Override
		public boolean apply(final long[] theActiveGraphs) {
			// A wildcard view covers every graph, and a stored list always has at least one graph,
			// so the term is non-empty.
			if (ID.isWildcard(theActiveGraphs)) {
				return false;
			}
			for (final long aGraph : theActiveGraphs) {
				// we're looking for the inverse: it's empty ONLY if *all* graphs don't have members of C
				if (Arrays.binarySearch(mGraphs, aGraph) >= 0) {
					return false;
				}
			}
			return true;
		}

		@Override
		public String toString() {
			return Arrays.toString(mGraphs);
		}
	}

	/**
	 * The single instance of the AlwaysNonEmpty criterion.
	 */
	private static final GraphsPredicate ALWAYS_NON_EMPTY = new GraphsPredicate() {
		// A non-zero length keeps combine's first branch from discarding this instance.
		private final long[] EVERYWHERE = ID.ALL_GRAPHS;

		@Override
		public long[] getWhereNonEmpty() {
			return EVERYWHERE;
		}

		@Override
		public boolean apply(final long[] theActiveGraphs) {
			return false;
		}

		@Override
		public String toString() {
			return "alwaysNonEmpty";
		}
	};
}
