/*
 * Rewrites plans so that scans inside a service block whose service term is a constant carry a
 * context built from SERVICE_IRI_PREFIX and that service IRI. The visitor keeps the current
 * service context in a field: transform(ServicePlanNode) sets it, transforms the service body so
 * transform(ScanNode) can stamp each scan, then clears it. The service node is replaced by its
 * rewritten body.
 */
package com.selrobex.drasator.cache.queryindex;

import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.ServicePlanNode;
import com.selrobex.drasator.plan.TransformingPlanNodeVisitor;
import com.selrobex.drasator.plan.cache.ReuseDecisionFunction;
import com.selrobex.drasator.plan.cache.ReuseDecisionFunctions;
import com.selrobex.drasator.plan.eval.service.LogicalServiceQuery;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.expr.Constant;
import com.selrobex.drasator.plan.optimizer.OptimizationContext;
import com.selrobex.drasator.plan.optimizer.OptimizingVisitor;
import com.selrobex.drasator.plan.optimizer.VisitingPlanNodeOptimizer;
import com.drasator.stark.Value;
import com.drasator.stark.Values;

/**
 * This transformation ensures that the context of scans in a service block is set according to {@link #SERVICE_IRI_PREFIX} plus the service node's IRI
 * so that it becomes amenable for sound anywhere usage thereby.
 */
public class LiberateServiceScans
        extends VisitingPlanNodeOptimizer {
    
    public static final String SERVICE_IRI_PREFIX = "tag:drasator:cache:serviceIri:";
    
    @Override
    protected OptimizingVisitor createOptimizingVisitor(OptimizationContext theContext) {
        return new Visitor();
    }
    
    @Override
    public String name() {
        return "liberate.service.scans";
    }
    
    
    private static class Visitor extends OptimizingVisitor {
        
        /**
         * Non-null only while a constant-service body is being transformed; scans visited at any
         * other time keep their context.
         */
        private Value context = null;
        
        protected PlanNode transform(ServicePlanNode theNode) {
            
            if (theNode.getQuery() instanceof LogicalServiceQuery) {
                QueryTerm serviceTerm = ((LogicalServiceQuery) theNode.getQuery()).serviceTerm();
                // A service term that is a variable gives no fixed context, so such a service is
                // returned untouched.
                if (serviceTerm instanceof Constant) {
                    // The context IRI is built from SERVICE_IRI_PREFIX and the string value of the
                    // service constant.
                    context = Values.iri(SERVICE_IRI_PREFIX, ((Constant) serviceTerm).getValue().stringValue());
                    
                    LogicalServiceQuery query = (LogicalServiceQuery) theNode.getQuery();

                    // The finally block clears the context even if the transform throws, so it
                    // cannot leak onto scans visited later.
                    try {
                        // Modify the context for all embedded children
                        return TransformingPlanNodeVisitor.transform(query.body(), this);
                    }
                    finally {
                        context = null;
                    }
                }
            }
            // Services that are not logical queries, or whose term is not a constant, are returned
            // as they are, without visiting their scans.
            return theNode;
        }
        
        @Override
        protected PlanNode transform(ScanNode theNode) {
            if (context != null) {
                return theNode.toBuilder()
                        .context(Expressions.constant(context))
                        .build();
            }
            return theNode;
        }

        @Override
        protected ReuseDecisionFunction getReuseDecisionFunction() {
            return ReuseDecisionFunctions.NEVER_REUSE;
        }
    }
}
