/*
 * Base property function node: one argument plus immutable subject and object term lists, a
 * context term and a dataset scope, with a URI from the subclass naming the function. The
 * variables it binds are the ones it has beyond its argument. toBuilder passes its state back into
 * a fresh subclass builder. Equality needs the same concrete class, with equal URI, terms, context
 * and scope on top of the unary checks.
 */
package com.selrobex.drasator.plan;

import com.selrobex.drasator.index.statistics.Cardinality;
import com.google.common.base.Objects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.drasator.stark.IRI;

import java.util.List;
import java.util.Set;

public abstract class AbstractPropertyFunctionPlanNode extends AbstractUnaryPlanNode implements PropertyFunctionPlanNode {
	private final ImmutableList<QueryTerm> mSubjects;
	private final ImmutableList<QueryTerm> mObjects;
	private final QueryTerm mContext;
	private final QueryDataset.Scope mScope;

	protected AbstractPropertyFunctionPlanNode(PlanNode theArg, List<QueryTerm> theSubjects, List<QueryTerm> theObjects, QueryTerm theContext, QueryDataset.Scope theScope, double theCost, Cardinality theCardinality, ImmutableSet<Integer> theSubjVars, ImmutableSet<Integer> thePredVars, ImmutableSet<Integer> theObjVars, ImmutableSet<Integer> theContextVars, ImmutableSet<Integer> theAssuredVars, ImmutableSet<Integer> theAllVars) {
		super(theArg, theCost, theCardinality, theSubjVars, thePredVars, theObjVars, theContextVars, theAssuredVars, theAllVars);
		// Copied into immutable lists, so changes to the builder's lists after construction don't
		// reach the node.
		mObjects = ImmutableList.copyOf(theObjects);
		mSubjects = ImmutableList.copyOf(theSubjects);
		mContext = theContext;
		mScope = theScope;
	}

	@Override
	public Set<Integer> getBoundVars() {
		// A live view of the set difference: all vars {1, 2, 3} with argument vars {1} gives {2,
		// 3}.
		return Sets.difference(getAllVars(), getArg().getAllVars());
	}

	@Override
	public ImmutableList<QueryTerm> getInputs() {
		// Always empty at this level.
		return ImmutableList.of();
	}

	@Override
	public final PlanNodeType getType() {
		return PlanNodeType.PropertyFunction;
	}

	@Override
	public abstract IRI getURI();

	@Override
	public final ImmutableList<QueryTerm> getObjects() {
		return mObjects;
	}

	@Override
	public final ImmutableList<QueryTerm> getSubjects() {
		return mSubjects;
	}

	@Override
	public final QueryTerm getContext() {
		return mContext;
	}

	@Override
	public final QueryDataset.Scope getScope() {
		return mScope;
	}

	@Override
	public void accept(PlanNodeVisitor theVisitor) {
		theVisitor.visit(this);
	}

	protected abstract PropertyFunctionNodeBuilder createBuilder();

	@Override
	public PropertyFunctionNodeBuilder<? extends PropertyFunctionPlanNode> toBuilder() {
		// Carries over argument, terms, context, scope, cost and cardinality; the validation flag
		// starts at its default.
		return createBuilder().arg(getArg()).subjects(mSubjects).objects(mObjects).context(mContext).scope(mScope).cost(mCost).cardinality(mCardinality);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		// The exact class must match, so two different property function subclasses are never
		// equal.
		if (o == null || getClass() != o.getClass()) return false;
		if (!super.equals(o)) return false;
		AbstractPropertyFunctionPlanNode that = (AbstractPropertyFunctionPlanNode) o;
		// Only reached after super.equals has matched type and argument.
		return Objects.equal(getURI(), that.getURI()) &&
		       Objects.equal(mSubjects, that.mSubjects) &&
		       Objects.equal(mObjects, that.mObjects) &&
		       Objects.equal(mContext, that.mContext) &&
		       mScope == that.mScope;
	}

	@Override
	public int hashCode() {
		// Built from fields that equals also compares, so equal nodes hash alike; argument and
		// cost are left out.
		return Objects.hashCode(getURI(), mSubjects, mObjects, mContext, mScope);
	}

	@Override
	public String toString() {
		return String.format("PropertyFunction(%s)", getURI());
	}
}
