/*
 * Bundles the state shared while Blackout clauses are translated into plan nodes. It holds a
 * PlanVarInfo builder seeded from the given var info, the index reader and its mapping dictionary,
 * and the set of filtered values.
 */
package com.selrobex.drasator.reasoning.blackout;

import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.PlanVarInfo;

import java.util.Set;

/**
 * <p>Simple container for the values that need to be shared during the transformation from {@link Clause}s to
 * {@link PlanNode}s.</p>
 *
 */
final class RewritingToPlanNodeContext {

    private final PlanVarInfo.Builder mPlanVarInfoBuilder;

    private final MappingDictionary mDictionary;

    private final Set<Long> mFilteredValues;

    private final IndexReader mReader;

    RewritingToPlanNodeContext(PlanVarInfo theVarInfo, IndexReader theReader, Set<Long> theFilteredValues) {
        // One mutable builder per context, so variables recorded while translating one clause
        // remain visible for the following clauses.
        mPlanVarInfoBuilder = PlanVarInfo.builder(theVarInfo);
        mReader = theReader;
        // The dictionary is looked up once, at construction.
        mDictionary = mReader.getMappings();
        // The set is kept by reference, not copied.
        mFilteredValues = theFilteredValues;
    }

    PlanVarInfo.Builder getPlanVarInfoBuilder() {
        return mPlanVarInfoBuilder;
    }

    MappingDictionary getDictionary() {
        return mDictionary;
    }

    Set<Long> getFilteredValues() {
        return mFilteredValues;
    }

    IndexReader getReader() {
        return mReader;
    }
}
