/*
 * Builds aggregated lookup tables: each builder indexes incoming solutions by the key attributes
 * and feeds them through an aggregate inserter that works with the dictionary and solution
 * factory. The table returned by build wraps the linked lookup table and finalizes a solution's
 * aggregates against the dictionary just before handing it out, both while iterating the table and
 * when probing it with compatibleWith. The factory keeps only the key, the aggregate definitions,
 * the dictionary and the solution factory, and get must be called once for each new builder.
 */
package com.selrobex.drasator.plan.eval.operator.util;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.aggregates.Aggregate;
import com.selrobex.drasator.plan.aggregates.AggregatedSolution;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionFactory;
import com.selrobex.drasator.plan.eval.operator.SolutionTable;
import com.selrobex.drasator.plan.filter.ExpressionEvaluationException;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterators;

import java.util.Iterator;
import java.util.Map;

public class AggregatedSolutionTableFactory extends LinkedSolutionLookupTable.AbstractLinkedSolutionBuilderFactory<SolutionTable.SolutionTableBuilder> {

    private final Map<Integer, Aggregate> mAggregates;

    private final MappingDictionary mDictionary;

    private final SolutionFactory<?> mSolutionFactory;
    
    public AggregatedSolutionTableFactory(int[] theKey, Map<Integer, Aggregate> theAggregates, MappingDictionary theDictionary, SolutionFactory<?> theSolutionFactory) {
        super(theKey);
        mAggregates = theAggregates;
        mDictionary = theDictionary;
        mSolutionFactory = theSolutionFactory;
    }

    @Override
    public AggregatedBuilder get() {
        // A key of exactly one attribute uses the single-key indexer; any other length, including
        // zero, goes to the multi-key indexer. The aggregate map is passed through
        // AggregatedSolution.copyAggregates for every builder rather than handed over directly.
        return new AggregatedBuilder(mKey.length == 1 ? SolutionIndexers.singleKey(mKey[0]) : SolutionIndexers.multiKey(mKey), AggregatedSolution.copyAggregates(mAggregates));
    }

    class AggregatedBuilder extends LinkedSolutionLookupTable.LinkedSolutionTableBuilder<AggregatedSolution> {
        AggregatedBuilder(SolutionIndexer theIndexer, Map<Integer, Aggregate> theAggregates) {
            super(theIndexer, SolutionInserters.aggregate(theIndexer, theAggregates, mDictionary, mSolutionFactory));
        }

        @Override
        public LinkedSolutionLookupTable<AggregatedSolution> build() throws OperatorException {
            LinkedSolutionLookupTable<AggregatedSolution> aTable = super.build();

            return new LinkedSolutionLookupTable<AggregatedSolution>(aTable) {
                @Override
                public CloseableIterator<Solution> iterator() throws OperatorException {
                    final Iterator<AggregatedSolution> aTableIteration = super.typedIteration();

                    return new CloseableIterator<Solution>() {
                        @Override
                        public void close() throws RuntimeException { }

                        @Override
                        public boolean hasNext() throws OperatorException {
                            return aTableIteration.hasNext();
                        }

                        @Override
                        public Solution next() throws OperatorException {
                            AggregatedSolution aAggSoln = aTableIteration.next();
                            // Finalization runs as each solution is returned, so only the
                            // solutions a caller actually consumes are finalized.
                            finalizeAggregates(aAggSoln);
                            return aAggSoln;
                        }
                    };
                }

                @Override
                public Iterator<Solution> compatibleWith(Solution theSoln) throws OperatorException {
                    // get looks up the AggregatedSolution stored for the probe's key, so at most
                    // one solution is returned, finalized like those from iterator.
                    AggregatedSolution aHead = get(theSoln);

                    if (aHead == null) {
                        return ImmutableSet.<Solution>of().iterator();
                    }

                    finalizeAggregates(aHead);

                    return Iterators.singletonIterator(aHead);
                }
            };
        }

        /**
         * ExpressionEvaluationException is rewrapped because the iterator and lookup methods that
         * call this declare only OperatorException.
         */
        private void finalizeAggregates(AggregatedSolution theSolution) throws OperatorException {
            try {
                theSolution.finalizeAggregates(mDictionary);
            } catch (ExpressionEvaluationException e) {
                throw new OperatorException(e);
            }
        }
    }
    
}
