/*
 * Base visitor for plan optimizers that transforms plan trees as TransformingPlanNodeVisitor does.
 * A flag mask chooses whether children are wrapped in scopes while they are transformed, and
 * whether EXISTS expressions are transformed. The WHERE part of modify nodes is always returned
 * untouched, and path nodes are replaced by their inner path. Subclasses report through
 * updatedVars whether they changed variables.
 */
package com.selrobex.drasator.plan.optimizer;

import com.selrobex.drasator.plan.PathPlanNode;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.TransformingPlanNodeVisitor;
import com.selrobex.drasator.plan.cache.ReuseDecisionFunction;
import com.selrobex.drasator.plan.cache.ReuseDecisionFunctions;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.update.ModifyPlanNode;

import java.util.EnumSet;

public abstract class OptimizingVisitor extends TransformingPlanNodeVisitor {
	/**
	 * Bit values must stay distinct powers of two so they can be OR-combined and tested with &.
	 */
	protected static final int SINGLETON_SCOPES = 1;
	protected static final int OPTIMIZE_EXISTS = 2;
	protected static final int DEFAULT = 0;

	/**
	 * Defaults to always reusing; subclasses may assign another function, which
	 * getReuseDecisionFunction returns.
	 */
	protected ReuseDecisionFunction mReuseFunction = ReuseDecisionFunctions.ALWAYS_REUSE;

	private final int mFlags;

	protected OptimizingVisitor() {
		this(DEFAULT);
	}

	protected OptimizingVisitor(int theFlags) {
		mFlags = theFlags;
	}

	protected OptimizingVisitor(Flag theFlag) {
		this(EnumSet.of(theFlag));
	}

	protected OptimizingVisitor(EnumSet<Flag> theFlags) {
		// Flags are OR-ed starting from DEFAULT: {SINGLETON_SCOPES, OPTIMIZE_EXISTS} gives 1 | 2 =
		// 3, and an empty set gives 0.
		this(theFlags.stream().mapToInt(theFlag -> theFlag.mBit).reduce(DEFAULT, (a, b) -> a | b));
	}

	/**
	 * The options of the visitor, as an alternative to the bit mask.
	 */
	public enum Flag {
		SINGLETON_SCOPES(OptimizingVisitor.SINGLETON_SCOPES),
		OPTIMIZE_EXISTS(OptimizingVisitor.OPTIMIZE_EXISTS);

		private final int mBit;

		Flag(int theBit) {
			mBit = theBit;
		}
	}

	protected ReuseDecisionFunction getReuseDecisionFunction() {
		return mReuseFunction;
	}

	/**
	 * Defaults to false; subclasses override it to report changes, as the aggregate optimizer
	 * does.
	 */
	protected boolean updatedVars() {
		return false;
	}

	@Override
	protected PlanNode transformChild(PlanNode theNode) {
		if ((mFlags & SINGLETON_SCOPES) != 0) {
			// The child is wrapped before the base transformation and unwrapped after it, so the
			// transformation sees it inside a scope.
			return PlanNodes.nodeOrScopeUnwrapped(super.transformChild(PlanNodes.scopeOrNodeWrapped(theNode)));
		}
		else {
			return super.transformChild(theNode);
		}
	}

	/**
	 * The WHERE part of a modify node is left untransformed.
	 */
	@Override
	protected final PlanNode transformWhere(final ModifyPlanNode theNode) {
		return theNode.getWhere();
	}

	@Override
	protected Expression transformExists(Expression theExpression) {
		// Without the OPTIMIZE_EXISTS bit, EXISTS expressions pass through unchanged.
		return (mFlags & OPTIMIZE_EXISTS) != 0 ? super.transformExists(theExpression) : theExpression;
	}

	@Override
	protected PlanNode pathVisit(PathPlanNode theOldNode, PathPlanNode.PathPlanNodeBuilder theBuilder) {
		// paths are left as they are
		return theOldNode.getPath();
	}
}
