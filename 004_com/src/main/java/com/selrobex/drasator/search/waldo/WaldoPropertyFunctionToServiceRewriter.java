/*
 * Rewrites a plan before planning so that text-match property-function scans, whose predicate is
 * one of the two IRIs in URI_LIST, become service nodes that carry a WaldoServiceQuery. rewrite
 * walks the plan tree with a transforming visitor driven by the inner replacer, whose constructor
 * supplies the matching test. A lone matching scan goes through transform, which maps its subject
 * to the result and its object to the query. A property function written with argument lists goes
 * through buildFromMatchedPredicates, which maps list positions to result, score, query,
 * threshold, limit and offset. Every service body is a scope of scans hanging off the one marker
 * subject SUBJ_IRI.
 */
package com.selrobex.drasator.search.waldo;

import com.selrobex.drasator.plan.Plan;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PropertyFunctions;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.ScopeNode.ScopeNodeBuilder;
import com.selrobex.drasator.plan.DrasatorPropertyFunctions;
import com.selrobex.drasator.plan.TransformingPlanNodeVisitor;
import com.selrobex.drasator.plan.filter.expr.Constant;
import com.selrobex.drasator.plan.parser.PrePlanningQueryRewriter;
import com.selrobex.drasator.search.waldo.WaldoVocabulary.WaldoLARQVocab;
import com.google.common.collect.ImmutableList;
import com.drasator.stark.Datatype;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.Values;

import java.util.List;
import java.util.Set;

import static com.selrobex.drasator.plan.PlanNodes.scan;
import static com.selrobex.drasator.plan.PlanNodes.scope;
import static com.selrobex.drasator.plan.PlanNodes.service;
import static com.selrobex.drasator.plan.PropertyFunctions.getFromScans;
import static com.selrobex.drasator.plan.filter.EvalUtil.isIntegerDatatype;
import static com.selrobex.drasator.plan.filter.Expressions.constant;
import static com.selrobex.drasator.search.waldo.WaldoVocabulary.LIMIT;
import static com.selrobex.drasator.search.waldo.WaldoVocabulary.OFFSET;
import static com.selrobex.drasator.search.waldo.WaldoVocabulary.QUERY;
import static com.selrobex.drasator.search.waldo.WaldoVocabulary.RESULT;
import static com.selrobex.drasator.search.waldo.WaldoVocabulary.SCORE;
import static com.selrobex.drasator.search.waldo.WaldoVocabulary.THRESHOLD;

/**
 * Pre-query planner rewriter to turn queries that use property functions for text search into
 * {@link WaldoServiceQuery} plan nodes.
 */
public class WaldoPropertyFunctionToServiceRewriter implements PrePlanningQueryRewriter {
    @Override
    public Plan rewrite(Plan thePlan) {
        // The root node is transformed with a fresh replacer, and Plan.copy builds the returned
        // plan from thePlan and that transformed node.
        return Plan.copy(thePlan, TransformingPlanNodeVisitor.transform(thePlan.getNode(), new WaldoPropertyFunctionRewriter()));
    }

    /**
     * Re-writes property function nodes to the appropriate {@link WaldoServiceQuery} plan node.
     */
    private static class WaldoPropertyFunctionRewriter extends PropertyFunctions.AbstractPropertyFunctionReplacer<PlanNode> {
        /** Marker IRI that indicates a service is the result of a property function */
        private static final IRI SUBJ_IRI = Values.iri("tag:drasator:api:property:waldoServiceQuery");

        /** The properties on which this rewriter matches, DrasaTor's own predicate, and LARQ's older version */
        private static final List<IRI> URI_LIST = ImmutableList.of(DrasatorPropertyFunctions.textMatch, WaldoLARQVocab.textMatch);

        /**
         * A scan with a variable predicate never matches, because the constant check comes first
         * and getValue is only read for a constant predicate.
         */
        public WaldoPropertyFunctionRewriter() {
            super(scanNode -> scanNode.getPredicate().isConstant() && URI_LIST.contains(scanNode.getPredicate().getValue().value()));
        }

