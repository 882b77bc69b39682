/*
 * Pushes a filter's constraint down the plan under that filter as far as variable coverage allows,
 * with no cost comparison. Starting at the filter's argument, each transform either descends into
 * a child for which mPushCondition holds and rebuilds the current node around the transformed
 * child, or wraps the current node in a new filter via placeFilterOn. Inner joins, scopes and
 * n-ary joins can receive the filter in more than one child, and union branches each get their own
 * copy. The result of push is the rebuilt argument with the constraint at its deepest reachable
 * positions.
 */
package com.selrobex.drasator.plan.optimizer;

import com.selrobex.drasator.plan.BinaryPlanNode;
import com.selrobex.drasator.plan.BindPlanNode;
import com.selrobex.drasator.plan.FilterPlanNode;
import com.selrobex.drasator.plan.GroupPlanNode;
import com.selrobex.drasator.plan.JoinPlanNode;
import com.selrobex.drasator.plan.MinusPlanNode;
import com.selrobex.drasator.plan.NaryJoinPlanNode;
import com.selrobex.drasator.plan.NaryPlanNode;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.PropertyPathPlanNode;
import com.selrobex.drasator.plan.ReasoningOperatorType;
import com.selrobex.drasator.plan.ReasoningPlanNode;
import com.selrobex.drasator.plan.ScopeNode;
import com.selrobex.drasator.plan.ServicePlanNode;
import com.selrobex.drasator.plan.TransformingPlanNodeVisitor;
import com.selrobex.drasator.plan.UnaryPlanNode;
import com.selrobex.drasator.plan.UnionPlanNode;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.FindResult;
import com.selrobex.drasator.plan.filter.expr.Exists;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.function.Predicate;

/**
 * Aggressively pushes a single filter to the base of the plan node tree.
 *
 */
final class PushSingleFilterAggressively extends TransformingPlanNodeVisitor {

	// The filter which we're optimizing
	private final FilterPlanNode mFilter;

	private final OptimizationContext mOptimizationContext;

	/**
	 * Holds for nodes whose assured variables cover the filter, or, for an exists filter, only the
	 * variables shared with its argument.
	 */
	private final Predicate<PlanNode> mPushCondition;

	private PushSingleFilterAggressively(final FilterPlanNode theFilter, final OptimizationContext theCxt) {
		mFilter = theFilter;
		mOptimizationContext = theCxt;
		mPushCondition = PushFilters.getPushCondition(theFilter);
	}

	static PlanNode push(final FilterPlanNode theFilter, final OptimizationContext theCxt) {

		PushSingleFilterAggressively aOptimizer = new PushSingleFilterAggressively(theFilter,
		                                                                           theCxt);

		theFilter.getArg()
		         .accept(aOptimizer);

		// The original filter node is not part of the result; its constraint appears only where
		// placeFilterOn or the union branches put it.
		return aOptimizer.getNode();
	}

	@Override
	protected PlanNode defaultTransform(final PlanNode theNode) {
		// Nodes with no more specific handling, including binary nodes, property paths, groups and
		// services, get the filter directly on top and are not descended into.
		return placeFilterOn(theNode);
	}

	@Override
	protected PlanNode binaryTransform(final BinaryPlanNode theNode) {
		return placeFilterOn(theNode);
	}

	@Override
	protected PlanNode transform(final PropertyPathPlanNode theNode) {
		return placeFilterOn(theNode);
	}

	@Override
	protected PlanNode transform(final GroupPlanNode theNode) {
		return placeFilterOn(theNode);
	}

	@Override
	protected PlanNode transform(final ReasoningPlanNode theNode) {
		// filters are not pushed below canonicalize nodes
		return theNode.getReasoningOpType() == ReasoningOperatorType.Canonicalize
			? placeFilterOn(theNode)
			: unaryTransform(theNode);
	}

	@Override
	protected PlanNode transform(final MinusPlanNode theNode) {
		// Only the left side of a minus can receive the filter; otherwise it stays above the whole
		// minus.
		PlanNode aLeft = pushIfPossible(theNode.getLeft());

		return aLeft != null
		       ? theNode.toBuilder()
		                .left(aLeft)
		                .build()
		       : placeFilterOn(theNode);
	}

	@Override
	protected PlanNode unaryTransform(final UnaryPlanNode theNode) {
		// pushIfPossible returns null when the arg does not cover the filter's variables, and the
		// filter is then placed on this node instead.
		final PlanNode aArg = pushIfPossible(theNode.getArg());

		return aArg != null
		       ? theNode.toBuilder()
		                .arg(aArg)
		                .build()
		       : placeFilterOn(theNode);
	}

	@Override
	protected PlanNode transform(final JoinPlanNode theNode) {
		PlanNode aLeft = pushIfPossible(theNode.getLeft());
		// An outer join only takes the filter on its left side. An inner join tries both sides, so
		// the constraint may be copied into both: a filter on ?x over A(?x) and B(?x, ?y) ends up
		// on A and on B. When no side qualifies, the filter goes above the join.
		if (theNode.isOuter()) {
			if (aLeft != null) {
				return theNode.toBuilder()
				              .left(aLeft)
				              .build();
			}
		}
		else {
			PlanNode aRight = pushIfPossible(theNode.getRight());

			if (aLeft != null || aRight != null) {
				return theNode.toBuilder()
				              .left(aLeft == null ? theNode.getLeft() : aLeft)
				              .right(aRight == null ? theNode.getRight() : aRight)
				              .build();
			}
		}

		return placeFilterOn(theNode);
	}

