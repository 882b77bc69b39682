/*
 * Collects subject and object terms, an optional context term, a scope and one argument node, then
 * builds a property function node. createNode derives the node's variable sets from the argument
 * plus every variable term and gives them to the concrete subclass. build can skip validation, and
 * the setters return this builder typed for chaining.
 */
package com.selrobex.drasator.plan;

import com.selrobex.drasator.index.statistics.Cardinality;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;

import java.util.List;

public abstract class AbstractPropertyFunctionNodeBuilder<T extends PropertyFunctionPlanNode> extends AbstractUnaryPlanNodeBuilder<T> implements PropertyFunctionNodeBuilder<T> {

	/**
	 * The subject terms for the property function
	 */
	protected List<QueryTerm> mSubjects = Lists.newArrayList();

	/**
	 * The object terms for the property function
	 */
	protected List<QueryTerm> mObjects = Lists.newArrayList();

	/**
	 * The context being searched
	 */
	protected QueryTerm mContext = null;

	/**
	 * The scope of the function
	 */
	protected QueryDataset.Scope mScope = QueryDataset.Scope.Default;

	/**
	 * When false, build skips validate and goes straight to createNode.
	 */
	protected boolean mValidation = true;

	public AbstractPropertyFunctionNodeBuilder() {
		super();

		// Starts from PlanNodes.singleton() as the argument, so a builder whose arg is never
		// called still has one.
		arg(PlanNodes.singleton());
	}

	public AbstractPropertyFunctionNodeBuilder(T theNode) {
		// Only the argument is taken from the node; terms, context, scope, cost and cardinality
		// stay at their defaults.
		super(theNode);
	}

	@Override
	public PropertyFunctionNodeBuilder<T> scope(QueryDataset.Scope theScope) {
		mScope = theScope;
		return this;
	}

	@Override
	public PropertyFunctionNodeBuilder<T> context(QueryTerm theContext) {
		mContext = theContext;
		return this;
	}

	@Override
	public PropertyFunctionNodeBuilder<T> subjects(List<QueryTerm> theSubjects) {
		// The list is kept as given, not copied, so later changes to it show up in the next build.
		mSubjects = theSubjects;
		return this;
	}

	@Override
	public PropertyFunctionNodeBuilder<T> objects(List<QueryTerm> theObjects) {
		mObjects = theObjects;
		return this;
	}

	@Override
	public PropertyFunctionNodeBuilder<T> arg(PlanNode theNode) {
		super.arg(theNode);
		return this;
	}

	@Override
	public PropertyFunctionNodeBuilder<T> cardinality(Cardinality theCardinality) {
		super.cardinality(theCardinality);

		return this;
	}

	@Override
	public PropertyFunctionNodeBuilder<T> cost(double theCost) {
		super.cost(theCost);
		return this;
	}

	@Override
	public PropertyFunctionNodeBuilder<T> validation(boolean theValidation) {
		mValidation = theValidation;
		return this;
	}

	@Override
	public boolean getValidation() {
		return mValidation;
	}

	@Override
	public List<QueryTerm> getSubjects() {
		return mSubjects;
	}

	@Override
	public List<QueryTerm> getObjects() {
		return mObjects;
	}

	@Override
	protected final T createNode() {
		// A null argument only gets here when validation is off, since the unary check in validate
		// would have thrown first; PlanNodes.empty() takes its place.
		if (mArg == null) {
			mArg = PlanNodes.empty();
		}

		ImmutableSet.Builder<Integer> aAllVars = ImmutableSet.builder();
		ImmutableSet.Builder<Integer> aSubjVars = ImmutableSet.builder();
		ImmutableSet.Builder<Integer> aObjVars = ImmutableSet.builder();

		// The new sets start from the argument's variables, so the node covers everything its
		// child produces.
		aAllVars.addAll(mArg.getAllVars());
		aSubjVars.addAll(mArg.getSubjectVars());
		aObjVars.addAll(mArg.getObjectVars());

		// Only variable terms add their id; constant terms add nothing. An id already present is
		// not added twice, because the result is a set.
		for (QueryTerm aVar: mObjects) {
			if (aVar.isVariable()) {
				aAllVars.add(aVar.getName());
				aObjVars.add(aVar.getName());
			}
		}

		for (QueryTerm aVar: mSubjects) {
			if (aVar.isVariable()) {
				aAllVars.add(aVar.getName());
				aSubjVars.add(aVar.getName());
			}
		}

		// The context id is added only for a non-null, non-constant context: with argument context
		// vars {3} and a variable context named 7 the result is {3, 7}, while a constant or null
		// context passes on {3}. Predicate and assured vars are not handed to the subclass.
		return createNode(aSubjVars.build(), aObjVars.build(), mContext != null && !mContext.isConstant() ? ImmutableSet.<Integer>builder().addAll(mArg.getContextVars()).add(mContext.getName()).build() : mArg.getContextVars(), aAllVars.build());
	}

	@Override
	public T build() {
		// Same order as the parent build, but validate runs only when validation is on.
		if (getValidation()) {
			validate();
		}

		return createNode();
	}

	protected abstract T createNode(ImmutableSet<Integer> theSubjVars,
	                                ImmutableSet<Integer> theObjVar,
	                                ImmutableSet<Integer> theContextVar,
	                                ImmutableSet<Integer> theAllVars);
}
