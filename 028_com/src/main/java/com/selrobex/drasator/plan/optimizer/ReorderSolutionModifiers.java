/*
 * Rewrites a DISTINCT or REDUCED node whose child is a projection over an ORDER BY so that the
 * order becomes the outermost of the three: Pruner(Projection(Order(x))) becomes
 * Order(Pruner(Projection(x))). The move happens only when every variable in every order
 * expression is among the projection's assured variables. The subtree under each pruner is
 * transformed first, so nested pruners are handled bottom-up. A pruner whose subtree matches no
 * rewrite keeps its original instance unless its child changed.
 */
package com.selrobex.drasator.plan.optimizer;

import com.selrobex.drasator.plan.DistinctPlanNode;
import com.selrobex.drasator.plan.OrderBy;
import com.selrobex.drasator.plan.OrderPlanNode;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodeType;
import com.selrobex.drasator.plan.ProjectionPlanNode;
import com.selrobex.drasator.plan.ReducedPlanNode;
import com.selrobex.drasator.plan.TransformingPlanNodeVisitor;
import com.selrobex.drasator.plan.UnaryPlanNode;
import com.selrobex.drasator.plan.UnaryPlanNodeBuilder;
import com.selrobex.drasator.plan.filter.BaseExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.Variable;

import org.apache.commons.lang3.mutable.MutableBoolean;

/**
 * A rewriter that moves duplicate (and reduced) pruners (distinct, reduced) before order by,
 * if this is possible with respect to projection (which might suppress variables that are used in the order).
 */
@OptionalOptimizer
final class ReorderSolutionModifiers extends VisitingPlanNodeOptimizer {

	@Override
	protected OptimizingVisitor createOptimizingVisitor(final OptimizationContext theContext) {
		return new OptimizingVisitor() {
			@Override
			protected PlanNode transform(DistinctPlanNode theNode) {
				return pushPruner(theNode);
			}

			@Override
			protected PlanNode transform(ReducedPlanNode theNode) {
				return pushPruner(theNode);
			}

			/**
			 * Reorders pruner and projection/order by nodes, if possible.
			 * @param theDuplicatePruner	A reduced or distinct node
			 * @return	An optimized plan node
			 */
			private PlanNode pushPruner(UnaryPlanNode theDuplicatePruner) {
				// Recursing first lets inner pruners be reordered before this one inspects its
				// child's shape.
				PlanNode aChild = TransformingPlanNodeVisitor.transform(theDuplicatePruner.getArg(), this);

				if (aChild.getType() == PlanNodeType.Projection) {
					ProjectionPlanNode aProjectionNode = (ProjectionPlanNode)aChild;

					if (aProjectionNode.getArg().getType() == PlanNodeType.Order) {
						// The builder already holds the transformed projection as its argument, so
						// building it unchanged on failure still keeps any rewrites made below.
						return reorderIfPossible(theDuplicatePruner.toBuilder().arg(aChild), aProjectionNode, (OrderPlanNode)aProjectionNode.getArg());
					}
				}

				// A new pruner is built only when the recursive transform returned a different
				// child instance.
				return (aChild != theDuplicatePruner.getArg())
						? theDuplicatePruner.toBuilder().arg(aChild).build()
						: theDuplicatePruner;
			}

			private PlanNode reorderIfPossible(UnaryPlanNodeBuilder theDuplicatePruner, ProjectionPlanNode theProjectionNode, OrderPlanNode theOrderNode) {
				// Example: ORDER BY (?x + ?y) under a projection that assures only ?x fails,
				// because ?y is missing, and the pruner stays on top. An empty order list passes
				// allMatch.
				if (theOrderNode.getOrder().stream().allMatch(theOrder -> allVariablesProjected(theOrder, theProjectionNode))) {
					ProjectionPlanNode aPushedProjection = theProjectionNode.toBuilder().arg(theOrderNode.getArg()).build();
					// The order node keeps its own clauses and takes the rebuilt pruner over the
					// projection, which now reads the order node's former argument directly.
					return theOrderNode.toBuilder().arg(theDuplicatePruner.arg(aPushedProjection).build()).build();
				}

				return theDuplicatePruner.build();
			}

			private boolean allVariablesProjected(OrderBy theOrder, ProjectionPlanNode theProjectionNode) {
				// A mutable holder is needed because the anonymous visitor cannot assign a local
				// variable. An order expression with no variables leaves it true.
				final MutableBoolean aResult = new MutableBoolean(true);

				theOrder.getExpression().accept(new BaseExpressionVisitor() {
					@Override
					public void visit(Variable theVar) {
						// Once false, the flag stays false for the rest of the expression's
						// variables.
						aResult.setValue(aResult.isTrue() && theProjectionNode.getAssuredVars().contains(theVar.getName()));
					}
				});

				return aResult.getValue();
			}
		};
	}

	@Override
	public String name() {
		return "reorder.solution.modifiers";
	}
}
