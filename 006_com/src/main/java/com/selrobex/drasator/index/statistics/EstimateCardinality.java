package com.selrobex.drasator.index.statistics;

import com.selrobex.common.collect.SkippingIterator;
import com.selrobex.drasator.index.BinaryCount;
import com.selrobex.drasator.index.ContextCount;
import com.selrobex.drasator.index.ID;
import com.selrobex.drasator.index.IndexCount;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.IndexOrders;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.IteratorBuilder;
import com.selrobex.drasator.index.UnaryCount;
import com.selrobex.drasator.index.Variable;

/**
 * An approximate cardinality estimator for an index.
 */
public final class EstimateCardinality {

    /**
     * The maximum number of contexts that will be fully evaluated before switching to an estimation approach.  This
     * is done to prevent cardinality estimation from essentially having to scan the index.
     */
    public static final int NAMED_GRAPH_LIMIT = 1000;

    /**
     * Get the cardinality estimate for a given index scan.
     *
     * @param theIndex the index to use when evaluating the estimate.
     * @param theOrder the index scan
     * @return the estimated cardinality of the scan
     */
    public static long getCardinality(final IndexReader theIndex,
                                      final IndexOrder theOrder) {
        // The order is resolved against the index first, so the size below comes from an index
        // that actually exists for this arity.
        final IndexOrder aExistingOrder = IndexOrders.selectOrder(theIndex, theOrder, true);

        // Arity is the number of leading positions in the order; 0 means only contexts, so the
        // context index size is the answer.
        switch (theOrder.getArity()) {
            case 0:
                return theIndex.getContextIndex().size();
            case 1:
                return theIndex.getUnaryIndex(aExistingOrder).size();
            case 2:
                return theIndex.getBinaryIndex(aExistingOrder).size();
            case 3:
                return theIndex.getTernaryIndex(aExistingOrder).size();
            default:
                throw new AssertionError("Invalid order: " + theOrder);
        }
    }

    /**
     * Get the cardinality for a BGP.
     *
     * @param theIndex the index to use when evaluating the estimate.
     * @param theSubject the subject of the triple pattern
     * @param thePredicate the predicate of the triple pattern
     * @param theObject the object of the triple pattern
     * @return the estimated cardinality of the BGP
     */
    public static long getCardinality(final IndexReader theIndex,
                                      final Variable theSubject,
                                      final Variable thePredicate,
                                      final Variable theObject) {
        // Forwards -2 as the only named-graph id; the extrapolation step later reads the first
        // entry of this array.
        return getCardinality(theIndex, theSubject, thePredicate, theObject, -2);
    }

    /**
     * Get the cardinality for a triple pattern.
     *
     * @param theIndex the index to use when evaluating the estimate.
     * @param theSubject the subject of the triple pattern
     * @param thePredicate the predicate of the triple pattern
     * @param theObject the object of the triple pattern
     * @param theNamedGraphs the named graphs in which the pattern will be evaluated.
     * @return the estimated cardinality of the pattern given the constraints
     */
    public static long getCardinality(final IndexReader theIndex,
                                      final Variable theSubject,
                                      final Variable thePredicate,
                                      final Variable theObject,
                                      final long... theNamedGraphs) {
        // Each combination of bound terms picks an index order whose leading positions are the
        // bound terms, so the count is a prefix lookup.
        if (theSubject.hasValue()) {
            if (thePredicate.hasValue()) {
                // A fully bound triple is estimated at exactly 1, whatever graphs are given.
                if (theObject.hasValue()) {
                    // SPO
                    return 1;
                }
                else {
                    // SP
                    return getBinaryCardinality(theIndex, IndexOrder.SPC, theSubject.getIndex(), thePredicate.getIndex(), theNamedGraphs);
                }
            }
            else if (theObject.hasValue()) {
                // SO
                return getBinaryCardinality(theIndex, IndexOrder.OSC, theSubject.getIndex(), theObject.getIndex(), theNamedGraphs);
            }
            else {
                // S
                return getUnaryCardinality(theIndex, IndexOrder.SC, theSubject.getIndex(), theNamedGraphs);
            }
        }
        else if (thePredicate.hasValue()) {
            if (theObject.hasValue()) {
                // PO
                return getBinaryCardinality(theIndex, IndexOrder.POC, thePredicate.getIndex(), theObject.getIndex(), theNamedGraphs);
            }
            else {
                // P
                return getUnaryCardinality(theIndex, IndexOrder.PC, thePredicate.getIndex(), theNamedGraphs);
            }
        }
        else if (theObject.hasValue()) {
            // O
            return getUnaryCardinality(theIndex, IndexOrder.OC, theObject.getIndex(), theNamedGraphs);
        }
        else {
            // C
            return getContextCardinality(theIndex, theNamedGraphs);
        }
    }

