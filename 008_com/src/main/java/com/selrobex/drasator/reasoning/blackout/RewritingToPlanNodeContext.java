/*
 * Bundles the state for turning rewrites into plan nodes: a variable-info builder, the index
 * reader's mapping dictionary and a set of filtered values, each kept as given and handed back by
 * getters.
 */
package com.selrobex.drasator.reasoning.blackout;

import com.carrotsearch.hppc.LongSet;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.PlanVarInfo;

final class RewritingToPlanNodeContext {
    private final PlanVarInfo.Builder mPlanVarInfoBuilder;
    private final MappingDictionary mDictionary;
    private final LongSet mFilteredValues;

    RewritingToPlanNodeContext(final PlanVarInfo theVarInfo, final IndexReader theReader, final LongSet theFilteredValues) {
        // Starts a builder from the given var info, so both constructors end up storing a builder.
        this(PlanVarInfo.builder(theVarInfo), theReader, theFilteredValues);
    }

    RewritingToPlanNodeContext(final PlanVarInfo.Builder theVarInfoBuilder, final IndexReader theReader, final LongSet theFilteredValues) {
        mPlanVarInfoBuilder = theVarInfoBuilder;
        // Only the mappings are kept; the reader itself is not retained.
        mDictionary = theReader.getMappings();
        mFilteredValues = theFilteredValues;
    }

    /**
     * Returns the stored builder itself, so edits through it are seen by every holder of this
     * context.
     */
    PlanVarInfo.Builder getPlanVarInfoBuilder() {
        return mPlanVarInfoBuilder;
    }

    MappingDictionary getDictionary() {
        return mDictionary;
    }

    LongSet getFilteredValues() {
        return mFilteredValues;
    }
}
