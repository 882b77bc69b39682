/*
 * Base for plan nodes that apply a named property function to one argument node, holding immutable
 * subject and object term lists, an optional context term and a dataset scope. Variables it has
 * beyond the argument's are reported as bound vars, and toBuilder turns a node back into a builder
 * filled from its fields so it can be changed and rebuilt. Equality needs the same concrete class
 * and compares URI, terms, context and scope on top of the unary base check.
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

/**
 * Property function implementation
 *
 */
public abstract class AbstractPropertyFunctionPlanNode extends AbstractUnaryPlanNode implements PropertyFunctionPlanNode {

    private final ImmutableList<QueryTerm> mSubjects;

    private final ImmutableList<QueryTerm> mObjects;

    private final QueryTerm mContext;

    private final QueryDataset.Scope mScope;
    /**
     * The public entry always marks the node as possibly producing duplicates by passing true to
     * the private constructor.
     */
    protected AbstractPropertyFunctionPlanNode(final PlanNode theArg,
                                               List<QueryTerm> theSubjects,
                                               List<QueryTerm> theObjects,
                                               QueryTerm theContext,
                                               QueryDataset.Scope theScope,
                                               double theCost,
                                               Cardinality theCardinality,
                                               ImmutableSet<Integer> theSubjVars,
                                               ImmutableSet<Integer> thePredVars,
                                               ImmutableSet<Integer> theObjVars,
                                               ImmutableSet<Integer> theContextVars,
                                               ImmutableSet<Integer> theAssuredVars,
                                               ImmutableSet<Integer> theAllVars) {
        this(theArg, theSubjects, theObjects, theContext, theScope, true, theCost, theCardinality, theSubjVars, thePredVars, theObjVars, theContextVars, theAssuredVars, theAllVars);
    }

    private AbstractPropertyFunctionPlanNode(final PlanNode theArg, List<QueryTerm> theSubjects, List<QueryTerm> theObjects, QueryTerm theContext, QueryDataset.Scope theScope,
                              boolean theDuplicates,
                              double theCost,
                              Cardinality theCardinality,
                              ImmutableSet<Integer> theSubjVars,
                              ImmutableSet<Integer> thePredVars,
                              ImmutableSet<Integer> theObjVars,
                              ImmutableSet<Integer> theContextVars,
                              ImmutableSet<Integer> theAssuredVars,
                              ImmutableSet<Integer> theAllVars) {
        super(theArg, theDuplicates, theCost, theCardinality, theSubjVars, thePredVars, theObjVars, theContextVars, theAssuredVars, theAllVars);
        // Copies both term lists into immutable lists, so later changes to the caller's lists do
        // not reach the node.
        mObjects = ImmutableList.copyOf(theObjects);
        mSubjects = ImmutableList.copyOf(theSubjects);
        mContext = theContext;
        mScope = theScope;
    }

    public Set<Integer> getBoundVars() {
        // A view of the variables this node adds over its argument; for example all vars {1,2,5}
        // over argument vars {1,2} gives {5}.
        return Sets.difference(getAllVars(), getArg().getAllVars());
    }

    @Override
    public ImmutableList<QueryTerm> getInputs() {
        return ImmutableList.of();
    }

    public final PlanNodeType getType() {
        return PlanNodeType.PropertyFunction;
    }

    public abstract IRI getURI();

    public final ImmutableList<QueryTerm> getObjects() {
        return mObjects;
    }

    public final ImmutableList<QueryTerm> getSubjects() {
        return mSubjects;
    }

    public final QueryTerm getContext() {
        return mContext;
    }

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
        // Carries argument, terms, context, scope, cost and cardinality into a fresh builder from
        // createBuilder; the validation flag is left at whatever that builder holds.
        return createBuilder()
                .arg(getArg())
                .subjects(mSubjects)
                .objects(mObjects)
                .context(mContext)
                .scope(mScope)
                .cost(mCost)
                .cardinality(mCardinality);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Requires the exact same runtime class, stricter than the canEquals check in the base
        // classes.
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        AbstractPropertyFunctionPlanNode that = (AbstractPropertyFunctionPlanNode) o;
        return Objects.equal(getURI(), that.getURI()) &&
                Objects.equal(mSubjects, that.mSubjects) &&
                Objects.equal(mObjects, that.mObjects) &&
                Objects.equal(mContext, that.mContext) &&
                mScope == that.mScope;
    }

    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares beyond the base check, leaving out the
        // argument, so nodes equal by equals get equal hashes.
        return Objects.hashCode(getURI(), mSubjects, mObjects, mContext, mScope);
    }

    @Override
    public String toString() {
        // Shows only the property function URI, for example PropertyFunction(x) when getURI()
        // prints as x.
        return String.format("PropertyFunction(%s)", getURI());
    }
}
