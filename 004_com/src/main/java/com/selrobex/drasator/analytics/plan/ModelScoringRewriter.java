/*
 * Rewrites a plan scope that joins in exactly one inner scope whose context is the analytics graph
 * constant and that holds a predict scan. That inner scope's scans become the body of a service
 * node keyed by the same constant, and the rest of the outer scope becomes the service's argument.
 * Scopes without such an inner scope get the default transformation. An inner scope with no
 * predict scan leaves the outer scope as it was.
 */
package com.selrobex.drasator.analytics.plan;

import com.selrobex.drasator.analytics.AnalyticsVocabulary;
import com.selrobex.drasator.plan.BasePlanNodeVisitor;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodeType;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.ScopeNode;
import com.selrobex.drasator.plan.TransformingPlanNodeVisitor;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.util.ScanCollector;
import com.google.common.base.Preconditions;

import java.util.List;
import java.util.stream.Collectors;

public class ModelScoringRewriter extends TransformingPlanNodeVisitor {

	/**
	 * Context value that marks an inner scope as holding model-scoring parameters; it is also used
	 * as the service variable of the rewritten node.
	 */
	private static final QueryTerm PARAMS_CONTEXT = Expressions.constant(AnalyticsVocabulary.GRAPH);

	@Override
	protected PlanNode transform(final ScopeNode theNode) {
		// Gathers every Scope among the nodes from getAllNodes whose context equals the marker
		// constant.
		List<ScopeNode> scoringScopes = theNode.getAllNodes().stream()
			.filter(n -> n.getType() == PlanNodeType.Scope)
			.map(ScopeNode.class::cast)
			.filter(sc -> PARAMS_CONTEXT.equals(sc.getContext()))
			.collect(Collectors.toList());

		if (scoringScopes.size() == 0) {
			return super.transform(theNode);
		}

		// Two or more marked scopes fail here with IllegalArgumentException; only one prediction
		// is rewritten per scope.
		Preconditions.checkArgument(scoringScopes.size() == 1, "Multiple predictions must be in different scopes");
		List<ScanNode> paramScans = ScanCollector.collect(scoringScopes.get(0));

		if (!paramScans.stream().filter(sc -> AnalyticsVocabulary.predict.equals(sc.getPredicate().getValue())).findFirst().isPresent()) {
			// Returned unchanged, not through super.transform, so its children are not transformed
			// either.
			return theNode;
		}

		// Checks the marked scope: any node reaching defaultVisit that is not a Scan or Scope is
		// rejected with IllegalArgumentException.
		scoringScopes.get(0).accept(new BasePlanNodeVisitor() {
			@Override
			protected void defaultVisit(final PlanNode theNode) {
				switch (theNode.getType()) {
					case Scan:
						break;
					case Scope:
						break;
					default:
						throw new IllegalArgumentException("Invalid operation in prediction: " + theNode.getType());
				}
			}
		});

		// The outer scope minus the marked join becomes the argument, and a new scope with the
		// collected scans becomes the service body.
		return PlanNodes.service()
				.arg(theNode.toBuilder()
					.removeJoin(scoringScopes.get(0))
					.build())
				.serviceNode(PlanNodes.scope()
					.addScans(paramScans)
					.build())
				.serviceVar(PARAMS_CONTEXT)
				.build();

	}

	public static PlanNode rewrite(final PlanNode node) {
		return TransformingPlanNodeVisitor.transform(node, new ModelScoringRewriter());
	}


}
