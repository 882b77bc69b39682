package com.selrobex.drasator.index;

import com.selrobex.common.primitives.ArrayUtil;
import com.selrobex.drasator.Contexts;
import com.selrobex.drasator.index.dictionary.MappingDictionary;

import java.util.Arrays;
import java.util.Collection;

import org.openrdf.model.Value;
import org.openrdf.model.vocabulary.SESAME;

/**
 * The container class for constants that are treated as special ID values.
 */
public final class ID {

	/**
	 * Represents any value.
	 */
	public static final long ANY = 0;

	/**
	 * Represents the case of no context for a statement.
	 */
	public static final long NO_CONTEXT = -1;

	/**
	 * Represents any context.
	 */
	public static final long ANY_CONTEXT = -2;

	/**
	 * Represents a case where the context is undetermined.
	 */
	public static final long UNKNOWN = -3;

	/**
	 * The maximum value of an ID.
	 */
	public static final long MAX = Long.MAX_VALUE;

	/**
	 * HIDDEN CONSTRUCTOR
	 */
	private ID() {
		throw new AssertionError();
	}

	public static boolean isWildcard(final long theID) {
		// Only ANY and ANY_CONTEXT are wildcards; NO_CONTEXT and UNKNOWN are concrete.
		return theID == ANY || theID == ANY_CONTEXT;
	}

	public static boolean isWildcard(final long[] theIDs) {
		// True only for a one-element wildcard array such as ALL_GRAPHS or ALL_NAMED_GRAPHS; the
		// empty NO_GRAPHS is not a wildcard.
		return theIDs.length == 1 && isWildcard(theIDs[0]);
	}

    /**
     * This method will turn a collection of values (contexts, and such) into a {@code long[]} representing the ids for those values
	 * 
	 * @param theGraphs the collection of values
	 * @param theDictionary the dictionary
	 * @return the sorted ids
	 */
	public static long[] toIDs(final Collection<? extends Value> theGraphs, final MappingDictionary theDictionary) {

		final int aGraphCount = theGraphs == null ? 0 : theGraphs.size();

		// Null or empty input returns the shared NO_GRAPHS array, so callers must not modify the
		// result.
		if (aGraphCount == 0) {
			return NO_GRAPHS;
		}

		long[] namedGraphs = new long[aGraphCount];

		int aMappedCount = 0;
		for (Value aGraph : theGraphs) {
			// ALL anywhere in the collection overrides every other graph listed.
			if (Contexts.ALL.equals(aGraph)) {
				return ALL_GRAPHS;
			}

			if (Contexts.NAMED.equals(aGraph)) {
				// NAMED together with DEFAULT covers every graph, so it becomes ALL_GRAPHS; NAMED
				// alone becomes ALL_NAMED_GRAPHS.
				if (theGraphs.contains(Contexts.DEFAULT)) {
					return ALL_GRAPHS;
				}

				return ALL_NAMED_GRAPHS;
			}

			final long aGraphID;

			// DEFAULT and SESAME.NIL both map to NO_CONTEXT, so listing both yields -1 twice;
			// duplicates are not removed.
			if (Contexts.DEFAULT.equals(aGraph) || aGraph.equals(SESAME.NIL)) {
				aGraphID = ID.NO_CONTEXT;
			}
			else {
				aGraphID = theDictionary.getID(aGraph);
			}

			// Graphs unknown to the dictionary are dropped, e.g. three graphs with one unknown
			// give a two-element array.
			if (aGraphID != ID.UNKNOWN) {
				namedGraphs[aMappedCount++] = aGraphID;
			}
		}

		if (aMappedCount < aGraphCount) {
			namedGraphs = ArrayUtil.copyOf(namedGraphs, aMappedCount);
		}

		// sort the IDs
		Arrays.sort(namedGraphs);

		return namedGraphs;
    }

	// special context values
	/**
	 * StatementSource for no contexts
	 */
	public static final long[] NO_CONTEXT_GRAPHS = {NO_CONTEXT};

	/**
	 * StatementSource for all named graphs
	 */
	public static final long[] ALL_NAMED_GRAPHS = {ANY};

	/**
	 * StatementSource for all graphs
	 */
	public static final long[] ALL_GRAPHS = {ANY_CONTEXT};

	/**
	 * StatementSource for an empty set of graphs
	 */
	public static final long[] NO_GRAPHS = new long[0];
}
