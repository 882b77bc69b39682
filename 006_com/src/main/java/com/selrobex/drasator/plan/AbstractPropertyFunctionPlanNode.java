/*
 * Base for plan nodes that evaluate a property function, whose URI the subclass supplies, over
 * lists of subject and object variables, an optional context variable and an array of named graph
 * ids. The node fixes its type as PropertyFunction and passes itself to visitors. toBuilder copies
 * its fields into a builder from createBuilder so that a changed copy can be built. Equality and
 * hashing combine the subclass's URI with these fields, so a subclass only has to supply the URI
 * and the builder.
 */
package com.selrobex.drasator.plan;

import com.selrobex.drasator.index.Variable;
import com.google.common.base.Objects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.Arrays;
import java.util.List;

import org.openrdf.model.URI;

/**
 * Base implementation of {@link PropertyFunctionPlanNode}.
 */
public abstract class AbstractPropertyFunctionPlanNode extends AbstractPlanNode implements PropertyFunctionPlanNode {

    private final ImmutableList<Variable> mSubjects;
    private final ImmutableList<Variable> mObjects;
    private final Variable mContext;
    /**
     * The array is kept as passed in, and getNamedGraphs returns that same array; equals and
     * hashCode compare its contents, not its identity.
     */
    private final long[] mNamedGraphs;

    /**
     * Convenience constructor that marks the node as possibly having duplicates by passing true
     * for that flag.
     */
    protected AbstractPropertyFunctionPlanNode(final List<Variable> theSubjects,
                                               final List<Variable> theObjects,
                                               final Variable theContext,
                                               final long[] theNamedGraphs,
                                               final double theCost,
                                               final double theCardinality,
                                               final ImmutableSet<Integer> theSubjVars,
                                               final ImmutableSet<Integer> thePredVars,
                                               final ImmutableSet<Integer> theObjVars,
                                               final ImmutableSet<Integer> theContextVars,
                                               final ImmutableSet<Integer> theAssuredVars,
                                               final ImmutableSet<Integer> theAllVars) {
        this(theSubjects, theObjects, theContext, theNamedGraphs, true, theCost, theCardinality, theSubjVars, thePredVars, theObjVars, theContextVars, theAssuredVars,
             theAllVars);
    }

    protected AbstractPropertyFunctionPlanNode(final List<Variable> theSubjects,
                                               final List<Variable> theObjects,
                                               final Variable theContext,
                                               final long[] theNamedGraphs,
                                               final boolean theDuplicates,
                                               final double theCost,
                                               final double theCardinality,
                                               final ImmutableSet<Integer> theSubjVars,
                                               final ImmutableSet<Integer> thePredVars,
                                               final ImmutableSet<Integer> theObjVars,
                                               final ImmutableSet<Integer> theContextVars,
                                               final ImmutableSet<Integer> theAssuredVars,
                                               final ImmutableSet<Integer> theAllVars) {
        super(theDuplicates, theCost, theCardinality, theSubjVars, thePredVars, theObjVars, theContextVars, theAssuredVars, theAllVars);
        // ImmutableList.copyOf copies the lists, so later changes to the caller's lists do not
        // reach the node; it throws NullPointerException for a null list or a null element.
        mObjects = ImmutableList.copyOf(theObjects);
        mSubjects = ImmutableList.copyOf(theSubjects);
        // May be null; equals and hashCode compare it with the null-tolerant Objects helpers.
        mContext = theContext;
        mNamedGraphs = theNamedGraphs;
    }

    /**
     * {@inheritDoc}
     * @see com.selrobex.drasator.plan.PlanNode#getType()
     */
    @Override
    public final PlanNodeType getType() {
        return PlanNodeType.PropertyFunction;
    }

    /**
     * {@inheritDoc}
     * @see com.selrobex.drasator.plan.PropertyFunctionPlanNode#getURI()
     */
    @Override
    public abstract URI getURI();

	/**
	 * {@inheritDoc}
	 * 
	 * @see com.selrobex.drasator.plan.PropertyFunctionPlanNode#getObjects()
	 */
    @Override
    public final ImmutableList<Variable> getObjects() {
        return mObjects;
    }

	/**
	 * {@inheritDoc}
	 * 
	 * @see com.selrobex.drasator.plan.PropertyFunctionPlanNode#getSubjects()
	 */
    @Override
    public final ImmutableList<Variable> getSubjects() {
        return mSubjects;
    }

	/**
	 * {@inheritDoc}
	 * 
	 * @see com.selrobex.drasator.plan.PropertyFunctionPlanNode#getContext()
	 */
    @Override
    public final Variable getContext() {
        return mContext;
    }

	/**
	 * {@inheritDoc}
	 * 
	 * @see com.selrobex.drasator.plan.PropertyFunctionPlanNode#getNamedGraphs ()
	 */
    @Override
    public final long[] getNamedGraphs () {
        return mNamedGraphs;
    }

    /**
     * {@inheritDoc}
     * @see com.selrobex.drasator.plan.PlanNode#accept(com.selrobex.drasator.plan.PlanNodeVisitor)
     */
    @Override
    public void accept(final PlanNodeVisitor theVisitor) {
        // Calls the visitor's visit overload that is chosen at compile time for this class's
        // static type.
        theVisitor.visit(this);
    }

    /**
     * Create a {@link PropertyFunctionNodeBuilder} for this node.
     *
     * @return a builder
     */
    protected abstract PropertyFunctionNodeBuilder createBuilder();

    /**
     * {@inheritDoc}
     * @see com.selrobex.drasator.plan.PlanNode#toBuilder()
     */
    @Override
    public final PropertyFunctionNodeBuilder toBuilder() {
        // Seeds a fresh subclass builder with the subjects, objects, context, graphs, cost and
        // cardinality, so a caller can change one property and build a new node whose other
        // properties match this one.
        return (PropertyFunctionNodeBuilder) createBuilder()
                .subjects(mSubjects)
                .objects(mObjects)
                .context(mContext)
                .activeGraph(mNamedGraphs)
                .cost(mCost)
                .cardinality(mCardinality);
    }

    /**
     * {@inheritDoc}
     * @see com.selrobex.drasator.plan.PlanNode#equals(Object)
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Because of the getClass test, two different subclasses never compare equal, even with
        // the same URI and arguments.
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) {
            return false;
        }
        final AbstractPropertyFunctionPlanNode that = (AbstractPropertyFunctionPlanNode) o;
        // Named graphs are compared with Arrays.equals, so two separate arrays holding the same
        // ids in the same order count as equal.
        return Objects.equal(getURI(), that.getURI())
                && Objects.equal(mSubjects, that.mSubjects)
                && Objects.equal(mObjects, that.mObjects)
                && Objects.equal(mContext, that.mContext)
                && Arrays.equals(mNamedGraphs, that.mNamedGraphs);
    }

    /**
     * {@inheritDoc}
     * @see com.selrobex.drasator.plan.PlanNode#hashCode()
     */
    @Override
    public int hashCode() {
        // Uses the same fields as equals apart from the parent's, so equal nodes always hash
        // alike; the array enters as its content hash.
        return Objects.hashCode(getURI(), mSubjects, mObjects, mContext, Arrays.hashCode(mNamedGraphs));
    }

    /**
     * {@inheritDoc}
     * @see com.selrobex.drasator.plan.PlanNode#toString()
     */
    @Override
    public String toString() {
        // Shows only the URI, so nodes that differ only in their arguments print the same.
        return String.format("PropertyFunction(%s)", getURI());
    }
}
