/*
 * Immutable plan node for a VALUES table: a set of variable ids plus a set of Bindings rows, with
 * no child nodes. The nested builder copies the variables and rows it is given, and refuses to
 * build with no rows. It marks as assured only the variables bound in every row, and passes those
 * to AbstractPlanNode together with the full variable set. toBuilder carries cost, cardinality,
 * variables and rows, so the assured set is recomputed whenever the node is rebuilt. copy and the
 * copy constructor share the immutable sets.
 */
package com.selrobex.drasator.plan;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.Set;

/**
 * <p>
 * A representation of the set of variables which are known and their possible bindings.
 * </p>
 */
final class ValuesPlanNodeImpl extends AbstractPlanNode implements ValuesPlanNode {

    private final ImmutableSet<Bindings> mValues;
    private final ImmutableSet<Integer> mVars;

    /**
     * Straightforward constructor. See {@link #copy()} for copying.
     */
    ValuesPlanNodeImpl(double theCost,
                       double theCardinality,
                       ImmutableSet<Bindings> theValues,
                       ImmutableSet<Integer> theAssuredVars,
                       ImmutableSet<Integer> theVars) {
        // Only the assured set and the full variable set come from the caller. The four other id
        // sets are always empty for this node.
        super(false,
              theCost,
              theCardinality,
              ImmutableSet.<Integer>of(),
              ImmutableSet.<Integer>of(),
              ImmutableSet.<Integer>of(),
              ImmutableSet.<Integer>of(),
              theAssuredVars,
              theVars);
        mValues = theValues;
        mVars = theVars;
    }

    ValuesPlanNodeImpl(ValuesPlanNodeImpl theNode) {
        super(theNode);
        // The sets are Guava ImmutableSets, so sharing them between copies is enough.
        mValues = theNode.mValues;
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
        if (theObj == null) return false;
        if (theObj == this) return true;
        // Accepts any ValuesPlanNode implementation. Variables and rows are compared first, and
        // super.equals makes the final decision.
        if (theObj instanceof ValuesPlanNode) {
            ValuesPlanNode aNode = (ValuesPlanNode) theObj;
            return mVars.equals(aNode.getVars())
                   && mValues.equals(aNode.getBindings())
                   && super.equals(theObj);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Hashes the type, the variables and the rows, all of which also take part in equals.
        return Objects.hashCode(getType(), mVars, mValues);
    }

    @Override
    public void accept(PlanNodeVisitor theVisitor) {
        theVisitor.visit(this);
    }

    @Override
    public ImmutableSet<Bindings> getBindings() {
        return mValues;
    }

    @Override
    public ImmutableSet<Integer> getVars() {
        return mVars;
    }

    @Override
    public ValuesPlanNodeBuilder toBuilder() {
        // Assured variables are not passed on here, because createNode recomputes them from the
        // rows.
        return new ValuesPlanNodeBuilderImpl()
            .cost(mCost)
            .cardinality(mCardinality)
            .setBindings(mVars, mValues);
    }

    @Override
    public ValuesPlanNode copy() {
        return new ValuesPlanNodeImpl(this);
    }

    public static final class ValuesPlanNodeBuilderImpl extends AbstractPlanNodeBuilder<ValuesPlanNode> implements ValuesPlanNodeBuilder {

        /**
         * Both sets start empty, so validate fails unless setBindings has been called with at
         * least one row.
         */
        private Set<Bindings> mValues = Collections.emptySet();
        private Set<Integer> mVars = Collections.emptySet();

        @Override
        protected void validate() {
            super.validate();
            Preconditions.checkState(!mValues.isEmpty(), "Must provide at least one set of bindings.");
        }

        @Override
        public ValuesPlanNodeBuilder cardinality(double theCardinality) {
            return (ValuesPlanNodeBuilder) super.cardinality(theCardinality);
        }

        @Override
        public ValuesPlanNodeBuilder cost(double theCost) {
            return (ValuesPlanNodeBuilder) super.cost(theCost);
        }

        @Override
        protected ValuesPlanNode createNode() {
            // Starts by treating every variable as assured, then drops any variable that a row
            // leaves unbound. For example, with vars {1, 2} and rows {1→a, 2→b} and {1→c},
            // variable 2 is removed and only {1} stays assured.
            Set<Integer> aAssuredVars = Sets.newHashSet(mVars);

            ImmutableSet<Bindings> aValues = ImmutableSet.copyOf(mValues);

            // a variable is assured only if every set of bindings binds it
            for (Bindings aMap : aValues) {
                // Removals are collected first and applied after the inner loop, because removing
                // from aAssuredVars while iterating it would throw
                // ConcurrentModificationException.
                Set<Integer> toRemove = Sets.newHashSet();
                for (int aInt : aAssuredVars) {
                    if (!aMap.isBound(aInt)) {
                        toRemove.add(aInt);
                    }
                }
                aAssuredVars.removeAll(toRemove);
            }

            return new ValuesPlanNodeImpl(mCost, mCardinality, aValues, ImmutableSet.copyOf(aAssuredVars), ImmutableSet.copyOf(mVars));
        }

        @Override
        public Iterable<Bindings> getBindings() {
            return Iterables.unmodifiableIterable(mValues);
        }

        @Override
        public Iterable<Integer> getVars() {
            return Iterables.unmodifiableIterable(mVars);
        }

        @Override
        public ValuesPlanNodeBuilder setBindings(Iterable<Integer> theVars, Iterable<Bindings> theBindings) {
            // Both inputs are copied into hash sets, so duplicate rows or ids collapse and later
            // changes to the caller's collections do not reach the builder.
            mValues = Sets.newHashSet(theBindings);
            mVars = Sets.newHashSet(theVars);
            return this;
        }
    }
}
