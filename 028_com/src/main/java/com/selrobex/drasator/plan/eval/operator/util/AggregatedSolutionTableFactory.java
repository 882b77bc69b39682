package com.selrobex.drasator.plan.eval.operator.util;

import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.aggregates.Aggregate;
import com.selrobex.drasator.plan.aggregates.AggregatedSolution;
import com.selrobex.drasator.plan.eval.operator.SolutionTable;

import java.util.Map;

/**
 * An SolutionTableFactory that provides a way for producing LinkedSolutionTableBuilder's that contain AggregatedSolutions.
 *
 */
public class AggregatedSolutionTableFactory extends LinkedSolutionLookupTable.AbstractLinkedSolutionBuilderFactory<SolutionTable.SolutionTableBuilder> {

    /**
     * The map of aggregates
     */
    private final Map<Integer, Aggregate> mAggregates;

    /**
     * The MappingDictionary to use when evaluating aggregates
     */
    private final MappingDictionary mDictionary;

    /**
     * Constructor
     *
     * @param theKey
     * @param theAggregates
     * @param theDictionary
     */
    public AggregatedSolutionTableFactory(final int[] theKey, final Map<Integer, Aggregate> theAggregates, final MappingDictionary theDictionary) {
        super(theKey);
        mAggregates = theAggregates;
        mDictionary = theDictionary;
    }

    @Override
    public AggregatedBuilder get() {
        // A one-attribute key uses the single-key indexer and anything longer uses the multi-key
        // one. copyAggregates is called again for every builder handed out.
        return new AggregatedBuilder(mKey.length == 1 ? SolutionIndexers.singleKey(mKey[0]) : SolutionIndexers.multiKey(mKey),
                                     AggregatedSolution.copyAggregates(mAggregates),
                                     mDictionary);
    }
}
