/*
 * Answers graph-frequency lookups written as a scan, using the graph-frequency vocabulary term.
 * explain renders the term and frequency variables, and createFrequencyProvider picks an exact or
 * statistics-based provider from the reader's index orders. toBuilder rebuilds the query from a
 * scan body.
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

public class GraphFrequencyQuery extends TermFrequencyServiceQuery {

    GraphFrequencyQuery(ScanNode theFrequencyScan) {
        super(TermFrequencyVocabulary.GRAPH_FREQUENCY, theFrequencyScan);
    }

    @Override
    public String explain(PlanVarInfo theVarInfo) {
        QueryTermRenderer aRenderer = new QueryTermRenderer(theVarInfo);

        return "GraphFrequency(" + aRenderer.render(mTerm) + " " + aRenderer.render(mFrequencyVar) + ")";
    }

    @Override
    TermFrequencyProvider createFrequencyProvider(ExecutionContext theContext) {
        IndexReader aReader = theContext.getReader();
        // Exact counts are used only when the reader has the C order; otherwise the statistics
        // provider is used.
        if (aReader.getOrders().contains(IndexOrder.C)) {
            return new ExactGraphFrequencyQuery();
        }
        else {
            return new StatisticsGraphFrequencyQuery();
        }
    }

    @Override
    public PlanNodeBodyServiceQueryBuilder toBuilder() {
        return new PlanNodeBodyServiceQueryBuilder() {
            @Override
            public PlanNodeBodyServiceQuery build() {
                return new GraphFrequencyQuery((ScanNode) mBody);
            }

            @Override
            public PlanNodeBodyServiceQueryBuilder body(PlanNode body) {
                // Non-ScanNode bodies are rejected with IllegalArgumentException, which keeps the
                // cast in build valid.
                Preconditions.checkArgument(body instanceof ScanNode);
                return super.body(body);
            }
        }.body(body());
    }
}
