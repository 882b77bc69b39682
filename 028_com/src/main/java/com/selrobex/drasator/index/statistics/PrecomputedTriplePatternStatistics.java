package com.selrobex.drasator.index.statistics;

import com.selrobex.common.io.ByteReader;
import com.selrobex.common.io.ByteWriter;
import com.selrobex.drasator.index.ID;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.plan.QueryTerm;

import java.io.IOException;
import java.util.Arrays;

import org.apache.commons.lang3.ArrayUtils;

/**
 * <p>
 * Triple pattern selectivity estimator, based on some precomputed statistics on RDF graph
 * </p>
 */
public class PrecomputedTriplePatternStatistics implements TriplePatternStatistics {

    private ContextStatistics mContextSizes;

    /**
     * The statistics object is held by reference, so later changes to it, or a call to
     * updateContextStatistics, change the estimates made here.
     */
    public PrecomputedTriplePatternStatistics(ContextStatistics theContextSizes) {
        mContextSizes = theContextSizes;
    }

    @Override
    public void write(ByteWriter theWriter) throws IOException {
        // Only the context sizes are serialized; property and object statistics come from the
        // reader at estimate time.
        mContextSizes.write(theWriter);
    }

    @Override
    public void read(ByteReader theReader) throws IOException {
        mContextSizes.read(theReader);
    }

    @Override
    public int sizeInBytes() {
        return mContextSizes.sizeInBytes();
    }

    /**
     * Swaps the context statistics in place and returns this same instance instead of a copy.
     */
    @Override
    public TriplePatternStatistics updateContextStatistics(ContextStatistics theStatistics) {
        mContextSizes = theStatistics;
        return this;
    }

    /**
     * Cases are checked in a fixed order: a bound predicate first, then a bound subject, then a
     * bound object, and finally a full scan over the requested graphs.
     */
    @Override
    public Cardinality estimate(IndexReader theReader, QueryTerm theSubject, QueryTerm thePredicate, QueryTerm theObject, long[] theNamedGraphs) {
        if (thePredicate.isConstant()) {
            double aEstimation;
            // With a free subject, the count comes from the property statistics: the number of
            // uses of the object under that property if the object is bound, otherwise the
            // property's size. With a bound subject, the property's average out-degree is used.
            if (theSubject.isVariable()) {
                aEstimation = propertyBasedEstimation(theReader, thePredicate, theObject);
            } else {
                aEstimation = theReader.getStatistics().getPropertyStatistics()
                        .forProperty(thePredicate.getIndex()).getAverageOutDegree();
            }

            // in case when bound property is iterated in a single context only, it's enough to get for this context
            long aSingleGraph = getSingleContext(theReader);
            // The unscaled estimate applies when the query covers all graphs, names the one
            // context that holds data, or asks for all named graphs while data sits in exactly one
            // named graph.
            if (Arrays.equals(ID.ALL_GRAPHS, theNamedGraphs) || ArrayUtils.contains(theNamedGraphs, aSingleGraph)
                    || (Arrays.equals(ID.ALL_NAMED_GRAPHS, theNamedGraphs) && aSingleGraph > -1)) {
                return Cardinality.of(aEstimation, Accuracy.MOSTLY_ACCURATE);
            }

            // selectivity on a fraction of dataset is proportional to the number of statements
            // stored in each context altogether
            long aTotalSize = theReader.estimatedSize();
            Cardinality aActiveGraphCardinality = CardinalityEstimations.getContextCardinality(theReader, mContextSizes,
                    theNamedGraphs);
            // A total size of zero or less gives 0 here, which then falls into the below-one
            // branch.
            double aAdjusted = aTotalSize <= 0 ? 0 : aEstimation * aActiveGraphCardinality.value() / aTotalSize;
            // A result below 1 is replaced by the smaller of the unscaled estimate and the
            // active-graph size. For example, 5 * 10 / 10000 = 0.005 becomes min(5, 10) = 5. This
            // keeps a matching pattern from being estimated at less than one row.
            return Cardinality.of(aAdjusted < 1 ? Math.min(aEstimation, aActiveGraphCardinality.value()) : aAdjusted,
                    Accuracy.takeLessAccurate(Accuracy.MOSTLY_ACCURATE, aActiveGraphCardinality.accuracy()));
        }
        // From here on the predicate is a variable.
        if (theSubject.isConstant()) {
            if (theObject.isConstant()) {
                // exact match is always at most one and accurate
                return Cardinality.of(1, Accuracy.MOSTLY_ACCURATE);
            }
            // A bound subject is estimated from the SPOC index, and a bound object from the OSPC
            // index.
            return CardinalityEstimations.getApproximateUnaryCardinality(theReader, IndexOrder.SPOC, theSubject.getIndex(), theNamedGraphs);
        }
        if (theObject.isConstant()) {
            return CardinalityEstimations.getApproximateUnaryCardinality(theReader, IndexOrder.OSPC, theObject.getIndex(), theNamedGraphs);
        }
        // With nothing bound, the pattern matches every statement in the requested graphs.
        return CardinalityEstimations.getContextCardinality(theReader, mContextSizes, theNamedGraphs);
    }

    public ContextStatistics getContextStatistics() {
        return mContextSizes;
    }

    /**
     * Returns the single graph context of the index as reported by the reader; when the reader reports -2,
     * falls back to the single context known to the context statistics.
     *
     * @param theReader reader to a dataset
     * @return graph identifier of a single context, or a negative value otherwise
     */
    private long getSingleContext(IndexReader theReader) {
        // -2 is the reader's signal to defer to the context statistics. Any other value, including
        // other negatives, is returned as it is.
        long aGraph = theReader.getSingleContext();
        if (aGraph != -2L) {
            return aGraph;
        }
        return mContextSizes.getSingleContext();
    }

    /**
     * Returns a count of statements rather than a per-subject degree. The caller uses it only when
     * the subject is a variable.
     */
    private long propertyBasedEstimation(IndexReader theReader, QueryTerm thePredicate, QueryTerm theObject) {
        SinglePropertyStatistics aPropertyStats = theReader.getStatistics().getPropertyStatistics()
                .forProperty(thePredicate.getIndex());
        if (theObject.isConstant()) {
            return aPropertyStats.getObjectCount(theObject.getIndex());
        }
         // all subjects that match the property
        return aPropertyStats.getSize();
    }
}
