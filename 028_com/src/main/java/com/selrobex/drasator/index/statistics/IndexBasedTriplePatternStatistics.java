/*
 * Estimates how many triples match a subject, predicate and object pattern, which may be
 * restricted to named graphs. It branches on which of the three terms are constants. For each
 * combination it first asks for an exact count from a matching index order through a binary or
 * unary count iterator. If no suitable order exists, it falls back to property statistics,
 * approximate unary estimates or context cardinality. Nothing is persisted, so write and read do
 * nothing.
 */
package com.selrobex.drasator.index.statistics;

import com.selrobex.common.cancellation.DummyCancellationPoint;
import com.selrobex.common.collect.SkippingIterator;
import com.selrobex.common.io.ByteReader;
import com.selrobex.common.io.ByteWriter;
import com.selrobex.drasator.index.BinaryCount;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.IndexOrders;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.IteratorBuilder;
import com.selrobex.drasator.index.UnaryCount;
import com.selrobex.drasator.plan.QueryTerm;

import java.io.IOException;

public class IndexBasedTriplePatternStatistics implements TriplePatternStatistics {

    @Override
    public void write(ByteWriter theWriter) throws IOException {
        // no-op
    }

    @Override
    public void read(ByteReader theReader) throws IOException {
        // no-op
    }

    @Override
    public TriplePatternStatistics updateContextStatistics(ContextStatistics theStatistics) {
        return this;
    }

    @Override
    @SuppressWarnings({"Duplicates"})
    public Cardinality estimate(IndexReader theReader, 
                                QueryTerm theSubject, 
                                QueryTerm thePredicate, 
                                QueryTerm theObject,
                                long... theNamedGraphs) {
        // All lookups go to the base reader, so the index and the property statistics come from
        // the same underlying reader.
        final IndexReader aBaseReader = theReader.getBaseReader();

        if (theSubject.isConstant()) {
            if (thePredicate.isConstant()) {
                if (theObject.isConstant()) {
                    // (:s, :p, :o)
                    return Cardinality.of(1.0);
                }
                // (:s, :p, ?o)
                Cardinality card = getBinaryCardinality(aBaseReader, IndexOrder.SPC, theSubject.getIndex(), thePredicate.getIndex(), theNamedGraphs);
                // A null card means no index order was usable, so the predicate's average
                // out-degree stands in for the number of objects per subject.
                return card != null ? card : Cardinality.of(aBaseReader.getStatistics()
                        .getPropertyStatistics()
                        .forProperty(thePredicate.getIndex())
                        .getAverageOutDegree(), Accuracy.MOSTLY_ACCURATE);
            } else if (theObject.isConstant()) {
                // (:s, ?p, :o)
                Cardinality card = getBinaryCardinality(aBaseReader, IndexOrder.OSC, theObject.getIndex(), theSubject.getIndex(), theNamedGraphs);
                return card != null ? card : Cardinality.of(1.0, Accuracy.MOSTLY_ACCURATE);
            }
            // (:s, ?p, ?o)
            Cardinality card = getUnaryCardinality(aBaseReader, IndexOrder.SC, theSubject.getIndex(), theNamedGraphs);
            return card != null ? card : CardinalityEstimations.getApproximateUnaryCardinality(aBaseReader, IndexOrder.SPOC, theSubject.getIndex(), theNamedGraphs);
        } else if (thePredicate.isConstant()) {
            if (theObject.isConstant()) {
                // (?s, :p, :o)
                Cardinality card = getBinaryCardinality(aBaseReader, IndexOrder.POC, thePredicate.getIndex(), theObject.getIndex(), theNamedGraphs);
                return card != null ? card
                        : Cardinality.of(
                                aBaseReader.getStatistics()
                                .getPropertyStatistics()
                                .forProperty(thePredicate.getIndex())
                                .getAverageInDegree(), Accuracy.POSSIBLY_OFF);
            }
            // (?s, :p, ?o)
            Cardinality card = getUnaryCardinality(aBaseReader, IndexOrder.PC, thePredicate.getIndex(), theNamedGraphs);
            if (card != null) {
                return card;
            }
            // TODO: it may make better sense to pass SinglePropertyStatistics to the triple pattern
            // estimation method, to avoid such lookups
            SinglePropertyStatistics aPropStats = aBaseReader.getStatistics().getPropertyStatistics()
                    .forProperty(thePredicate.getIndex());
            // The larger of the predicate's range and domain sizes is used as the estimate.
            return Cardinality.of(Math.max(aPropStats.getRangeSize(), aPropStats.getDomainSize()), Accuracy.MOSTLY_ACCURATE);
        }

        if (theObject.isConstant()) {
            // (?s, ?p, :o)
            Cardinality card = getUnaryCardinality(aBaseReader, IndexOrder.OC, theObject.getIndex(), theNamedGraphs);
            return card != null ? card : CardinalityEstimations.getApproximateUnaryCardinality(aBaseReader, IndexOrder.OSPC, theObject.getIndex(), theNamedGraphs);
        }
        // (?s, ?p, ?o)
        return CardinalityEstimations.getContextCardinality(aBaseReader, null, theNamedGraphs);
    }

    @SuppressWarnings({"Duplicates"})
    private Cardinality getBinaryCardinality(IndexReader theIndex,
                                             IndexOrder theOrder,
                                             long theFirst,
                                             long theSecond,
                                             long[] theNamedGraphs) {
        // An empty graph list yields 0 before any order is chosen, so callers take the exact
        // branch and never the fallback for it.
        if (theNamedGraphs.length == 0) {
            return Cardinality.of(0.0);
        }
        // A null order means the index cannot serve this pattern, and the null result tells
        // estimate to use its fallback.
        IndexOrder aOrder = IndexOrders.selectOrder(theIndex, theOrder, true);
        if (aOrder == null) {
            return null;
        }
        // Try-with-resources closes the count iterator even if computing the cardinality throws.
        try (
                SkippingIterator<BinaryCount> aCounts = IteratorBuilder.create(theIndex, aOrder, new DummyCancellationPoint())
                        .first(theFirst)
                        .second(theSecond)
                        .contexts(theNamedGraphs)
                        .iterator()
        ) {
            return CardinalityEstimations.getCardinality(theIndex, aCounts, theNamedGraphs);
        }
    }

    @SuppressWarnings({"Duplicates"})
    private Cardinality getUnaryCardinality(IndexReader theIndex,
                                            IndexOrder theOrder,
                                            long theFirst,
                                            long[] theNamedGraphs) {
        if (theNamedGraphs.length == 0) {
            return Cardinality.of(0.0);
        }
        IndexOrder aOrder = IndexOrders.selectOrder(theIndex, theOrder, true);
        if (aOrder == null) {
            return null;
        }
        try (
                SkippingIterator<UnaryCount> aCounts = IteratorBuilder.create(theIndex, aOrder, new DummyCancellationPoint())
                        .first(theFirst)
                        .contexts(theNamedGraphs)
                        .iterator()
        ) {
            return CardinalityEstimations.getCardinality(theIndex, aCounts, theNamedGraphs);
        }
    }

}
