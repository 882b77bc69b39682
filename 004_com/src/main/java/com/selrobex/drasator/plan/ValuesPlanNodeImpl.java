/*
 * Builds and represents a VALUES plan node: a fixed list of binding rows over a declared set of
 * variables. The builder collects the rows and variables, and createNode derives the rest from
 * them. It works out which variables every row binds, whether any row repeats, and a cardinality
 * equal to the row count. The node itself is immutable apart from copy(). toBuilder feeds its
 * cost, cardinality and rows back into a fresh builder, so a rebuilt node recomputes those derived
 * values.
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

    /**
     * One Bindings row per VALUES entry, in input order; repeated rows are kept here and only
     * flagged through the duplicates flag.
     */
    private final ImmutableList<Bindings> mValues;

    /**
     * Every declared variable, whether or not each row binds it; the assured variables passed to
     * the superclass are the subset bound in every row.
     */
    private final ImmutableSet<Integer> mVars;

    private ValuesPlanNodeImpl(boolean theDuplicates, double theCost, Cardinality theCardinality, ImmutableList<Bindings> theValues, ImmutableSet<Integer> theAssuredVars, ImmutableSet<Integer> theVars) {
        super(theDuplicates, theCost, theCardinality, ImmutableSet.of(), ImmutableSet.of(), ImmutableSet.of(), ImmutableSet.of(), theAssuredVars, theVars);

        mValues = theValues;
        mVars = theVars;
    }

    private ValuesPlanNodeImpl(ValuesPlanNodeImpl theNode) {
        super(theNode);
        mValues = Copyables.copy(theNode.mValues);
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

    /**
     * Accepts any ValuesPlanNode, not just this class; it compares variables and rows first and
     * defers the remaining comparison to the superclass.
     */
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

            return mVars.equals(aNode.getVars())
                   &&  mValues.equals(aNode.getBindings())
                   && super.equals(theObj);
        }

        return false;
    }

    @Override
    public int hashCode() {
        // Uses the node type, variables and rows; equal nodes must have equal variables and rows,
        // so they hash alike.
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
        // Only cost, cardinality and the rows are carried over; the duplicates flag and the
        // assured variables are recomputed when the builder creates the node.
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

        /**
         * Defaults are empty, so a node built without setBindings has no rows, no variables and
         * cardinality zero.
         */
        private ImmutableList<Bindings> mValues = ImmutableList.of();

        private ImmutableSet<Integer> mVars = ImmutableSet.of();

        @Override
        public ValuesPlanNodeBuilder cardinality(Cardinality theCardinality) {
            return this;
        }

        @Override
        public ValuesPlanNodeBuilder cost(double theCost) {
            return (ValuesPlanNodeBuilder) super.cost(theCost);
        }

        @Override
        protected ValuesPlanNode createNode() {
            // Collects each declared variable that is unbound in at least one row.
            Set<Integer> aNonAssuredVars = Sets.newHashSet();
            Set<Bindings> aUniqueBindings = Sets.newHashSetWithExpectedSize(mValues.size());
            boolean aDuplicates = false;
            for (Bindings aMap : mValues) {
                mVars.stream()
                     .filter(theVar -> !aMap.isBound(theVar))
                     .forEach(aNonAssuredVars::add);

                // Once one repeat is found, later rows are no longer added to the set, since the
                // flag cannot change back.
                if (!aDuplicates) {
                    // a binding that is already in the set is a duplicate
                    aDuplicates = !aUniqueBindings.add(aMap);
                }
            }


            // Assured variables are the declared ones minus any unbound somewhere. For example,
            // with variables {1, 2} and rows [{1, 2}, {1}], variable 2 is missing from the second
            // row, so only {1} is assured and the cardinality is 2. With no rows, every declared
            // variable counts as assured.
            return new ValuesPlanNodeImpl(aDuplicates, mCost, Cardinality.of(mValues.size()), mValues, ImmutableSet.copyOf(Sets.difference(mVars, aNonAssuredVars)), mVars);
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
            // Both inputs are copied into immutable collections; a repeated variable collapses to
            // one entry, while repeated rows stay in order.
            mValues = ImmutableList.copyOf(theBindings);
            mVars = ImmutableSet.copyOf(theVars);

            return this;
        }
    }
}
