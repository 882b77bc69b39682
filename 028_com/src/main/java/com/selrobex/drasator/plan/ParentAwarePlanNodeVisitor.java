/*
 * Gives visitors a stack of ancestor nodes that the query helpers search; each currentParent push
 * must be paired with a resetParent pop once that node's children are visited, or later lookups
 * see stale parents.
 */
package com.selrobex.drasator.plan;

import java.util.ArrayDeque;
import java.util.Optional;
import java.util.function.Predicate;

/**
 * Variation of the {@link PlanNodeVisitor} interface that can keep track of its parents.
 */
public abstract class ParentAwarePlanNodeVisitor implements PlanNodeVisitor {

	/**
	 * Used as a stack: push and pop act on the head, so streams start from the nearest parent.
	 */
	protected ArrayDeque<PlanNode> mParentNodes = new ArrayDeque<>();

	protected final boolean anyParent(Predicate<PlanNode> thePredicate) {
		return mParentNodes.stream().anyMatch(thePredicate);
	}

	protected final boolean allParents(Predicate<PlanNode> thePredicate) {
		return mParentNodes.stream().allMatch(thePredicate);
	}

	protected final Optional<PlanNode> findParent(Predicate<PlanNode> thePredicate) {
		// Returns the closest matching ancestor, because the stream runs from the most recently
		// pushed node outward.
		return mParentNodes.stream().filter(thePredicate).findFirst();
	}

	protected final PlanNode getParent() {
		return mParentNodes.isEmpty() ? null : mParentNodes.peek();
	}

	protected final PlanNode currentParent(PlanNode theNode) {
		// ArrayDeque rejects null, so passing a null node throws NullPointerException.
		mParentNodes.push(theNode);

		return theNode;
	}

	protected final PlanNode resetParent() {
		if (mParentNodes.isEmpty()) {
			return null;
		}
		return mParentNodes.pop();
	}
}
