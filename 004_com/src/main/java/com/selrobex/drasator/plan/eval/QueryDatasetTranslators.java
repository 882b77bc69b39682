/*
 * Turns the graphs named in a query dataset into arrays of graph IDs for a given scope, through
 * one of three translators: basic looks the names up in the dictionary, empty yields no graphs,
 * and all yields the whole-graph arrays. mapGraphs resolves one collection. It replaces
 * whole-dataset keywords with ID.ALL_GRAPHS or ID.ALL_NAMED_GRAPHS and drops names the dictionary
 * does not know. For the All scope, basic merges the default and named arrays with
 * mergeSortedUnique. That merge feeds the non-positive IDs, which sort first, through the State
 * machine and may return a wildcard array in place of the merged list.
 */
package com.selrobex.drasator.plan.eval;

import com.selrobex.common.primitives.ArrayUtil;
import com.selrobex.drasator.Contexts;
import com.selrobex.drasator.index.ID;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.QueryDataset;
import com.drasator.stark.Resource;
import com.drasator.stark.Values;

import java.util.Arrays;
import java.util.Collection;

public class QueryDatasetTranslators {

    /**
     * Tracks which wildcard graph IDs (-1 default, 0 any, -2 all) have been seen while merging
     */
    private enum State {

        /**
         * A state's result is null when the merge must keep the explicit IDs. Otherwise it is the
         * array that replaces the whole merge once a positive ID arrives. ALL ends the merge at
         * once.
         */
        NO_WILDCARD() {
            @Override
            long[] result() {
                return null;
            }

            @Override
            State update(final long theValue) {
                // ANY_CONTEXT alone goes straight to ALL, while NO_CONTEXT and ANY each need the
                // other to reach ALL.
                if (theValue == ID.NO_CONTEXT) {
                    return NO_CONTEXT_SEEN;
                }
                else if (theValue == ID.ANY) {
                    return ANY_SEEN;
                }
                else if (theValue == ID.ANY_CONTEXT) {
                    return ALL;
                }
                else {
                    return NO_WILDCARD;
                }
            }
        },
        /**
         * With ANY seen, the first positive ID makes the merge return every named graph instead of
         * the listed ones.
         */
        ANY_SEEN() {
            @Override
            long[] result() {
                return ID.ALL_NAMED_GRAPHS;
            }

            @Override
            State update(final long theValue) {
                if (theValue == ID.NO_CONTEXT || theValue == ID.ANY_CONTEXT) {
                    return ALL;
                }
                else {
                    return ANY_SEEN;
                }
            }
        },
        /**
         * The default graph plus explicit named IDs stays an explicit list, so there is no
         * wildcard result here.
         */
        NO_CONTEXT_SEEN() {
            @Override
            long[] result() {
                return null;
            }

            @Override
            State update(final long theValue) {
                if (theValue == ID.ANY || theValue == ID.ANY_CONTEXT) {
                    return ALL;
                }
                else {
                    return NO_CONTEXT_SEEN;
                }
            }
        },
        ALL() {
            @Override
            long[] result() {
                return ID.ALL_GRAPHS;
            }

            @Override
            State update(final long theValue) {
                return ALL;
            }
        },
        ALL_NAMED() {
            @Override
            long[] result() {
                return ID.ALL_NAMED_GRAPHS;
            }

            @Override
            State update(final long theValue) {
                if (theValue == ID.NO_CONTEXT || theValue == ID.ANY_CONTEXT) {
                    return ALL;
                }
                else {
                    return ALL_NAMED;
                }
            }
        };

        /**
         * Null means the merge keeps copying explicit IDs.
         */
        abstract long[] result();

        abstract State update(long theValue);
    }


