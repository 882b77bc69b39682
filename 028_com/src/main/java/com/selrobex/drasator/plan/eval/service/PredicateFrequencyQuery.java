/*
 * Service query for predicate frequencies over a scan body. At run time it picks an exact
 * frequency provider or a statistics-based one, depending on which index orders the reader has.
 * toBuilder yields a builder that accepts only scan nodes and rebuilds a PredicateFrequencyQuery
 * from them.
 */
package com.selrobex.drasator.plan.eval.service;

import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.util.QueryTermRenderer;
import com.google.common.base.Preconditions;

class PredicateFrequencyQuery extends TermFrequencyServiceQuery {
    PredicateFrequencyQuery(final ScanNode theFrequencyScan) {
        super(TermFrequencyVocabulary.PREDICATE_FREQUENCY, theFrequencyScan);
    }

    @Override
    public String explain(final PlanVarInfo theVarInfo) {
        final QueryTermRenderer aRenderer = new QueryTermRenderer(theVarInfo);
        // Renders as "PredicateFrequency(term freqVar)", using the plan's variable names.
        return "PredicateFrequency(" + aRenderer.render(mTerm) + " " + aRenderer.render(mFrequencyVar) + ")";
    }

    @Override
    TermFrequencyProvider createFrequencyProvider(final ExecutionContext theContext) {
        final IndexReader aReader = theContext.getReader();
        // Exact counts are used when a PC order exists, or when a P order exists and the index has
        // a single context; otherwise statistics are used.
        if (aReader.getOrders().contains(IndexOrder.PC)) {
            return new ExactPredicateFrequencyQuery();
        }
        else if (aReader.getContextIndex().hasSingleContext() &&
                aReader.getOrders().contains(IndexOrder.P)) {
            return new ExactPredicateFrequencyQuery();
        }
        return new StatisticsPredicateFrequencyQuery();
    }

    @Override
    public PlanNodeBodyServiceQueryBuilder toBuilder() {
        return new PlanNodeBodyServiceQueryBuilder() {

            @Override
            public PlanNodeBodyServiceQuery build() {
                return new PredicateFrequencyQuery((ScanNode) mBody);
            }

            @Override
            public PlanNodeBodyServiceQueryBuilder body(final PlanNode theBody) {
                // Rejects non-scan bodies up front, since build casts mBody to ScanNode.
                Preconditions.checkArgument(theBody instanceof ScanNode);
                return super.body(theBody);
            }
        }.body(body());
    }
}
