/*
 * Collects the inputs for a property function node: argument node, subject and object terms, an
 * optional context term, dataset scope and a validation flag. Setters store values and return the
 * builder for chaining. build runs validate when the flag is on, then createNode merges the
 * argument's variable sets with the variable terms and hands the results to the subclass hook that
 * makes the node.
 */
package com.selrobex.drasator.plan;

import com.selrobex.drasator.index.statistics.Cardinality;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;

import java.util.List;

public abstract class AbstractPropertyFunctionNodeBuilder<T extends PropertyFunctionPlanNode>
    extends AbstractUnaryPlanNodeBuilder<T>
    implements PropertyFunctionNodeBuilder<T> {

    protected List<QueryTerm> mSubjects = Lists.newArrayList();

    protected List<QueryTerm> mObjects = Lists.newArrayList();

    protected QueryTerm mContext = null;

    protected QueryDataset.Scope mScope = QueryDataset.Scope.Default;

    protected boolean mValidation = true;

    /**
     * A new builder starts with PlanNodes.singleton() as its argument, so a node built without
     * calling arg still has an input.
     */
    public AbstractPropertyFunctionNodeBuilder() {
        arg(PlanNodes.singleton());
    }

    public AbstractPropertyFunctionNodeBuilder(T theNode) {
        super(theNode);
    }

    @Override
    public PropertyFunctionNodeBuilder<T> scope(QueryDataset.Scope theScope) {
        this.mScope = theScope;
        return this;
    }

    @Override
    public PropertyFunctionNodeBuilder<T> context(QueryTerm theContext) {
        this.mContext = theContext;
        return this;
    }

    @Override
    public PropertyFunctionNodeBuilder<T> subjects(List<QueryTerm> theSubjects) {
        // Stores the caller's list reference, so changes made to that list before build are seen.
        this.mSubjects = theSubjects;
        return this;
    }

    @Override
    public PropertyFunctionNodeBuilder<T> objects(List<QueryTerm> theObjects) {
        this.mObjects = theObjects;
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
    final protected T createNode() {
        // Falls back to PlanNodes.empty() when the argument was set to null.
        if (mArg == null) {
            mArg = PlanNodes.empty();
        }

        ImmutableSet.Builder<Integer> aAllVars = ImmutableSet.builder();
        ImmutableSet.Builder<Integer> aSubjVars = ImmutableSet.builder();
        ImmutableSet.Builder<Integer> aObjVars = ImmutableSet.builder();

        aAllVars.addAll(mArg.getAllVars());
        aSubjVars.addAll(mArg.getSubjectVars());
        aObjVars.addAll(mArg.getObjectVars());

        // Only variable terms add their names to the sets; other terms contribute nothing. Example:
        // argument vars {1,2} with objects ?5 and a constant give all vars {1,2,5}. Repeated names
        // collapse in the set.
        for (QueryTerm aVar : mObjects) {
            if (aVar.isVariable()) {
                aAllVars.add(aVar.getName());
                aObjVars.add(aVar.getName());
            }
        }
        for (QueryTerm aVar : mSubjects) {
            if (aVar.isVariable()) {
                aAllVars.add(aVar.getName());
                aSubjVars.add(aVar.getName());
            }
        }

        // A context term that is present and not constant adds its name to the argument's context
        // variables; otherwise the argument's context set is passed unchanged. Only these four
        // sets reach the hook; the terms, context and scope stay in the protected fields.
        return createNode(aSubjVars.build(),
                aObjVars.build(),
                ((mContext != null && !mContext.isConstant())
                        ? ImmutableSet.<Integer>builder().addAll(mArg.getContextVars()).add(mContext.getName()).build()
                        : mArg.getContextVars()),
                aAllVars.build()
        );
    }

    /**
     * Validation runs before createNode, so validation(false) skips validate entirely.
     */
    public T build() {
        if (getValidation()) {
            validate();
        }

        return createNode();
    }

    /**
     * Subclass hook that builds the concrete node from the computed subject, object, context and
     * all-variable sets.
     */
    protected abstract T createNode(ImmutableSet<Integer> theSubjVars, ImmutableSet<Integer> theObjVars, ImmutableSet<Integer> theContextVars, ImmutableSet<Integer> theAllVars);
}
