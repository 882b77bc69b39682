/*
 * Builds QueryDatasetTranslator lambdas that turn a dataset's default and named graph resources
 * into a sorted array of graph ids for a given scope. basic() maps each list with mapGraphs and,
 * for the All scope, combines the two arrays with mergeSortedUnique. empty() and all() ignore the
 * dataset and return fixed ID constants. mergeSortedUnique feeds the wildcard ids it meets to the
 * State machine, which can replace the whole result with a wildcard constant.
 */
package com.selrobex.drasator.plan.eval;

import com.selrobex.common.primitives.ArrayUtil;
import com.selrobex.drasator.Contexts;
import com.selrobex.drasator.index.ID;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.drasator.stark.Resource;
import com.drasator.stark.Values;

import java.util.Arrays;
import java.util.Collection;

public class QueryDatasetTranslators {

	/**
	 * Each scope reads only its own list, and All merges both so that an id in both lists appears
	 * once; a scope other than the three handled throws.
	 */
	public static QueryDatasetTranslator basic() {
		return (theDataset, theScope, theDictionary) -> {
			switch (theScope) {
				case All:
					return mergeSortedUnique(mapGraphs(theDataset.getDefaultGraphs(), theDictionary),
					                         mapGraphs(theDataset.getNamedGraphs(), theDictionary));
				case Default:
					return mapGraphs(theDataset.getDefaultGraphs(), theDictionary);
				case Named:
					return mapGraphs(theDataset.getNamedGraphs(), theDictionary);
				default:
					throw new IllegalArgumentException();
			}
		};
	}

	public static QueryDatasetTranslator empty() {
		return (theDataset, theScope, theDictionary) -> {
			return ID.NO_GRAPHS;
		};
	}

	/**
	 * Default returns ALL_GRAPHS just as All does; only Named narrows to ALL_NAMED_GRAPHS.
	 */
	public static QueryDatasetTranslator all() {
		return (theDataset, theScope, theDictionary) -> {
			switch (theScope) {
				case All:
					return ID.ALL_GRAPHS;
				case Default:
					return ID.ALL_GRAPHS;
				case Named:
					return ID.ALL_NAMED_GRAPHS;
				default:
					throw new IllegalArgumentException();
			}
		};
	}

	/**
	 * Tracks the wildcard graph ids seen while merging: -1 is the default graph, 0 any named graph
	 * and -2 all graphs.
	 */
	private enum State {
		/**
		 * Null from result() tells the merge to keep copying explicit ids.
		 */
		NO_WILDCARD {
			@Override
			long[] result() {
				return null;
			}

			@Override
			State update(final long theValue) {
				if (theValue == -1L) {
					return NO_CONTEXT_SEEN;
				}
				else if (theValue == 0L) {
					return ANY_SEEN;
				}
				else if (theValue == -2L) {
					return ALL;
				}
				else {
					return NO_WILDCARD;
				}
			}
		},
		/**
		 * A later positive id is covered by the named wildcard, so result() gives
		 * ALL_NAMED_GRAPHS; a later -1 or -2 widens to ALL.
		 */
		ANY_SEEN {
			@Override
			long[] result() {
				return ID.ALL_NAMED_GRAPHS;
			}

			@Override
			State update(final long theValue) {
				if (theValue == -1L || theValue == -2L) {
					return ALL;
				}
				else {
					return ANY_SEEN;
				}
			}
		},
		/**
		 * The default graph id alone does not replace explicit ids, so the result stays null until
		 * a 0 or -2 arrives.
		 */
		NO_CONTEXT_SEEN {
			@Override
			long[] result() {
				return null;
			}

			@Override
			State update(final long theValue) {
				if (theValue == 0L || theValue == -2L) {
					return ALL;
				}
				else {
					return NO_CONTEXT_SEEN;
				}
			}
		},
		/**
		 * Absorbing state: once reached, no later id changes it.
		 */
		ALL {
			@Override
			long[] result() {
				return ID.ALL_GRAPHS;
			}

			@Override
			State update(final long theValue) {
				return ALL;
			}
		},
		ALL_NAMED {
			@Override
			long[] result() {
				return ID.ALL_NAMED_GRAPHS;
			}

			@Override
			State update(final long theValue) {
				if (theValue == -1L || theValue == -2L) {
					return ALL;
				}
				else {
					return ALL_NAMED;
				}
			}
		}
		;

		abstract long[] result();

		abstract State update(long theValue);
	}

