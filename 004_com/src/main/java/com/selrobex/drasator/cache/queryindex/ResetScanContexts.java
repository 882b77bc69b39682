/*
 * Rewrites the fixed graph context of scans. A scan in the default-graph marker loses its context
 * and is given the Default scope. A scan whose context carries the service-IRI tag becomes a
 * service call over the cleared scan. Every other scan, including one with a variable context, is
 * returned unchanged. The service is looked up in the registry, and an IllegalArgumentException is
 * thrown when none is found for the IRI.
 */
package com.selrobex.drasator.cache.queryindex;

import com.selrobex.drasator.cache.MapScanContext;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.QueryDataset;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.TransformingPlanNodeVisitor;
import com.selrobex.drasator.plan.eval.service.LogicalServiceQuery;
import com.selrobex.drasator.plan.eval.service.Service;
import com.selrobex.drasator.plan.eval.service.ServiceRegistry;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.drasator.stark.IRI;
import com.drasator.stark.Value;
import com.drasator.stark.Values;

public class ResetScanContexts
    extends TransformingPlanNodeVisitor
{
    private final ServiceRegistry mServiceRegistry;

    public ResetScanContexts(ServiceRegistry serviceRegistry) {
        super();
        this.mServiceRegistry = serviceRegistry;
    }

    /**
     * Sets the context to null and the scope to Default, and leaves the scan's other terms as they
     * are.
     */
    private static ScanNode clearContext(ScanNode node) {
        return node.toBuilder()
                .context(null)
                .scope(QueryDataset.Scope.Default)
                .build();
    }

    @Override
    protected PlanNode transform(ScanNode theNode) {
        // A graph variable, which a residual scan of a graph-scoped query has, is kept too
        if (theNode.getContext().isVariable()) {
            return theNode;
        }
        // The context is known to be constant here, so its value can be read directly.
        Value context = theNode.getContext().getValue().value();
        if(MapScanContext.ReplaceNullContext.DEFAULT_GRAPH_CONTEXT.equals(context)) {
            return clearContext(theNode);
        } else if(context.toString()
                .startsWith("tag:drasator:cache:serviceIri:")) {
            // The tag prefix is stripped to recover the service IRI. For example,
            // "tag:drasator:cache:serviceIri:urn:svc" gives the IRI urn:svc.
            IRI iri = Values.iri(context.toString().replaceFirst("tag:drasator:cache:serviceIri:", ""));
            // The read check passed to the registry accepts every IRI.
            Predicate<IRI> canRead = Predicates.alwaysTrue();

            Service service = mServiceRegistry.canEvaluate(iri, canRead)
                    .orElseThrow(() -> new IllegalArgumentException("Cannot find service for " + iri));

            // The wrapped scan has its context cleared, so the service query itself does not name
            // a graph.
            return PlanNodes.serviceOf(new LogicalServiceQuery(service, iri, clearContext(theNode)));
        } else {
            return theNode;
        }
    }
}
