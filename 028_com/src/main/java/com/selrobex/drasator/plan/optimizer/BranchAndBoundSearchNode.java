/*
 * Represents one state in a branch-and-bound search over join orders: a set of plan operators that
 * still have to be joined, together with its total cost and a lower bound on cost. The root state
 * is built from a list of operators. Each child state records its parent, the two parent indices
 * it joined and the resulting join, and builds its own operator array lazily from the parent's.
 * States hash and compare as unordered multisets of operators, so two join orders that reach the
 * same set of operators count as equal.
 */
package com.selrobex.drasator.plan.optimizer;

import com.selrobex.drasator.plan.Costs;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanRenderer;
import com.selrobex.drasator.plan.PlanUtil;

import java.util.List;

final class BranchAndBoundSearchNode {
	private final int mLeftIndex, mRightIndex; // indices of the operators to be joined
	private final BranchAndBoundSearchNode mParent;
	/**
	 * Stays null for a child state until computeOperators derives it from the parent; always read
	 * it through getOperators.
	 */
	private PlanNode[] mOperators; // the new array of operators
	private double mCost;
	/**
	 * Sum of Costs.getIrreducibleCost over the operators, used as the lower bound returned by
	 * getCostLowerBound.
	 */
	private double mIrreducibleCost;
	/**
	 * Sum of the operators' hash codes, so it does not depend on their order; int overflow simply
	 * wraps, and the incremental update in the child constructor wraps the same way.
	 */
	private int mHash = 0;
	private final PlanNode mJoin; // the new join operator

	BranchAndBoundSearchNode(final List<PlanNode> theOperators) {
		mParent = null;
		mLeftIndex = mRightIndex = -1;
		mHash = 0;
		mOperators = new PlanNode[theOperators.size()];
		mJoin = null;
		mIrreducibleCost = 0;
		mCost = 0;
		for (int i = 0; i < theOperators.size(); i++) {
			final PlanNode aNode = theOperators.get(i);
			mOperators[i] = aNode;
			mCost += aNode.getCost();
			mIrreducibleCost += Costs.getIrreducibleCost(aNode);
			mHash += aNode.hashCode();
		}
	}

	/**
	 * Costs stay at zero until updateCosts is called, so callers must call it before reading
	 * getCost or getCostLowerBound.
	 */
	BranchAndBoundSearchNode(final BranchAndBoundSearchNode theParent,
	                         final int theLeftIndex, int theRightIndex,
	                         final PlanNode theJoin) {
		mParent = theParent;
		mLeftIndex = theLeftIndex;
		mRightIndex = theRightIndex;
		mJoin = theJoin;
		// Swaps the two joined operators for the join without rehashing everything; for example, a
		// parent over A, B, C joining A and B gets h(A)+h(B)+h(C)-h(A)-h(B)+h(J) = h(C)+h(J).
		mHash = theParent.mHash - theParent.getOperators()[theLeftIndex].hashCode() - theParent.getOperators()[theRightIndex].hashCode() + theJoin.hashCode();
	}

	BranchAndBoundSearchNode(final BranchAndBoundSearchNode theNode) {
		mParent = theNode.mParent;
		mLeftIndex = theNode.mLeftIndex;
		mRightIndex = theNode.mRightIndex;
		mOperators = new PlanNode[theNode.getOperators().length];
		System.arraycopy(theNode.getOperators(), 0, mOperators, 0, mOperators.length);
		mJoin = theNode.mJoin;
		mCost = theNode.getCost();
		mIrreducibleCost = theNode.getCostLowerBound();
		mHash = theNode.mHash;
	}

	protected PlanNode[] getOperators() {
		computeOperators();
		return mOperators;
	}

	double getCostLowerBound() {
		return mIrreducibleCost;
	}

	protected double getCost() {
		return mCost;
	}

	protected PlanNode getJoin() {
		return mJoin;
	}

	/**
	 * Reads the parent's mOperators field directly, so the parent's array must already be filled;
	 * the new cost is the parent's total with the two inputs replaced by the join, and the bound
	 * is adjusted the same way.
	 */
	void updateCosts() {
		final PlanNode aLeft = mParent.mOperators[mLeftIndex];
		final PlanNode aRight = mParent.mOperators[mRightIndex];
		mCost = mParent.getCost() + mJoin.getCost() - aLeft.getCost() - aRight.getCost();
		final double aJoinIrreducibleCost = Costs.getIrreducibleCost(mJoin);
		mIrreducibleCost = mParent.getCostLowerBound() + aJoinIrreducibleCost - Costs.getIrreducibleCost(aLeft) - Costs.getIrreducibleCost(aRight);
	}


	/**
	 * Copies the parent's operators except the two joined ones and puts the join last; a parent
	 * [A, B, C, D] with indices 0 and 2 gives [B, D, J].
	 */
	private void computeOperators() {
		if (mOperators == null) {
			mOperators = new PlanNode[mParent.mOperators.length - 1];
			int aIndex = 0;
			for (int i = 0; i < mParent.mOperators.length; i++) {
				final PlanNode aOp = mParent.mOperators[i];
				if (i != mLeftIndex && i != mRightIndex) {
					mOperators[aIndex++] = aOp;
				}
			}
			mOperators[aIndex] = mJoin;
		}
	}

	@Override
	public boolean equals(final Object obj) {
		if (obj == null) {
			return false;
		} else if (obj == this) {
			return true;
		} else if (obj instanceof BranchAndBoundSearchNode) {
			final BranchAndBoundSearchNode node = (BranchAndBoundSearchNode) obj;
			// The hash is checked first, then the operators are compared regardless of order
			return mHash == node.hashCode() && sameOperators(getOperators(), node.getOperators());
		} else {
			return false;
		}
	}

	/**
	 * Multiset comparison that ignores order: each operator in the first array takes the first
	 * unused equal entry in the second, so duplicates must occur equally often; [A, A, B] matches
	 * [B, A, A] but not [A, B, B].
	 */
	private static boolean sameOperators(final PlanNode[] theFirst, final PlanNode[] theSecond) {
		if (theFirst.length != theSecond.length) {
			return false;
		}
		final boolean[] aUsed = new boolean[theSecond.length];
		outer:
		for (final PlanNode aOp : theFirst) {
			for (int i = 0; i < theSecond.length; i++) {
				if (!aUsed[i] && (aOp == null ? theSecond[i] == null : aOp.equals(theSecond[i]))) {
					aUsed[i] = true;
					continue outer;
				}
			}
			return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		return mHash;
	}

	@Override
	public String toString() {
		final StringBuilder aBuf = new StringBuilder()
				.append("Operators (").append(mLeftIndex).append(", ").append(mRightIndex).append("):\n");
		if (mParent != null) {
			// Lists the parent's operators, which are the inputs this state's join was chosen
			// from, not this state's own operators.
			for (final PlanNode aOp : mParent.getOperators()) {
				aBuf.append(PlanUtil.toString(aOp)).append("\n");
			}
		}
		if (mJoin != null) {
			aBuf.append("Join:\n").append(new PlanRenderer().render(mJoin)).append(mJoin.hashCode()).append("\n");
		}
		return aBuf.append("Hash: ").append(mHash).append('\n')
				.append("Cost: ").append(mCost).append('\n')
				.append("Irreducible cost: ").append(mIrreducibleCost)
				.toString();
	}
}