	/**
	 * Wildcard contexts short-circuit to ID constants, and NAMED together with DEFAULT covers
	 * everything. Otherwise each graph gets an id, with -1 for the default graph. For example,
	 * {default, g mapped to 7, unknown} gives [-1, 7].
	 */
	static long[] mapGraphs(final Collection<Resource> theGraphs, final MappingDictionary theDictionary) {
		if (theGraphs.isEmpty()) {
			return ID.NO_GRAPHS;
		}
		else if (theGraphs.contains(Contexts.LOCAL) || theGraphs.contains(Contexts.ALL)) {
			return ID.ALL_GRAPHS;
		}
		else if (theGraphs.contains(Contexts.NAMED)) {
			return theGraphs.contains(Contexts.DEFAULT)
			       ? ID.ALL_GRAPHS
			       : ID.ALL_NAMED_GRAPHS;
		}
		else {
			// Sized for the case where every graph maps; aMappedCount is the fill level.
			long[] aGraphs = new long[theGraphs.size()];
			long aGraphID;

			int aMappedCount = 0;

			for (Resource aGraph : theGraphs) {
				if (Values.isDefaultGraph(aGraph)) {
					aGraphID = -1L;
				}
				else {
					aGraphID = theDictionary.getID(aGraph);

					// graphs unknown to the dictionary are skipped
					if (aGraphID == -3L) {
						continue;
					}
				}

				aGraphs[aMappedCount++] = aGraphID;
			}

			// Trimmed only when some graphs were skipped, so the array holds no unused slots.
			if (aMappedCount < theGraphs.size()) {
				aGraphs = ArrayUtil.copyOf(aGraphs, aMappedCount);
			}

			// Collection order is arbitrary, and mergeSortedUnique expects ascending input.
			Arrays.sort(aGraphs);
			return aGraphs;
		}
	}

	/**
	 * Merges two ascending arrays and drops duplicates. Because the wildcard ids (≤ 0) sort before
	 * real ids, the state is settled before the first positive id. For example, [3] and [0, 3]: 0
	 * moves the state to ANY_SEEN, then 3 returns ALL_NAMED_GRAPHS. [-1, 4] and [6] gives [-1, 4,
	 * 6].
	 */
	static long[] mergeSortedUnique(final long[] theDefaultGraphs, final long[] theNamedGraphs) {
		int pos = 0;
		int posD = 0;
		int posN = 0;

		boolean allowDef = posD < theDefaultGraphs.length;
		boolean allowNam = posN < theNamedGraphs.length;

		boolean keepGoing = allowDef || allowNam;

		State state = State.NO_WILDCARD;

		if (!keepGoing) {
			return new long[0];
		}

		long[] mergedGraphs = new long[theDefaultGraphs.length + theNamedGraphs.length];
		long toCopy;
		long lastCopy = Long.MIN_VALUE;

		while (keepGoing) {
			if (allowDef && allowNam) {
				// On equal values the named side is taken, and the copy from the other side is
				// dropped later as a duplicate.
				if (theDefaultGraphs[posD] < theNamedGraphs[posN]) {
					toCopy = theDefaultGraphs[posD++];
				}
				else {
					toCopy = theNamedGraphs[posN++];
				}
			}
			else if (allowDef) {
				toCopy = theDefaultGraphs[posD++];
			}
			else {
				toCopy = theNamedGraphs[posN++];
			}

			// For example, [-1, 5] and [0, 5]: -1 gives NO_CONTEXT_SEEN, then 0 gives ALL, and
			// ALL_GRAPHS is returned at once.
			if (toCopy <= 0) {
				state = state.update(toCopy);
				if (state == State.ALL) {
					return state.result();
				}
			}
			else {
				if (state.result() != null) {
					return state.result();
				}
			}

			// The pos == 0 test makes sure the first value is always copied, even if it equals the
			// Long.MIN_VALUE starting value of lastCopy.
			if (pos == 0 || toCopy != lastCopy) {
				mergedGraphs[pos++] = toCopy;
				lastCopy = toCopy;
			}

			allowDef = posD < theDefaultGraphs.length;
			allowNam = posN < theNamedGraphs.length;

			keepGoing = allowDef || allowNam;
		}

		// The result is shorter than the combined length when duplicates were dropped.
		return pos == mergedGraphs.length
		       ? mergedGraphs
		       : Arrays.copyOf(mergedGraphs, pos);
	}
}
