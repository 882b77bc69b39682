package com.selrobex.drasator.plan;

import com.google.common.collect.ImmutableSet;

import java.util.AbstractList;
import java.util.Collections;
import java.util.List;

/**
 * Visitor that assigns to each visited {@link PlanNode} a Set containing {@link
 * PlanNode}s as members.
 */
public class AlgebraicVisitor extends AlgebraicBaseVisitor<CardinalityScope> {

	public AlgebraicVisitor() {
		this(DEFAULT_SCOPE_NUMBER_THRESHOLD);
	}

	public AlgebraicVisitor(int theMaxScopeSize) {
		super(theMaxScopeSize, CardinalityScope::new);
	}
	
	@Override
	protected CardinalityScope scopeOf(CardinalityScope theFirst, CardinalityScope theSecond) {
		// Coefficients multiply when scopes are combined, e.g. 0.5 * 0.2 = 0.1.
		return new CardinalityScope(new ImmutableSet.Builder<PlanNode>().addAll(theFirst).addAll(theSecond).build(),
		                            theFirst.getCardinalityCoefficient() * theSecond.getCardinalityCoefficient());
	}

	@Override
	public void visit(final PropertyPathPlanNode thePPN) {
		// Only a path with minimum length above 0 is broken into its path scopes, scaled by the
		// path's cardinality.
		if (thePPN.getMinLength() > 0) {
			visitArg(thePPN, thePPN.getPath());
		}
		else {
			//paths which may be empty are treated as a single node
			defaultVisit(thePPN);
		}
	}

	private void visitArg(PlanNode theNode, PlanNode theArgument) {
		//scale the coefficients of the argument's scopes by the ratio of node to argument cardinality
		theArgument.accept(this);
		// Scaling applies only when this node's and a non-zero argument cardinality are known. Example: argument 1000 and
		// node 100 multiply every coefficient by 0.1.
		if (theNode.getCardinality().isKnown() && theArgument.getCardinality().isKnown() && theArgument.getCardinality().value() > 0) {
			getScopes().forEach(theScope -> {
				double aCoeff = theScope.mCardinalityCoefficient;
				// The coefficients are changed in place on the scopes just produced by visiting
				// the argument.
				theScope.mCardinalityCoefficient = aCoeff * theNode.getCardinality().value() / theArgument.getCardinality().value();
			});
		}
	}

	@Override
	protected void unaryVisit(final UnaryPlanNode theNode) {
		visitArg(theNode, theNode.getArg());
	}

	@Override
	public void visit(ReasoningPlanNode theNode) {
		PlanNode aArg = theNode.getArg();
		// Reasoning over a bare singleton, or a scope holding only one, is kept as a single node.
		if (aArg instanceof SingletonNode || aArg.equals(PlanNodes.scopeOf(PlanNodes.singleton()))) {
			defaultVisit(theNode);
		}
		else {
			unaryVisit(theNode);
		}
	}

	@Override
	public void visit(PropertyFunctionPlanNode theNode) {
		//don't visit children at all
		defaultVisit(theNode);
	}

	@Override
	public void visit(final FilterPlanNode theFilter) {
		if (theFilter.getCardinality().isKnown()) {
			visitArg(theFilter, theFilter.getArg());
		}
		else {
			// With unknown filter cardinality the argument's scopes pass through unscaled.
			theFilter.getArg().accept(this);
		}
	}

	@Override
	public void visitJoin(JoinPlanNode theJoin) {
		// An outer join whose known cardinality exceeds its left side's is expanded like an inner
		// join. Otherwise only the left side is taken.
		if (theJoin.isOuter() && theJoin.getCardinality().isKnown()) {
			if (theJoin.getCardinality().value() > theJoin.getLeft().getCardinality().value()) {
				visitInnerJoin(theJoin);
			}
			else {
				theJoin.getLeft().accept(this);
			}
		}
		else {
			visitInnerJoin(theJoin);
		}
	}

	@Override
	protected List<CardinalityScope> getSample(List<CardinalityScope> theScopes, int theThreshold) {
		if (theScopes.size() <= theThreshold) {
			return theScopes;
		}
		else {
			// Sampling shuffles the caller's list in place.
			return new RandomSublist<>(theScopes, theThreshold);
		}
	}

	@Override
	public void visit(EmptyNode theNode) {
		//members of the empty node are not visited
		defaultVisit(theNode);
	}

	@Override
	public void visit(final ScopeNode theNode) {
		visitNaryScope(theNode.getAllNodes());
	}

	@Override
	public void visit(ServicePlanNode theNode) {
		defaultVisit(theNode);
	}

	@Override
	public void visit(ServiceJoinPlanNode theNode) {
		unaryVisit(theNode);
	}

	/*
	View of the first elements of the shuffled base list, i.e. a random sample of it.
	Note that the base list itself is shuffled.
	 */
	private static class RandomSublist<T> extends AbstractList<T> {
		private final List<T> mBaseList;
		private final int mSize;

		RandomSublist(List<T> theBaseList, int theSize) {
			mBaseList = theBaseList;
			// The shuffle mutates the base list, so it must be modifiable, and the caller's order
			// is lost.
			Collections.shuffle(mBaseList);
			mSize = theSize < theBaseList.size() ? theSize : theBaseList.size();
		}

		@Override
		public T get(int index) {
			// Only the upper bound is checked here. A negative index is left to the base list.
			if (index >= mSize)
				throw new IndexOutOfBoundsException(
					"index: " + index +
						", size: " + this.size());
			return mBaseList.get(index);
		}

		public int size() {
			return mSize;
		}
	}

}
