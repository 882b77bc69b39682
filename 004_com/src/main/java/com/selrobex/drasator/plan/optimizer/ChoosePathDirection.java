package com.selrobex.drasator.plan.optimizer;

import com.selrobex.drasator.plan.ConstantPathTerminal;
import com.selrobex.drasator.plan.EmptyNode;
import com.selrobex.drasator.plan.PathPlanNode;
import com.selrobex.drasator.plan.PathTerminal;
import com.selrobex.drasator.plan.PatternPathTerminal;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PropertyPathPlanNode;
import com.selrobex.drasator.plan.ScopeNode;

/**
 * <p>
 * Optimizes the evaluation direction of paths.
 * </p>
 * 
 */
public final class ChoosePathDirection extends VisitingPlanNodeOptimizer {
	/**
	 * A new visitor is made for each call. It keeps no state.
	 */
	@Override
	protected OptimizingVisitor createOptimizingVisitor(final OptimizationContext theContext) {
		return new Visitor();
	}

	@Override
	public String name() {
		return "path.direction";
	}

	private static final class Visitor extends OptimizingVisitor {
		@Override
		protected PlanNode transform(final PropertyPathPlanNode theNode) {
			// want to always evaluate property paths forward
			if (theNode.getPathStart().isVariable() && theNode.getPathEnd().isConstant()) {
				return reverse(theNode);
			}
			else {
				return theNode;
			}
		}

		@Override
		protected PlanNode transform(final PathPlanNode theNode) {
			PathPlanNode aNewNode = theNode;
			PathTerminal aStart = theNode.getPathStart();
			PathTerminal aEnd = theNode.getPathEnd();

			// The start being constant as well keeps the node as it is.
			if (!(aStart instanceof ConstantPathTerminal) && aEnd instanceof ConstantPathTerminal) {
				// if start is not constant and end is constant, choose direction from the constant
				aNewNode = reverse(theNode);
			}
			else if (aEnd instanceof PatternPathTerminal) {
				PlanNode aEndPattern = ((PatternPathTerminal) aEnd).getPattern();

				if (isEmpty(aEndPattern)) {
					// evaluate from empty scope so we can quickly abort
					aNewNode = reverse(theNode);
				}
				else if (aStart instanceof PatternPathTerminal) {
					PlanNode aStartPattern = ((PatternPathTerminal) aStart).getPattern();

					// choose direction from closed-path side with lower cardinality
					if (aEndPattern.getCardinality().value() < aStartPattern.getCardinality().value()) {
						aNewNode = reverse(theNode);
					}
				}
			}

			return aNewNode;
		}

		/**
		 * Determines if the given node represents an empty scope.
		 * 
		 */
		private boolean isEmpty(final PlanNode thePattern) {
			// True both for an empty node and for a scope node that reports itself empty.
			return thePattern instanceof EmptyNode || (thePattern instanceof ScopeNode && ((ScopeNode) thePattern).isEmpty());
		}

		/**
		 * Creates a reversed copy of the given plan node.
		 * 
		 */
		private PathPlanNode reverse(final PathPlanNode theNode) {
			// Path node reversal also sets the reversed flag. The property path version below only
			// swaps the ends.
			return theNode.toBuilder().pathStart(theNode.getPathEnd()).pathEnd(theNode.getPathStart()).reversed(true).build();
		}

		private PropertyPathPlanNode reverse(final PropertyPathPlanNode theNode) {
			return theNode.toBuilder().pathStart(theNode.getPathEnd()).pathEnd(theNode.getPathStart()).build();
		}
	}
}
