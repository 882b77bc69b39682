/*
 * Decides the direction in which each path traversal in a plan is evaluated, flipping start and
 * end when starting from the other end looks cheaper. The visitor handles two kinds of path node.
 * Property paths whose evaluation info is already fixed are left as they are, and a reversed
 * property path is itself marked fixed. Plain paths are compared by the kind of terminal at each
 * end and, when both ends are patterns, by pattern cardinality.
 */
package com.selrobex.drasator.plan.optimizer;

import com.selrobex.drasator.plan.ConstantPathTerminal;
import com.selrobex.drasator.plan.EmptyNode;
import com.selrobex.drasator.plan.PathPlanNode;
import com.selrobex.drasator.plan.PathTerminal;
import com.selrobex.drasator.plan.PatternPathTerminal;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.PropertyPathEvaluationInfo;
import com.selrobex.drasator.plan.PropertyPathPlanNode;

/**
 * Figure out the direction in which we evaluate a path traversal.
 */
public final class ChoosePathDirection extends VisitingPlanNodeOptimizer {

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
			if (theNode.getEvaluationInfo().isFixed()) {
				// don't mess with it - some other optimizer has set it
				return theNode;
			}
			// A variable start with a constant end is flipped so that evaluation begins from the
			// single known value.
			if (PlanNodes.getPathStart(theNode).isVariable()
			    &&
			    PlanNodes.getPathEnd(theNode).isConstant()) {
				return reverse(theNode);
			}
			else {
				return theNode;
			}
		}

		@Override
		protected PlanNode transform(final PathPlanNode theNode) {
			final PathTerminal aStart = theNode.getPathStart();
			final PathTerminal aEnd = theNode.getPathEnd();

			// Checked in order: a constant start keeps the direction even if the end is constant
			// too, and a constant end wins over any pattern.
			if (aStart instanceof ConstantPathTerminal) {
				return theNode;
			}
			if (aEnd instanceof ConstantPathTerminal) {
				return reverse(theNode);
			}

			if (aEnd instanceof PatternPathTerminal) {
				final PlanNode aEndPattern = ((PatternPathTerminal)aEnd).getPattern();
				// An empty end pattern leads to reversal even when the start is a pattern.
				if (isEmpty(aEndPattern)) {
					return reverse(theNode);
				}

				if (!(aStart instanceof PatternPathTerminal)) {
					return reverse(theNode);
				}

				// Both ends are patterns here: an end estimate of 10 against a start of 1000
				// reverses, and equal estimates keep the current direction.
				final PlanNode aStartPattern = ((PatternPathTerminal)aStart).getPattern();
				// start from the end pattern if it gives us fewer results
				if (aEndPattern.getCardinality().value() < aStartPattern.getCardinality().value()) {
					return reverse(theNode);
				}
			}

			return theNode;
		}

		private boolean isEmpty(final PlanNode thePattern) {
			return thePattern instanceof EmptyNode;
		}

		/**
		 * Swaps the terminals and toggles the reversed flag, so reversing twice brings back the
		 * original orientation.
		 */
		private PathPlanNode reverse(final PathPlanNode theNode) {
			return theNode.toBuilder()
			              .pathStart(theNode.getPathEnd())
			              .pathEnd(theNode.getPathStart())
			              .reversed(!theNode.isReversed())
			              .build();
		}

		/**
		 * The new info drops the start pattern, because it was built for the old start end, and is
		 * marked fixed so that later runs of this visitor return it unchanged.
		 */
		private PropertyPathPlanNode reverse(final PropertyPathPlanNode theNode) {
			final PropertyPathEvaluationInfo aEvalInfo = theNode.getEvaluationInfo();
			assert aEvalInfo.getPathStartNodes() == null : "when we reverse a property path, we no longer " +
			                                               "can use the same pattern for iterating over " +
			                                               "start nodes.\n" +
			                                               "it should be set after this optimizer";
			return theNode.toBuilder()
			              .evaluationInfo(aEvalInfo.toBuilder()
			                                       .startPattern(null)
			                                       .reversed(!aEvalInfo.isReversed()).fixed(true).build())
			              .build();
		}
	}
}
