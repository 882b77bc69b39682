/*
 * Implements the inline-rows node and its builder. setBindings snapshots the variables and rows
 * into immutable collections. createNode then sets cardinality to the row count and marks as
 * assured only the variables bound in every row. Copying duplicates the rows through Copyables
 * while sharing the variable set.
 */
package com.selrobex.drasator.plan;

import com.selrobex.common.base.Copyables;
import com.selrobex.drasator.index.statistics.Cardinality;
import com.google.common.base.Objects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.util.Set;

final class ValuesPlanNodeImpl extends AbstractPlanNode implements ValuesPlanNode {

	private final ImmutableList<Bindings> mValues;

	private final ImmutableSet<Integer> mVars;

	private ValuesPlanNodeImpl(double theCost, Cardinality theCardinality, ImmutableList<Bindings> theValues, ImmutableSet<Integer> theAssuredVars, ImmutableSet<Integer> theVars) {
		// A rows node has no subject, predicate, object or context positions, so those four sets
		// are empty.
		super(theCost, theCardinality, ImmutableSet.of(), ImmutableSet.of(), ImmutableSet.of(), ImmutableSet.of(),
			theAssuredVars, theVars);
		mValues = theValues;
		mVars = theVars;
	}

	private ValuesPlanNodeImpl(ValuesPlanNodeImpl theNode) {
		super(theNode);
		mValues = (ImmutableList<Bindings>) Copyables.copy(theNode.mValues);
		mVars = theNode.mVars;
	}

	@Override
	public PlanNodeType getType() {
		return PlanNodeType.Values;
	}

	@Override
	public String toString() {
		return "VALUES";
	}

	@Override
	protected boolean canEquals(Object theObj) {
		return theObj instanceof ValuesPlanNodeImpl;
	}
	
	@Override
	public boolean equals(Object theObj) {
		if (theObj == null) {
			return false;
		}
		else if (theObj == this) {
			return true;
		}
		else if (theObj instanceof ValuesPlanNode) {
			ValuesPlanNode aNode = (ValuesPlanNode) theObj;
			// Matches any ValuesPlanNode having the same variables and the same rows in the same
			// order, plus equal inherited state.
			return mVars.equals(aNode.getVars()) &&
				mValues.equals(aNode.getBindings()) &&
				super.equals(theObj);
		}
		else  {
			return false;
		}
	}

	@Override
	public int hashCode() {
		// The hash uses type, variables and rows, which equal nodes share.
		return Objects.hashCode(getType(), mVars, mValues);
	}

	@Override
	public void accept(PlanNodeVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	public ImmutableList<Bindings> getBindings() {
		return mValues;
	}

	@Override
	public ImmutableSet<Integer> getVars() {
		return mVars;
	}

	@Override
	public ValuesPlanNodeBuilder toBuilder() {
		// This builder ignores the cardinality call, so the new node recomputes cardinality from
		// the rows.
		return new ValuesPlanNodeBuilderImpl()
			.cost(mCost)
			.cardinality(mCardinality)
			.setBindings(mVars, mValues);
	}

	@Override
	public ValuesPlanNode copy() {
		return new ValuesPlanNodeImpl(this);
	}

	static final class ValuesPlanNodeBuilderImpl extends AbstractPlanNodeBuilder<ValuesPlanNode> implements ValuesPlanNodeBuilder {

		private ImmutableList<Bindings> mValues = ImmutableList.of();

		private ImmutableSet<Integer> mVars = ImmutableSet.of();

		@Override
		public ValuesPlanNodeBuilder cardinality(Cardinality theCardinality) {
			// Do nothing. The cardinality of VALUES is always the number of bindings
			return this;
		}

		@Override
		public ValuesPlanNodeBuilder cost(double theCost) {
			return (ValuesPlanNodeBuilder) super.cost(theCost);
		}

		@Override
		protected ValuesPlanNode createNode() {
			// Collects every declared variable left unbound in at least one row.
			Set<Integer> aNonAssuredVars = Sets.newHashSet();
			Set<Bindings> aUniqueBindings = Sets.newHashSetWithExpectedSize(mValues.size());
			boolean aDuplicates = false;
			for (Bindings aMap : mValues) {
				mVars.stream()
					.filter(theVar -> !aMap.isBound(theVar))
					.forEach(aNonAssuredVars::add);
				if (!aDuplicates) {
					aDuplicates = aUniqueBindings.add(aMap);
				}
			}

			// Assured variables are the declared ones never missing from a row: with variables {1,
			// 2} and rows {1=a, 2=b} and {1=c}, variable 2 is non-assured and only {1} is assured.
			// With no rows, every declared variable counts as assured and cardinality is zero.
			return new ValuesPlanNodeImpl(mCost, Cardinality.of(mValues.size()), mValues, ImmutableSet.copyOf(Sets.difference(mVars, aNonAssuredVars)), mVars);
		}

		@Override
		public Iterable<Bindings> getBindings() {
			return mValues;
		}

		@Override
		public Iterable<Integer> getVars() {
			return mVars;
		}

		@Override
		public ValuesPlanNodeBuilder setBindings(Iterable<Integer> theVars, Iterable<Bindings> theBindings) {
			// Both inputs are copied into immutable collections, so later changes to the caller's
			// iterables do not reach the builder; rows keep their order, while duplicate variable
			// ids collapse.
			mValues = ImmutableList.copyOf(theBindings);
			mVars = ImmutableSet.copyOf(theVars);
			return this;
		}
	}
}
