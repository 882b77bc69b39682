/*
 * Replaces every non-variable ORDER BY expression with a variable so that the sort only references
 * variables. Each order node's child is transformed first. If the child is a BIND that already
 * binds an equal expression, that variable is reused. Otherwise a fresh variable is generated and
 * bound in a new BIND placed between the order node and its child. Once any clause is rewritten,
 * the visitor reports updated variables from then on.
 */
package com.selrobex.drasator.plan.optimizer;

import com.carrotsearch.hppc.IntObjectMap;
import com.carrotsearch.hppc.IntObjectScatterMap;
import com.carrotsearch.hppc.cursors.IntObjectCursor;
import com.selrobex.drasator.plan.BindPlanNode;
import com.selrobex.drasator.plan.OrderBy;
import com.selrobex.drasator.plan.OrderPlanNode;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.PlanUtil;
import com.selrobex.drasator.plan.TransformingPlanNodeVisitor;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.expr.Variable;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;

/**
 * This optimizer rewrites non-variable ORDER BY clauses into queries with BIND nodes.
 * This is necessary to deal with nested projections that might suppress variables
 * that are used within ORDER BY nodes.
 */
final class RewriteOrderByExpressions extends VisitingPlanNodeOptimizer {

	@Override
	public String name() {
		return "orderby.rewrite";
	}

	@Override
	protected OptimizingVisitor createOptimizingVisitor(OptimizationContext theContext) {
		return new OptimizingVisitor() {
			// Shared by all order nodes this visitor handles and never reset, so one rewrite
			// anywhere in the plan makes updatedVars() true.
			private boolean mUpdatedVars = false;

			@Override
            protected boolean updatedVars() {
				return mUpdatedVars;
			}

			@Override
            protected PlanNode transform(OrderPlanNode theOrder) {
				PlanNode aArg = TransformingPlanNodeVisitor.transform(theOrder.getArg(), this);
				IntObjectMap<Expression> aAuxVarMap = new IntObjectScatterMap<>(2);
				// Holds the last variable returned, whether reused or fresh, and is passed back
				// into each following lookup as theLastFreshVar.
				Variable aAuxVar = null;
				List<OrderBy> aClauses = Lists.newArrayListWithExpectedSize(theOrder.getOrder().size());
				boolean aRewritten = false;

				for(OrderBy aOrderBy : theOrder.getOrder()) {
					if (!(aOrderBy.getExpression() instanceof Variable)) {
						aRewritten = true;
						// Example: ORDER BY ?a DESC(?b * 2) keeps ?a as is, binds ?b * 2 to a new
						// variable ?v, and yields the clause DESC(?v).
						aAuxVar = getOrderByVariable(aOrderBy.getExpression(), aArg, aAuxVarMap, aAuxVar);
						aClauses.add(aOrderBy.isAscending() ? OrderBy.asc(aAuxVar) : OrderBy.desc(aAuxVar));
					}
					else {
						aClauses.add(aOrderBy);
					}
				}

				if (aRewritten) {
					// The map is empty when every rewritten expression was found in the existing
					// BIND child, so only the clauses change.
					if (!aAuxVarMap.isEmpty()) {
						BindPlanNode.BindPlanNodeBuilder aBindBuilder = PlanNodes.bind();

						for(IntObjectCursor<Expression> c : aAuxVarMap) {
							aBindBuilder.bindTo(c.key, c.value);
						}

						// The new BIND wraps the already transformed child, so its variables are
						// visible to the rewritten clauses.
						aArg = aBindBuilder.arg(aArg).build();
					}

					// Set even when only existing bind variables were reused, because the clauses
					// now reference different variables.
					mUpdatedVars = true;
					return theOrder.toBuilder().arg(aArg).orderBy(aClauses).build();
				}

				return aArg != theOrder.getArg()
						? theOrder.toBuilder().arg(aArg).build()
						: theOrder;
			}

			private Variable getOrderByVariable(Expression theExpression, PlanNode theArg, IntObjectMap<Expression> theAuxVarBindings, Variable theLastFreshVar) {
				// maybe this order expression has been bound by some BindPlanNode, then we can reuse the variable from the bind
				if (theArg instanceof BindPlanNode) {
					// Only a BIND that is the direct child is searched, using equals, and the
					// first matching entry wins. Bindings made earlier in this same loop are not
					// searched, so two equal expressions in one ORDER BY each get their own fresh
					// variable.
					for(Map.Entry<Integer, Expression> theEntry : ((BindPlanNode)theArg).getBindings().entrySet()) {
						if (theEntry.getValue().equals(theExpression)) {
							return Expressions.variable(theEntry.getKey());
						}
					}
				}

				Variable aFresh = PlanUtil.generateFreshVariable(theArg, theLastFreshVar);
				theAuxVarBindings.put(aFresh.getName(), theExpression);
				return aFresh;
			}
		};
	}

	@Override
	public boolean needsUpToDateCosts() {
		return false;
	}
}
