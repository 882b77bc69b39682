/*
 * Computes the set of variable ids that every solution of a query plan subtree is assured to bind,
 * by walking the tree as a visitor. One mutable set, mVars, carries the result: each visit method
 * leaves the answer for its own subtree there. Leaf-like nodes (scan, reasoning, values,
 * singleton, empty) replace it, and wrapper nodes visit their argument and pass the set through.
 * Combining nodes visit their children in turn and merge the results: inner joins take the union,
 * while unions and scopes take the intersection.
 */
package com.selrobex.drasator.plan.util;

import com.selrobex.drasator.plan.BasePlanNodeVisitor;
import com.selrobex.drasator.plan.BindPlanNode;
import com.selrobex.drasator.plan.DistinctPlanNode;
import com.selrobex.drasator.plan.EmptyNode;
import com.selrobex.drasator.plan.FilterPlanNode;
import com.selrobex.drasator.plan.GroupPlanNode;
import com.selrobex.drasator.plan.JoinPlanNode;
import com.selrobex.drasator.plan.MinusPlanNode;
import com.selrobex.drasator.plan.OrderPlanNode;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.ProjectionPlanNode;
import com.selrobex.drasator.plan.PropertyFunctionPlanNode;
import com.selrobex.drasator.plan.ReasoningPlanNode;
import com.selrobex.drasator.plan.ReducedPlanNode;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.ScopeNode;
import com.selrobex.drasator.plan.SingletonNode;
import com.selrobex.drasator.plan.SlicePlanNode;
import com.selrobex.drasator.plan.SortPlanNode;
import com.selrobex.drasator.plan.UnionPlanNode;
import com.selrobex.drasator.plan.ValuesPlanNode;
import com.google.common.collect.Sets;

import java.util.Set;

public final class GetAssuredVariables extends BasePlanNodeVisitor {

	/**
	 * A fresh visitor is made per call, so no state carries over between calls; the returned set
	 * is the visitor's own working set.
	 */
	public static Set<Integer> getVars(PlanNode theNode) {
		GetAssuredVariables aGetAssuredVariables = new GetAssuredVariables();
		theNode.accept(aGetAssuredVariables);
		return aGetAssuredVariables.mVars;
	}

	/**
	 * Holds the result of the subtree visited last. A parent must copy it before visiting its next
	 * child, because that child's visit may replace or mutate it.
	 */
	private Set<Integer> mVars = Sets.newHashSet();

	@Override
	public void visit(final MinusPlanNode theNode) {
		// Only the left operand's variables count; the right operand adds no bindings to the
		// result.
		theNode.getLeft().accept(this);
	}

	@Override
	public void visit(final ScanNode theNode) {
		// Every variable of the scan is assured; the copy keeps later retainAll/addAll calls from
		// touching the node's own collection.
		mVars = Sets.newHashSet(theNode.getAllVars());
	}

	@Override
	public void visitJoin(final JoinPlanNode theNode) {
		// With an outer join the right side may be unmatched, so only the left side's variables
		// are assured.
		if (theNode.isOuter()) {
			theNode.getLeft().accept(this);
		}
		else {
			Set<Integer> aVars = Sets.newHashSet();
			theNode.getLeft().accept(this);
			aVars.addAll(mVars);
			// Clearing makes the right side start from empty, so a right subtree that never sets
			// mVars (for example a scope with no nodes) does not inherit the left's variables.
			// Left {1,2} and right {2,3} give {1,2,3}.
			mVars.clear();
			theNode.getRight().accept(this);
			aVars.addAll(mVars);
			mVars = aVars;
		}
	}

	@Override
	public void visit(final UnionPlanNode theNode) {
		Set<Integer> aVars = Sets.newHashSet();
		theNode.getLeft().accept(this);
		aVars.addAll(mVars);
		mVars.clear();
		theNode.getRight().accept(this);
		// mVars now holds the right branch; intersecting keeps only variables bound on both sides,
		// so left {1,2} and right {2,3} give {2}.
		mVars.retainAll(aVars);
	}

	@Override
	public void visit(final FilterPlanNode theNode) {
		theNode.getArg().accept(this);
	}

	@Override
	public void visit(final SingletonNode theNode) {
		mVars = Sets.newHashSet();
	}

	@Override
	public void visit(final EmptyNode theNode) {
		// Nothing is assured; in a union with this branch the intersection becomes empty.
		mVars = Sets.newHashSet();
	}

	@Override
	public void visit(final OrderPlanNode theNode) {
		theNode.getArg().accept(this);
	}

	@Override
	public void visit(final SortPlanNode theNode) {
		theNode.getArg().accept(this);
	}

	@Override
	public void visit(final ScopeNode theNode) {
		// A null marks that no node has been seen yet, so the first result is copied rather than
		// intersected. Nodes {1,2}, {2,3}, {2} give {2}; with no nodes mVars is left as it was.
		Set<Integer> aVars = null;
		for (PlanNode aNode : theNode.getAllNodes()) {
			aNode.accept(this);
			if (aVars == null) {
				aVars = Sets.newHashSet(mVars);
			}
			else {
				aVars.retainAll(mVars);
			}
		}
		if (aVars != null) {
			mVars = aVars;
		}
	}

	@Override
	public void visit(final PropertyFunctionPlanNode theNode) {
		theNode.getArg().accept(this);
	}

	@Override
	public void visit(final ReasoningPlanNode theNode) {
		mVars = Sets.newHashSet(theNode.getAllVars());
	}

	@Override
	public void visit(final DistinctPlanNode theNode) {
		theNode.getArg().accept(this);
	}

	@Override
	public void visit(final ReducedPlanNode theNode) {
		theNode.getArg().accept(this);
	}

	@Override
	public void visit(final SlicePlanNode theNode) {
		theNode.getArg().accept(this);
	}

	@Override
	public void visit(final ProjectionPlanNode theNode) {
		// Only the projected variables that the argument assures remain assured above a
		// projection.
		theNode.getArg().accept(this);
		mVars.retainAll(Sets.newHashSet(theNode.getProjection().getProjectedVariables()));
	}

	@Override
	public void visit(final BindPlanNode theNode) {
		theNode.getArg().accept(this);
		// Bound keys are added to what the argument assures, so argument {1} with a binding for 4
		// gives {1,4}.
		mVars.addAll(theNode.getBindings().keySet());
	}

	@Override
	public void visit(final GroupPlanNode theNode) {
		theNode.getArg().accept(this);
		// Only grouping variables the argument already assures survive; nothing else is added.
		mVars.retainAll(theNode.getGroupVars());
	}

	@Override
	public void visit(final ValuesPlanNode theNode) {
		// Every variable listed by the values node is treated as assured.
		mVars = Sets.newHashSet(theNode.getVars());
	}
}
