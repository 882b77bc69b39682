/*
 * Walks a plan tree and replaces a list of scopes, each a set of plan nodes, after every subtree
 * it visits. Leaves and opaque nodes yield one singleton scope. Pass-through unary nodes keep
 * their argument's scopes. Inner and n-ary joins combine the scopes of their children in every
 * pairing, and unions concatenate the two lists. Subclasses choose the set type through a supplier
 * function and decide in getSample how to trim a list that exceeds the threshold, which keeps
 * products from growing without bound.
 */
package com.selrobex.drasator.plan;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;

import java.util.AbstractSet;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

/**
 * Visitor which collects the scopes of a plan, i.e. {@link Set sets} of {@link PlanNode}s.
 * Inner joins combine the scopes of their arguments pairwise, unions concatenate them.
 * 
 * @param <T> type of {@link Set} implementation used to represent the scope.
 */
public abstract class AlgebraicBaseVisitor<T extends Set<PlanNode>> extends CancellablePlanNodeVisitor {
	/**
	 * Default limit on how many scopes are kept from each child before scopes are combined.
	 */
	final static int DEFAULT_SCOPE_NUMBER_THRESHOLD = 32;

	private final Function<Set<PlanNode>, T> mScopeSupplier;
	/**
	 * Result of the most recently visited subtree; every visit method overwrites it, so callers
	 * must copy what they need before visiting another child.
	 */
	private List<T> mScopes = Lists.newArrayList();
	private final int mMaxScopeNumber;

	protected AlgebraicBaseVisitor(final int theMaxScopeSize, final Function<Set<PlanNode>, T> theSupplier) {
		mMaxScopeNumber = theMaxScopeSize;
		mScopeSupplier = theSupplier;
	}

	public List<T> getScopes() {
		return mScopes;
	}

	protected T scopeOf(PlanNode theNode) {
		return mScopeSupplier.apply(Collections.singleton(theNode));
	}

	protected T scopeOf(Set<PlanNode> theNodes) {
		return mScopeSupplier.apply(theNodes);
	}

	protected T scopeOf(T theFirst, T theSecond) {
		// Duplicate nodes in the two scopes appear once in the merged set.
		return scopeOf(new ImmutableSet.Builder<PlanNode>().addAll(theFirst).addAll(theSecond).build());
	}

	@Override
	protected void defaultVisit(PlanNode theNode) {
		// Leaf or opaque node: the result becomes exactly one scope holding the node.
		mScopes = Lists.newArrayListWithExpectedSize(1);
		mScopes.add(scopeOf(theNode));
	}

	@Override
	public void visit(ProjectionPlanNode theNode) {
		// Projection, order, bind and sort do not change which nodes contribute, so the argument's
		// scopes pass through unchanged.
		theNode.getArg().accept(this);
	}

	@Override
	public void visit(final OrderPlanNode theNode) {
		theNode.getArg().accept(this);
	}

	@Override
	public void visit(final BindPlanNode theNode) {
		theNode.getArg().accept(this);
	}

	@Override
	public void visit(final SortPlanNode theNode) {
		theNode.getArg().accept(this);
	}

	@Override
	public void visitJoin(JoinPlanNode theJoin) {
		// An outer join is kept as one opaque node, so only inner-join scopes are combined.
		if (!theJoin.isOuter()) {
			visitInnerJoin(theJoin);
		}
		else {
			//only accumulate inner scopes
			defaultVisit(theJoin);
		}
	}

	void visitInnerJoin(JoinPlanNode theJoin) {
		theJoin.getLeft().accept(this);
		// Must be captured before visiting the right side, which overwrites mScopes.
		final List<T> aLeftScopes = getSample(mScopes, mMaxScopeNumber);
		theJoin.getRight().accept(this);
		final List<T> aRightScopes = getSample(mScopes, mMaxScopeNumber);
		// Every left scope pairs with every right scope, e.g. 2 × 3 scopes give 6.
		mScopes = getCartesianProduct(aLeftScopes, aRightScopes);
	}

	@Override
	public void visit(NaryJoinPlanNode theJoin) {
		visitNaryScope(theJoin.getChildNodes());
	}

	void visitNaryScope(Iterable<? extends PlanNode> theNodes) {
		// Null marks that no child has been seen yet, as distinct from a child that produced an
		// empty list.
		List<T> aScopeAcc = null;
		for (final PlanNode aChild : theNodes) {
			aChild.accept(this);
			final List<T> aChildScopes = getSample(mScopes, mMaxScopeNumber);
			if (aScopeAcc == null) {
				aScopeAcc = aChildScopes;
			}
			else {
				aScopeAcc = getCartesianProduct(aScopeAcc, aChildScopes);
				// Sampling after each product keeps the accumulator near the threshold, e.g. 32 ×
				// 32 = 1024 is cut back to 32.
				aScopeAcc = getSample(aScopeAcc, mMaxScopeNumber);
			}
		}
		// With no children the result is a single scope holding the singleton plan node.
		mScopes = aScopeAcc == null ? Collections.singletonList(scopeOf(PlanNodes.singleton())) : aScopeAcc;
	}

	private List<T> getCartesianProduct(List<T> theLeftScopes, List<T> theRightScopes) {
		final List<T> aScopes = Lists.newArrayListWithExpectedSize(theLeftScopes.size() * theRightScopes.size());
		for (final T aLeftScope : theLeftScopes) {
			for (final T aRightScope : theRightScopes) {
				aScopes.add(scopeOf(aLeftScope, aRightScope));
			}
		}
		return aScopes;
	}

	protected abstract List<T> getSample(List<T> theScopes, int theThreshold);

	@Override
	public void visit(final UnionPlanNode theNode) {
		theNode.getLeft().accept(this);
		final List<T> aLeftScope = mScopes;
		theNode.getRight().accept(this);
		final List<T> aRightScope = mScopes;
		// A union is not sampled, so its list can exceed the threshold.
		mScopes = Lists.newArrayListWithExpectedSize(aLeftScope.size() + aRightScope.size());
		mScopes.addAll(aLeftScope);
		mScopes.addAll(aRightScope);
	}

	@Override
	public void visit(final EmptyNode theNode) {
		defaultVisit(theNode);
	}

	public void visit(final ScopeNode theNode) {
		visitNaryScope(theNode.getAllNodes());
	}

	public static class Scope extends AbstractSet<PlanNode> {
		/**
		 * Wraps the given set without copying it, so later changes to that set show through.
		 */
		Set<PlanNode> mNodes;

		public Scope(Set<PlanNode> theNodes) {
			mNodes = theNodes;
		}

		public int size() {
			return mNodes.size();
		}

		public boolean contains(Object theObj) {
			return mNodes.contains(theObj);
		}

		static Scope of(PlanNode theSingleton) {
			return new Scope(Collections.singleton(theSingleton));
		}

		public Iterator<PlanNode> iterator() {
			return mNodes.iterator();
		}

		public boolean isEmpty() {
			return mNodes.isEmpty();
		}

		public boolean equals(Object theObj) {
			if (theObj == null) return false;
			if (this == theObj) return true;
			// Besides other Scopes, any Collection equal to the wrapped set counts as equal.
			if (theObj instanceof Scope) return mNodes.equals(((Scope) theObj).mNodes);
			if (theObj instanceof Collection) return mNodes.equals(theObj);
			return false;
		}

		public int hashCode() {
			return mNodes.hashCode();
		}
	}
}
