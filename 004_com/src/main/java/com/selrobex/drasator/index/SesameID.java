package com.selrobex.drasator.index;

import com.selrobex.common.primitives.ArrayUtil;
import com.selrobex.drasator.Contexts;
import com.selrobex.drasator.index.dictionary.MappingDictionary;

import java.util.Arrays;
import java.util.Collection;

import org.openrdf.model.Value;
import org.openrdf.model.vocabulary.SESAME;

/**
 * <p>
 * A collection of methods for dealing with Sesame IDs.
 * </p>
 */
public class SesameID {

	/**
	 * Return a sorted array of IDs for the collection of {@code aGraphs}
	 */
	public static long[] toIDs(final Collection<? extends Value> aGraphs, final MappingDictionary theDictionary) {
		// A null collection is treated like an empty one.
		int aGraphCount = aGraphs == null ? 0 : aGraphs.size();

		if (aGraphCount == 0) {
			return ID.NO_GRAPHS;
		}

		long[] namedGraphs = new long[aGraphCount];

		int aMappedCount = 0;

		for (Value aGraph : aGraphs) {
			if (Contexts.ALL.equals(aGraph)) {
				// If the list of contexts contains all graphs, then we can just return ALL_GRAPHS
				return ID.ALL_GRAPHS;
			}
			else if (Contexts.NAMED.equals(aGraph)) {
				// Similarly, if the list of graphs contains named and default (or all), then we can return
				// ALL_GRAPHS as well, otherwise, we just need ALL_NAMED_GRAPHS.
				if (aGraphs.contains(Contexts.DEFAULT) || aGraphs.contains(SESAME.NIL) || aGraphs.contains(Contexts.ALL)) {
					return ID.ALL_GRAPHS;
				}

				return ID.ALL_NAMED_GRAPHS;
			}

			final long aGraphID;
			if (aGraph == null || Contexts.DEFAULT.equals(aGraph) || SESAME.NIL.equals(aGraph)) {
				// SESAME:NIL is treated as the default graph
				aGraphID = -1L;
			}
			else {
				aGraphID = theDictionary.getID(aGraph);
			}

			// graphs unknown to the dictionary are skipped
			if (aGraphID != -3L) {
				namedGraphs[aMappedCount++] = aGraphID;
			}
		}

		// Trims the slots of skipped graphs. For example, three graphs with one unknown gives an
		// array of length 2. If every graph is unknown, the result is an empty array.
		if (aMappedCount < aGraphCount) {
			namedGraphs = ArrayUtil.copyOf(namedGraphs, aMappedCount);
		}

		// The default graph's -1 sorts first, so {DEFAULT, id 5, id 2} gives [-1, 2, 5].
		Arrays.sort(namedGraphs);
		return namedGraphs;
	}
}