    /**
     * Return a {@link QueryDatasetTranslator} which simply converts the graph names specified in a {@link QueryDataset}
     * directly to IDs.
     */
    public static QueryDatasetTranslator basic() {
        // Only the All scope merges the two mapped arrays; Default and Named return their own
        // mapping as it stands.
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

    /**
     * Return an empty {@link QueryDatasetTranslator} which will convert any graphs specified in a {@link QueryDataset} to
     * a empty array regardless of the scope
     */
    public static QueryDatasetTranslator empty() {
        // The dataset and scope are ignored.
        return (theDataset, theScope, theDictionary) -> ID.NO_GRAPHS;
    }

    public static QueryDatasetTranslator all() {
        return (theDataset, theScope, theDictionary) -> {
            // The Default scope also gets ALL_GRAPHS, the same as All; only Named narrows to the
            // named graphs.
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

    static long[] mapGraphs(final Collection<Resource> theGraphs, final MappingDictionary theDictionary) {
        // An empty collection gives NO_GRAPHS before any keyword check, so no dictionary lookup
        // happens.
        if (theGraphs.isEmpty()) {
            return ID.NO_GRAPHS;
        }

        // the local graphs: every graph the index holds
        if (theGraphs.contains(Contexts.ALL) || theGraphs.contains(Contexts.LOCAL)) {
            return ID.ALL_GRAPHS;
        }

        // NAMED together with DEFAULT covers every graph; NAMED alone covers only the named ones.
        if (theGraphs.contains(Contexts.NAMED)) {
            if (theGraphs.contains(Contexts.DEFAULT)) {
                return ID.ALL_GRAPHS;
            }
            else {
                return ID.ALL_NAMED_GRAPHS;
            }
        }
        // Sized for every input and trimmed below. For example, three names of which one is
        // unknown fill two slots and are then copied to length 2.
        long[] aGraphs = new long[theGraphs.size()];
        int aMappedCount = 0;
        for (Resource aGraph : theGraphs) {
            long aGraphID;
            // The default graph has no dictionary entry and maps to NO_CONTEXT.
            if (Values.isDefaultGraph(aGraph)) {
                aGraphID = ID.NO_CONTEXT;
            }
            else {
                aGraphID = theDictionary.getID(aGraph);
                if (aGraphID == ID.UNKNOWN) {
                    // the graph doesn't exist in the dictionary, skip it
                    continue;
                }
            }
            aGraphs[aMappedCount++] = aGraphID;
        }
        if (aMappedCount < theGraphs.size()) {
            // some graphs didn't have mappings, need to copyOf to fix the size
            aGraphs = ArrayUtil.copyOf(aGraphs, aMappedCount);
        }
        // mergeSortedUnique depends on ascending order.
        Arrays.sort(aGraphs);
        return aGraphs;
    }

    /**
     * Merge the two arrays of IDs that are required to be sorted and unique.
     * The resulting array will be sorted and unique.
     * Wildcard IDs sort first and are considered before any named graphs
     */
    static long[] mergeSortedUnique(final long[] theDefaultGraphs, final long[] theNamedGraphs){
        // Walks both sorted inputs with one cursor each and writes into an array sized for both.
        // For example, default {5, 9} and named {5, 7} give named 5, then default 5, which is
        // dropped as a repeat, then 7 and 9, so the result is {5, 7, 9}, trimmed from length 4. If
        // both inputs are empty, the method returns at once.
        int pos = 0;
        int posD = 0;
        int posN = 0;
        boolean allowDef = posD < theDefaultGraphs.length;
        boolean allowNam = posN < theNamedGraphs.length;
        boolean keepGoing = allowDef || allowNam;
        State state = State.NO_WILDCARD;
        if (!keepGoing){
            return new long[0];
        }
        long[] mergedGraphs = new long[theDefaultGraphs.length + theNamedGraphs.length];
        long lastCopy = Long.MIN_VALUE;

        while(keepGoing){
            long toCopy;
            if(allowDef && allowNam){
                // On a tie the named value is taken first; the equal default value that follows is
                // dropped as a duplicate.
                if(theDefaultGraphs[posD] < theNamedGraphs[posN]){
                    toCopy = theDefaultGraphs[posD++];
                }else{
                    toCopy = theNamedGraphs[posN++];
                }
            }else if(allowDef){
                toCopy = theDefaultGraphs[posD++];
            }else{
                toCopy = theNamedGraphs[posN++];
            }
            // Non-positive IDs are treated as wildcards. They sort before every positive ID, so
            // the state is settled before the first positive ID is seen.
            if (toCopy <= 0) {
                state = state.update(toCopy);
                if (state == State.ALL) {
                    // short circuit
                    return state.result();
                }
            }
            else if (state.result() != null){
                return state.result();
            }

            // skip duplicates
            if (pos == 0 || toCopy != lastCopy) {
                mergedGraphs[pos++] = toCopy;
                lastCopy = toCopy;
            }
            allowDef = posD < theDefaultGraphs.length;
            allowNam = posN < theNamedGraphs.length;
            keepGoing = allowDef || allowNam;
        }

        // fix the size if needed
        return pos == mergedGraphs.length ? mergedGraphs : Arrays.copyOf(mergedGraphs, pos);
    }
}
