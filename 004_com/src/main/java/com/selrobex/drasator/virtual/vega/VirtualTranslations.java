package com.selrobex.drasator.virtual.vega;

import com.selrobex.common.base.Pair;
import com.selrobex.common.base.Streams;
import com.selrobex.drasator.plan.ProjectionExpression;
import com.selrobex.drasator.plan.ProjectionPlanNode;
import com.selrobex.drasator.plan.filter.expr.Variable;
import com.selrobex.drasator.virtual.vega.mapping.TermMap;
import com.google.common.collect.Iterables;

import java.util.Map;

public class VirtualTranslations {

    /**
     * Returns a passthrough query only when the projection is not multiplexed and every source is
     * a variable. Otherwise it returns null, which the caller must handle. The argument's RelNode
     * is reused unchanged.
     */
    public static SimpleRelQuery translateProjectionOfVars(RelBuilderContext theRelBldCtx, ProjectionPlanNode theNode, RelQuery theArg) {
        // Query is not multiplexed -- i.e. there will be a result binding for each result row
        if (!theNode.getProjection().isMultiplexed()) {
            // Only the last projection expression is inspected.
            final ProjectionExpression proj = Iterables.getLast(theNode.getProjection());
            if (Streams.stream(proj).allMatch(
                    el -> el.getProjectionSource() instanceof Variable)) {
                // All sources in the projection are variables so we can make it a passthrough
                Map<Integer, TermMap> newBindings = Streams.stream(proj)
                        .map(el -> Pair.create(el.getProjectionTarget(), el.getProjectionSource()))
                        .map(Pair.liftOverSecond(expr -> ((Variable) expr).getName()))
                        .map(Pair.liftOverSecond((theArg.getVarBindings()::get)))
                        .filter(p -> p.second != null) // We didn't really project anything in if nothing was bound
                        .collect(Pair.toMap());

                return new SimpleRelQuery(theRelBldCtx, theArg.getRelNode(), newBindings);
            }
        }

        // Nothing to do on that
        return null;
    }
}
