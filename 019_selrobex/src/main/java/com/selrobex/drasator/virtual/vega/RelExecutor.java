/*
 * Runs a relational query, explains it or estimates its row count; execute returns a handle whose
 * result can be read and whose run can be cancelled with a reason.
 */
package com.selrobex.drasator.virtual.vega;

import com.selrobex.drasator.index.statistics.Accuracy;
import com.selrobex.drasator.index.statistics.Cardinality;
import com.selrobex.drasator.query.Cancellable;
import com.selrobex.drasator.virtual.RelResult;

import org.apache.calcite.rel.metadata.RelMetadataQuery;

public interface RelExecutor {
    ExecutingQuery execute(RelQuery relQuery);

    String explain(RelQuery relQuery);

    /**
     * Uses Calcite's row-count metadata through metadataQuery and marks the estimate as possibly
     * off.
     */
    default Cardinality estimateCardinality(RelBuilderContext relBldCtx, RelQuery relQuery) {
        return Cardinality.of(relBldCtx.metadataQuery(mq -> mq.getRowCount(relQuery.getRelNode())), Accuracy.POSSIBLY_OFF);
    }

    interface ExecutingQuery extends Cancellable {
        RelResult getResult();

        void cancel(String reason);
    }
}
