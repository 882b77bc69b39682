/*
 * Answers the delete service endpoint by turning a model reference in the service body into the
 * list of quads that belong to that model. createQuery wraps the body in an anonymous query whose
 * evaluate reads the model IRI from a scan in the body, loads every quad for it through ModelUtils
 * and returns one solution per quad. explain reports the same model IRI, and toBuilder hands back
 * a builder that makes no changes.
 */
package com.selrobex.drasator.analytics.services;

import com.selrobex.drasator.analytics.AnalyticsVocabulary;
import com.selrobex.drasator.analytics.models.ModelUtils;
import com.selrobex.drasator.index.Quad;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodeType;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionIterator;
import com.selrobex.drasator.plan.eval.service.PlanNodeBodyServiceQuery;
import com.selrobex.drasator.plan.eval.service.ServiceQuery;
import com.selrobex.drasator.plan.eval.service.SingleQueryService;
import com.google.common.collect.ImmutableSet;
import com.drasator.stark.IRI;

import java.util.List;
import java.util.stream.Collectors;

public class DeleteService extends SingleQueryService {

    @Override
    public boolean canEvaluate(final IRI theIRI) {
        return AnalyticsVocabulary.DELETE_SERVICE.equals(theIRI);
    }

    @Override
    public ServiceQuery createQuery(final IRI theEndpoint, final PlanNode theBody) {
        return new PlanNodeBodyServiceQuery(AnalyticsVocabulary.DELETE_SERVICE, theBody) {
            @Override
            public SolutionIterator evaluate(final ExecutionContext theContext, final Operator theArg, final PlanVarInfo theVarInfo) throws OperatorException {
                // The model IRI is read again from the body on every evaluation and on every
                // explain call; nothing is cached on the query.
                final IRI aModel = getModel(body());

                final List<Quad> aQuads = ModelUtils.allQuads(theContext.getReader(), theContext.getMappings(), aModel);
                // A model that is unknown or has no stored quads is reported as an error rather
                // than as an empty result.
                if (aQuads.isEmpty()) {
                    throw new OperatorException(aModel + " doesn't exist");
                }

                final List<Solution> aToDelete = aQuads.stream().map((v) -> {
                    // Each solution uses the fixed variable slots 0, 1 and 2, so a quad (x, y, z)
                    // becomes a row with 0=x, 1=y, 2=z; theArg and theVarInfo play no part in it.
                    Solution aSolution = theContext.getSolutionFactory().variables(ImmutableSet.of(0, 1, 2)).newSolution();

                    aSolution.set(0, v.getX());
                    aSolution.set(1, v.getY());
                    aSolution.set(2, v.getZ());

                    return aSolution;
                }).collect(Collectors.toList());

                return SolutionIterator.of(aToDelete.stream());
            }

            @Override
            public PlanNodeBodyServiceQueryBuilder toBuilder() {
                return noopBuilder(this);
            }

            @Override
            public String explain(final PlanVarInfo theVarInfo) {
                return "DeleteModel(" + getModel(body()) + ")";
            }

            private IRI getModel(final PlanNode theBody) {
                // Matches the scan whose predicate is the constant deleteModel term. Its object
                // must be a constant IRI, since the value is cast to IRI below, and a body without
                // such a scan fails with IllegalArgumentException.
                final ScanNode aScan = (ScanNode) PlanNodes.find(theBody, (sc) -> sc.getType() == PlanNodeType.Scan && ((ScanNode) sc).getPredicate().isConstant() && AnalyticsVocabulary.deleteModel.equals(((ScanNode) sc).getPredicate().getValue().value()))
                        .orElseThrow(() -> new IllegalArgumentException("Delete command missing model argument"));

                return (IRI) aScan.getObject().getValue().value();
            }
        };
    }
}