    /**
     * Get the cardinality of a two-term pattern.
     *
     * @param theIndex the index to use when evaluating the estimate.
     * @param theOrder the relevant ordering for the bindings
     * @param theFirst the first binding for the pattern
     * @param theSecond the second binding for the pattern
     * @param theNamedGraphs the named graphs in which the pattern will be evaluated.
     * @return the estimated cardinality of the two-term pattern within the given graphs
     */
    private static long getBinaryCardinality(final IndexReader theIndex,
                                             final IndexOrder theOrder,
                                             final long theFirst,
                                             final long theSecond,
                                             long[] theNamedGraphs) {
        // The subject pair is fixed first, then the graph filter is applied, so each count
        // returned is per context.
        final SkippingIterator<BinaryCount> aCounts =
                IndexOrders.selectIterator(theIndex, theOrder, true).first(theFirst).second(theSecond).contexts(theNamedGraphs).iterator();

        return getCardinality(theIndex, aCounts, theNamedGraphs);
    }

    /**
     * Get the cardinality of a single-term pattern.
     *
     *
     * @param theIndex the index to use when evaluating the estimate.
     * @param theOrder the relevant ordering for the binding
     * @param theFirst the first binding for the pattern
     * @param theNamedGraphs the named graphs in which the pattern will be evaluated.
     * @return the estimated cardinality of the single pattern within the given graphs
     */
    private static long getUnaryCardinality(final IndexReader theIndex,
                                            final IndexOrder theOrder,
                                            final long theFirst,
                                            long[] theNamedGraphs) {
        // The named graphs are passed when the iterator is selected, not added as a later filter
        // as in the two-term case.
        final SkippingIterator<UnaryCount> aCounts = IndexOrders.selectIterator(theIndex, theOrder, theNamedGraphs).first(theFirst).iterator();

        return getCardinality(theIndex, aCounts, theNamedGraphs);
    }

    /**
     * Get the cardinality of a named graph pattern.
     *
     * @param theIndex the index to use when evaluating the estimate.
     * @param theNamedGraphs the named graphs in which the pattern will be evaluated.
     * @return the estimated cardinality of namedgraph pattern within the given graphs
     */
    private static long getContextCardinality(final IndexReader theIndex,
                                              final long[] theNamedGraphs) {
        // With nothing bound, counts come straight from the context index, one entry per graph.
        final SkippingIterator<ContextCount> aCounts = IteratorBuilder.create(theIndex, IndexOrder.C)
            .contexts(theNamedGraphs)
            .iterator();

        return getCardinality(theIndex, aCounts, theNamedGraphs);
    }

    /**
     * Return the cardinality for the given iteration.  If the iteration exceeds the system maximum, an estimation over
     * the given graph will be performed.
     *
     * @param theIndex the index to use when evaluating the estimate.
     * @param theCounts the iteration of counts
     * @param theNamedGraphs the named graphs in which the pattern will be evaluated.
     * @param <T> the type of counts
     * @return the estimated cardinality of namedgraph pattern within the given graphs
     */
    private static <T extends IndexCount> long getCardinality(final IndexReader theIndex,
                                                              final SkippingIterator<T> theCounts,
                                                              final long[] theNamedGraphs) {
        // At most NAMED_GRAPH_LIMIT per-context counts are summed exactly; an empty iteration
        // returns 0.
        int aContextCount = 0;
        long aTotalCardinality = 0;

        while (aContextCount < NAMED_GRAPH_LIMIT && theCounts.hasNext()) {
            aTotalCardinality += theCounts.next().getCount();
            aContextCount++;
        }

        // Reaching this branch means the loop stopped at the limit, so aContextCount equals
        // NAMED_GRAPH_LIMIT and the division below never divides by zero.
        if (theCounts.hasNext()) {
            // theNamedGraphs must hold at least one entry here, or indexing it throws
            // ArrayIndexOutOfBoundsException.
            final boolean aWildcardContext = ID.isWildcard(theNamedGraphs[0]);

            final float aTotalContextCount;
            if (aWildcardContext) {
                // fall back to the size of the context index when the iterator cannot estimate its size
                aTotalContextCount = theCounts.estimatedSize() == -1 ? theIndex.getContextIndex().size() : theCounts.estimatedSize();
            }
            else {
                // With explicit graphs, the number of requested graphs is the context total.
                aTotalContextCount = theNamedGraphs.length;
            }

            // Worked example: 50000 triples over the first 1000 contexts gives an average of 50.0.
            final float aAvgContextCardinality = ((float)aTotalCardinality) / aContextCount;

            // Continuing the example, 4000 contexts yields 50.0 * 4000 = 200000; the float product
            // is truncated toward zero when cast to long.
            aTotalCardinality = (long)(aAvgContextCardinality * aTotalContextCount);
        }

        return aTotalCardinality;
    }
}