	@Override
	protected PlanNode naryTransform(final NaryPlanNode theNode) {
		// Each child whose variables cover the filter gets its own transformed copy of the filter;
		// other children are kept as they are, and if none qualifies the filter is placed on the
		// node itself.
		if (theNode instanceof NaryJoinPlanNode || theNode instanceof ScopeNode) {
			// filters are only pushed into the children of scopes and n-ary joins
			List<PlanNode> aChildren = Lists.newArrayListWithExpectedSize(theNode.getChildNodes()
			                                                                     .size());

			boolean aPushed = false;
			for (PlanNode aChild : theNode.getChildNodes()) {
				if (mPushCondition.test(aChild)) {
					aChildren.add(TransformingPlanNodeVisitor.transform(aChild,
					                                                    this));
					aPushed = true;
				}
				else {
					aChildren.add(aChild);
				}
			}

			return aPushed
			       ? theNode.toBuilder()
			                .children(aChildren)
			                .build()
			       : placeFilterOn(theNode);
		}
		else {
			// Other n-ary node types fall back to the base visitor's handling.
			return super.naryTransform(theNode);
		}
	}

	@Override
	protected PlanNode transform(final ScopeNode theNode) {
		// Routing scopes here gives them the same per-child pushing as n-ary joins.
		return naryTransform(theNode);
	}

	@Override
	protected PlanNode transform(final UnionPlanNode theNode) {
		// Each branch gets its own copy of the filter, simplified by ConstantOptimize and, if
		// still a filter, pushed again by a new aggressive pusher.
		ConstantOptimize aFilterOptimizer = new ConstantOptimize();
		PlanNode aLeft = aFilterOptimizer.optimize(mFilter.toBuilder()
		                                                  .arg(theNode.getLeft())
		                                                  .build(),
		                                           mOptimizationContext)
		                                 .getPlanNode();
		PlanNode aRight = aFilterOptimizer.optimize(mFilter.toBuilder()
		                                                   .arg(theNode.getRight())
		                                                   .build(),
		                                            mOptimizationContext)
		                                  .getPlanNode();

		if (aLeft instanceof FilterPlanNode) {
			aLeft = push((FilterPlanNode) aLeft,
			             mOptimizationContext);
		}
		if (aRight instanceof FilterPlanNode) {
			aRight = push((FilterPlanNode) aRight,
			              mOptimizationContext);
		}

		return theNode.toBuilder()
		              .left(aLeft)
		              .right(aRight)
		              .build();
	}

	@Override
	protected PlanNode transform(final ServicePlanNode theNode) {
		return placeFilterOn(theNode);
	}

	@Override
	protected PlanNode transform(final BindPlanNode theNode) {
		// The bind's arg is tested, not the bind itself, so a filter needing a variable introduced
		// by the bind stays above it.
		return unaryTransform(theNode);
	}


	@Override
	protected PlanNode transform(final FilterPlanNode theNode) {
		// Works on a copy because the Exists may be replaced in place through replaceArg. If the
		// subplan of the first Exists found covers the filter, the filter is also pushed into that
		// subplan and a new Exists is built around the result. The filter node is then handled
		// like any unary node.
		Expression aConstraint = (Expression) theNode.getConstraint().copy();
		final FindResult<Exists> aFindExists = Expressions.find(aConstraint, e -> e instanceof Exists);

		if (aFindExists.isFound() && mPushCondition.test(aFindExists.get().getNode())) {
			final PlanNode aOptimized = TransformingPlanNodeVisitor.transform(aFindExists.get().getNode(),
			                                                                  this);

			final Exists aNewExists = Expressions.exists(aOptimized);

			// A null parent means the whole constraint is the Exists, so it is replaced outright.
			if (aFindExists.getParent() == null) {
				aConstraint = aNewExists;
			}
			else {
				aFindExists.getParent()
				           .replaceArg(aFindExists.get(), aNewExists);
			}

			return unaryTransform(theNode.toBuilder()
			                             .constraint(aConstraint)
			                             .build());
		}

		return unaryTransform(theNode);
	}

	/**
	 * Uses only the constraint; the new filter node is built fresh around the given node.
	 */
	private PlanNode placeFilterOn(final PlanNode theNode) {
		return PlanNodes.filter(mFilter.getConstraint(), theNode);
	}

	/**
	 * Returns null, not the node, when pushing is not possible, so callers can tell the two cases
	 * apart.
	 */
	private PlanNode pushIfPossible(final PlanNode theNode) {
		if (mPushCondition.test(theNode)) {
			return TransformingPlanNodeVisitor.transform(theNode,
			                                             this);
		}
		return null;
	}
}
