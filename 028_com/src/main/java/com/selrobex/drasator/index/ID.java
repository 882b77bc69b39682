/*
 * Holds the reserved long IDs the index uses for wildcards, the default graph and unresolved
 * values. toIDs turns a collection of graph Values into a sorted array of IDs through a
 * MappingDictionary, or returns one of the shared special arrays. isWildcard recognises the
 * wildcard IDs and the one-element arrays that hold them.
 */
package com.selrobex.drasator.index;

import com.selrobex.common.primitives.ArrayUtil;
import com.selrobex.drasator.Contexts;
import com.selrobex.drasator.index.dictionary.MappingDictionary;

import java.util.Arrays;
import java.util.Collection;

import com.drasator.stark.IRI;
import com.drasator.stark.Value;
import com.drasator.stark.Values;

public final class ID {
	/**
	 * Any value ID
	 */
	public static final long ANY     = 0L;
	/**
	 * No context
	 */
	public static final long NO_CONTEXT = -1L;
	/**
	 * Wildcard matching every graph, the default graph included; ALL_GRAPHS holds only this value.
	 */
	public static final long ANY_CONTEXT = -2L;
	/**
	 * toIDs drops any graph the dictionary maps to this value.
	 */
	public static final long UNKNOWN = -3L;
	public static final long MAX     = Long.MAX_VALUE;

	/**
	 * sesame:nil, the old name of the default graph
	 */
	private static final IRI SESAME_NIL = Values.iri("http://www.openrdf.org/schema/sesame#nil");

	private ID() {
		throw new AssertionError();
	}

	public static boolean isWildcard(final long theID) {
		return theID == ANY || theID == ANY_CONTEXT;
	}

	/**
	 * True only for a one-element array of ANY or ANY_CONTEXT; NO_GRAPHS, being empty, is not a
	 * wildcard.
	 */
	public static boolean isWildcard(long[] theIDs) {
		return theIDs.length == 1 && isWildcard(theIDs[0]);
	}

	/**
	 * A null or empty collection gives NO_GRAPHS, and the first ALL or NAMED met ends the loop
	 * with a shared array.
	 */
	public static long[] toIDs(final Collection<? extends Value> aGraphs, final MappingDictionary theDictionary) {
		int aGraphCount = aGraphs == null ? 0 : aGraphs.size();

		if (aGraphCount == 0) {
			return NO_GRAPHS;
		}

		long[] namedGraphs = new long[aGraphCount];
		int aMappedCount = 0;

		for (Value aGraph : aGraphs) {
			if (Contexts.ALL.equals(aGraph)) {
				return ALL_GRAPHS;
			}
			if (Contexts.NAMED.equals(aGraph)) {
				// Named graphs together with the default graph (or all graphs) cover everything.
				if (aGraphs.contains(Contexts.DEFAULT) || aGraphs.contains(SESAME_NIL) || aGraphs.contains(Contexts.ALL)) {
					return ALL_GRAPHS;
				}
				else {
					return ALL_NAMED_GRAPHS;
				}
			}

			// The default graph, given as null, DEFAULT or SESAME.NIL, maps to NO_CONTEXT.
			long aGraphID = aGraph == null || Contexts.DEFAULT.equals(aGraph) || SESAME_NIL.equals(aGraph) ? NO_CONTEXT : theDictionary.getID(aGraph);

			// With three graphs and one of them UNKNOWN, two IDs are kept and the array is trimmed
			// to length 2.
			if (aGraphID != ID.UNKNOWN) {
				namedGraphs[aMappedCount++] = aGraphID;
			}
		}

		// Some of the graph IDs might have been UNKNOWN
		if (aMappedCount < aGraphCount) {
			namedGraphs = ArrayUtil.copyOf(namedGraphs, aMappedCount);
		}

		// Duplicates are kept; NO_CONTEXT (-1) sorts ahead of any non-negative ID.
		Arrays.sort(namedGraphs);

		return namedGraphs;
	}

	/**
	 * These arrays are shared by every caller that receives them.
	 */
	public static final long[] NO_CONTEXT_GRAPHS = new long[]{NO_CONTEXT};
	public static final long[] ALL_NAMED_GRAPHS = new long[]{ANY};
	public static final long[] ALL_GRAPHS       = new long[]{ANY_CONTEXT};

	public static final long[] NO_GRAPHS = new long[0];
}
