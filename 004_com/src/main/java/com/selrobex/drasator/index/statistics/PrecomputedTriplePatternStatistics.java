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
 * Statistics from which one can query for the estimation based on the precomputed statistics.
 */
public class PrecomputedTriplePatternStatistics implements TriplePatternStatistics {
    /**
     * Number of triples per each partition
     */
    private ContextStatistics mContextSizes;

    /**
     * Constructor for the statistics.
     *
     * @param theContextSizes map from the graph context to its cardinality.
     */
    public PrecomputedTriplePatternStatistics(ContextStatistics theContextSizes) {
        // The object is held by reference. read fills this same instance in place, so it must not
        // be null.
        mContextSizes = theContextSizes;
    }

    @Override
    public void write(ByteWriter theWriter) throws IOException {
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

    @Override
    public Cardinality estimate(IndexReader theReader, QueryTerm theSubject, QueryTerm thePredicate,
                                QueryTerm theObject, long[] theNamedGraphs) {
        //first we check the property
        if (thePredicate.isConstant()) {
            double aEstimation;
            //if s is bound, the average out degree of the property is used.
            if (theSubject.isVariable()) {
                // if the object is bound we just pick its count,
                // otherwise the estimated size of the property
                aEstimation = propertyBasedEstimation(theReader, thePredicate, theObject);
            }
            else {
                // With the subject bound, only the average out-degree is used, whether or not the
                // object is bound.
                aEstimation = theReader.getStatistics().getPropertyStatistics().forProperty(thePredicate.getIndex()).getAverageOutDegree();
            }
            //if we can only query a single graph - as we are dealing with the graph-agnostic framework for the property,
            //we do not need to adjust the estimation, but provide an estimation as accurate as possible
            long aSingleGraph = getSingleContext(theReader);
            // No adjustment is made when all graphs are queried, when the query includes the
            // single graph, or when all named graphs are queried and a single graph exists (value
            // ≥ 0).
            if (!Arrays.equals(ID.ALL_GRAPHS, theNamedGraphs) && !ArrayUtils.contains(theNamedGraphs, aSingleGraph) &&
                    (!Arrays.equals(ID.ALL_NAMED_GRAPHS, theNamedGraphs) || (aSingleGraph <= -1L))) {
                //otherwise we need to adjust by the share of triples in the active graphs.
                long aTotalSize = theReader.estimatedSize();
                Cardinality aActiveGraphCardinality = CardinalityEstimations.getContextCardinality(theReader, mContextSizes, theNamedGraphs);
                // The estimate is scaled by the active graphs' share of all triples. For example,
                // 100 × 500 / 1000 = 50. A total of zero or less gives 0.
                double aAdjusted = aTotalSize <= 0 ? 0.0 : (aEstimation * aActiveGraphCardinality.value()) / aTotalSize;
                // An adjusted value below 1 falls back to the smaller of the raw estimate and the
                // active size. For example, 4 × 10 / 1000 = 0.04 becomes min(4, 10) = 4.
                return Cardinality.of(aAdjusted < 1.0 ? Math.min(aEstimation, aActiveGraphCardinality.value()) : aAdjusted, Accuracy.takeLessAccurate(Accuracy.MOSTLY_ACCURATE, aActiveGraphCardinality.accuracy()));
            }
            else {
                return Cardinality.of(aEstimation, Accuracy.MOSTLY_ACCURATE);
            }
        }
        else {
            if (theSubject.isConstant()) {
                if (theObject.isConstant()) {
                    // With the subject and object bound and the predicate unbound, exactly one
                    // triple is assumed.
                    return Cardinality.of(1.0, Accuracy.MOSTLY_ACCURATE);
                }
                else {
                    // approximate the number of triples with the given subject.
                    return CardinalityEstimations.getApproximateUnaryCardinality(theReader, IndexOrder.SPOC, theSubject.getIndex(), theNamedGraphs);
                }
            }
            else {
                if (theObject.isConstant()) {
                    // The object count is approximated from the OSPC order restricted to the named
                    // graphs.
                    return CardinalityEstimations.getApproximateUnaryCardinality(theReader, IndexOrder.OSPC, theObject.getIndex(), theNamedGraphs);
                }
                else {
                    // With nothing bound, the estimate is the size of the active graphs.
                    return CardinalityEstimations.getContextCardinality(theReader, mContextSizes, theNamedGraphs);
                }
            }
        }
    }

    private long getSingleContext(IndexReader theReader) {
        long aGraph = theReader.getSingleContext();
        // A value of -2 from the reader hands the decision to the context statistics. Any other
        // value, including -1, is used as is.
        if (aGraph != -2L) {
            return aGraph;
        }
        else {
            return mContextSizes.getSingleContext();
        }
    }

    /**
     * Simple estimation based on the property of the query pattern and its object.
     *
     * @param theReader reader.
     * @param thePredicate predicate for which the query pattern looks for.
     * @param theObject the object for which the query pattern looks for.
     * @return estimation of the pattern based on the property.
     */
    private long propertyBasedEstimation(IndexReader theReader, QueryTerm thePredicate, QueryTerm theObject) {
        SinglePropertyStatistics aPropertyStats = theReader.getStatistics().getPropertyStatistics().forProperty(thePredicate.getIndex());
        if (theObject.isConstant()) {
            // This is an approximate count, and it is 0 when no object counts were recorded for
            // the property.
            return aPropertyStats.getObjectCount(theObject.getIndex());
        }
        else {
            // The size is range × average in-degree, truncated to a long.
            return aPropertyStats.getSize();
        }
    }


}