        /**
         * Handles a single matching scan with no argument lists, for example ?doc textMatch "cat",
         * which becomes a service with result ?doc and query "cat"; any scan that does not match
         * is returned unchanged.
         */
        @Override
        protected PlanNode transform(ScanNode theNode) {
            if (mPropertyFunctionPredicate.test(theNode)) {
                Constant subj = constant(SUBJ_IRI);

                ScopeNodeBuilder serviceBody = scope();

                serviceBody.addScan(scan(subj, constant(RESULT), theNode.getSubject()));
                serviceBody.addScan(scan(subj, constant(QUERY), theNode.getObject()));

                // The WaldoServiceQuery constructor parses and validates the body here, so a
                // malformed body fails while the plan is being rewritten.
                return service().query(new WaldoServiceQuery(serviceBody.build())).build();
            }

            return theNode;
        }

        /**
         * Handles list forms such as (?doc ?score) textMatch ("cat" 0.5 10 20), building one
         * service per matched scan and joining each service into theScope.
         */
        @Override
        protected PlanNode buildFromMatchedPredicates(Set<ScanNode> thePropFuncScans,
                                                      Set<ScanNode> theArgListScans,
                                                      List<ScanNode> theNonPropFuncScans,
                                                      ScopeNodeBuilder theScope) {

            thePropFuncScans.forEach((scan) -> {
                // Outputs come from the subject side of the scan and inputs from the object side,
                // and both are read out of the argument-list scans.
                List<QueryTerm> output = getFromScans(theArgListScans, scan.getSubject());
                List<QueryTerm> input = getFromScans(theArgListScans, scan.getObject());

                Constant subj = constant(SUBJ_IRI);
                ScopeNodeBuilder serviceBody = scope();

                // Handle outputs, always a result, may also have a score
                if (output.isEmpty()) {
                    throw new IllegalStateException("Too few output values, Waldo plan nodes require at least one (search result) output, and no more than two (search result, score).");
                } else if (output.size() >= 3) {
                    throw new IllegalStateException("Too many output values, Waldo plan nodes only support up to two outputs, search result and score.");
                }
                // With two outputs the first is the result and the second is the score; for (?doc
                // ?s), ?doc is the result and ?s is the score.
                if (output.size() == 2) {
                    serviceBody.addScan(scan(subj, constant(SCORE), output.get(1)));
                }
                serviceBody.addScan(scan(subj, constant(RESULT), output.get(0)));

                // Handle inputs (query, threshold, limit, offset)
                if (input.isEmpty()) {
                    throw new IllegalStateException("Too few input values, Waldo plan nodes require at least one (search term) input, and no more than four (search term, threshold, limit, offset).");
                } else if (input.size() > 4) {
                    throw new IllegalStateException("Too many input values, Waldo plan nodes only support inputs: search term, threshold, limit, and offset.");
                }
                // With exactly two inputs the second one is ambiguous. A constant with an integer
                // datatype becomes the limit, so ("cat" 10) gives a limit of 10. Anything else,
                // such as ("cat" 0.5) or a variable, becomes the threshold.
                if (input.size() == 2) {
                    // We need to figure out whether we have a limit or a threshold, since they can be optional independently
                    if (input.get(1).isConstant() && isIntegerDatatype(((Literal)input.get(1).getValue().value()).datatype())) {
                        serviceBody.addScan(scan(subj, constant(LIMIT), input.get(1)));
                    } else {
                        serviceBody.addScan(scan(subj, constant(THRESHOLD), input.get(1)));
                    }
                } else if (input.size() >= 3) {
                    serviceBody.addScan(scan(subj, constant(THRESHOLD), input.get(1)));
                    serviceBody.addScan(scan(subj, constant(LIMIT), input.get(2)));
                    if (input.size() == 4) {
                        serviceBody.addScan(scan(subj, constant(OFFSET), input.get(3)));
                    }
                }

                // Only plain or xsd:string search terms pass; a literal with any other datatype is
                // rejected. A variable term is bound to the text to search for when the query runs.
                if (input.get(0).isConstant() && ((Literal)input.get(0).getValue().value()).datatype() != Datatype.STRING) {
                    throw new IllegalStateException("Invalid datatype for input literal, only untyped or xsd:string literals allowed.");
                }

                // The query scan is added only after the datatype check above has passed.
                serviceBody.addScan(scan(subj, constant(QUERY), input.get(0)));

                // When a scope holds several matched property functions, each becomes its own
                // service node, and all of them are joined into the same scope.
                theScope.join(service().query(new WaldoServiceQuery(serviceBody.build())).build());
            });

            // The list scans and the unrelated scans are added back to the scope after the
            // services.
            theScope.addScans(theArgListScans);
            theScope.addScans(theNonPropFuncScans);

            return theScope.build();
        }
    }
}
