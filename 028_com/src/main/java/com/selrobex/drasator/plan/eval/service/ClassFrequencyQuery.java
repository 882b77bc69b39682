/*
 * Answers class-frequency lookups that are written as a scan. The constructor passes the scan to
 * the term-frequency base class along with the class-frequency vocabulary term, and explain
 * renders the term and frequency variables. createFrequencyProvider chooses, for each execution
 * context, whether counts are read exactly from an index or estimated through statistics.
 * toBuilder rebuilds the query from a scan body.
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

class ClassFrequencyQuery extends TermFrequencyServiceQuery {

    ClassFrequencyQuery(ScanNode theFrequencyScan) {
        super(TermFrequencyVocabulary.CLASS_FREQUENCY, theFrequencyScan);
    }

    @Override
    public String explain(PlanVarInfo theVarInfo) {
        QueryTermRenderer aRenderer = new QueryTermRenderer(theVarInfo);

        return "ClassFrequency(" + aRenderer.render(mTerm) + " " + aRenderer.render(mFrequencyVar) + ")";
    }

    @Override
    TermFrequencyProvider createFrequencyProvider(ExecutionContext theContext) {
        IndexReader aReader = theContext.getReader();
        // Exact counts are used when the reader has a POC order, or when it has a PO order and the
        // context index holds a single context. Any other reader falls back to the statistics
        // provider.
        if (aReader.getOrders().contains(IndexOrder.POC) ||
                (aReader.getContextIndex().hasSingleContext() && aReader.getOrders().contains(IndexOrder.PO))) {
            return new ExactClassFrequencyQuery();
        }
        else {
            return new StatisticsClassFrequencyQuery();
        }
    }

    @Override
    public PlanNodeBodyServiceQueryBuilder toBuilder() {
        return new PlanNodeBodyServiceQueryBuilder() {
            @Override
            public PlanNodeBodyServiceQuery build() {
                return new ClassFrequencyQuery((ScanNode) mBody);
            }

            @Override
            public PlanNodeBodyServiceQueryBuilder body(PlanNode body) {
                // Any body that is not a ScanNode is rejected here with IllegalArgumentException,
                // which keeps the ScanNode cast in build valid for bodies set through this method.
                Preconditions.checkArgument(body instanceof ScanNode);
                return super.body(body);
            }
        }.body(body());
    }
}
