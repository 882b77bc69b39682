/*
 * Builds a linked lookup table whose solutions carry aggregates, and makes sure solutions are
 * finalized against the dictionary before callers receive them. The superclass builder collects
 * solutions through the aggregate inserter. build then hands the resulting table to an anonymous
 * subclass that overrides iteration and compatibleWith. Both overrides call finalizeAggregates on
 * each solution they return, each time it is returned, rather than once at build time.
 */
package com.selrobex.drasator.plan.eval.operator.util;

import com.selrobex.common.iterations.Iteration;
import com.selrobex.common.iterations.Iterations;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.aggregates.Aggregate;
import com.selrobex.drasator.plan.aggregates.AggregatedSolution;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.filter.ExpressionEvaluationException;

import java.util.Map;

/**
 *
 * AggregatedBuilder adds a final step to LinkedSolutionTableBuilder to finalize the aggregates in the AggregatedSolution
 */
class AggregatedBuilder extends LinkedSolutionLookupTable.LinkedSolutionTableBuilder<AggregatedSolution> {

    private final MappingDictionary mDictionary;

    /**
     * Constructor
     *
     * @param theIndexer
     * @param theAggregates
     * @param theDictionary
     */
    AggregatedBuilder(final SolutionIndexer theIndexer, final Map<Integer, Aggregate> theAggregates, final MappingDictionary theDictionary) {
        // One indexer both keys the table and is given to the aggregate inserter, together with
        // the aggregates and dictionary.
        super(theIndexer, SolutionInserters.aggregate(theIndexer, theAggregates, theDictionary));
        mDictionary = theDictionary;
    }

    @Override
    public LinkedSolutionLookupTable<AggregatedSolution> build() throws OperatorException {

        LinkedSolutionLookupTable<AggregatedSolution> aTable = super.build();

        // Only iteration and compatibleWith are overridden, so other methods of this table return
        // solutions that have not passed through finalizeAggregates.
        LinkedSolutionLookupTable<AggregatedSolution> linkedSolutionLookupTable = new LinkedSolutionLookupTable<AggregatedSolution>(aTable) {
            @Override
            public Iteration<Solution, OperatorException> iteration() throws OperatorException {
                // typedIteration yields the stored AggregatedSolutions, and next finalizes each
                // one just before handing it out. A second iteration therefore finalizes the same
                // solutions again.
                final Iteration<AggregatedSolution, OperatorException> aTableIteration = super.typedIteration();
                return new Iteration<Solution, OperatorException>() {
                    @Override
                    public void close() throws OperatorException {
                    }

                    @Override
                    public boolean hasNext() throws OperatorException {
                        return aTableIteration.hasNext();
                    }

                    @Override
                    public Solution next() throws OperatorException {
                        AggregatedSolution aAggSoln = aTableIteration.next();
                        finalizeAggregates(aAggSoln);
                        return aAggSoln;
                    }
                };
            }

            @Override
            public Iteration<Solution, OperatorException> compatibleWith(final Solution theSoln) throws OperatorException {
                // Only the solution returned by get is produced, so the result holds at most one
                // element.
                AggregatedSolution aHead = get(theSoln);

                if (aHead == null) {
                    return Iterations.<Solution, OperatorException>emptyIteration();
                }

                finalizeAggregates(aHead);

                return Iterations.<Solution, OperatorException>singletonIteration(aHead);
            }
        };

        return linkedSolutionLookupTable;
    }

    /**
     * Wraps ExpressionEvaluationException in OperatorException, because that is the only checked
     * exception the iteration methods declare.
     */
    private void finalizeAggregates(AggregatedSolution theSolution) throws OperatorException {
        try {
            theSolution.finalizeAggregates(mDictionary);
        } catch (ExpressionEvaluationException e) {
            throw new OperatorException(e);
        }
    }
}
