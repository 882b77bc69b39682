/*
 * Implements the bind node as an immutable unary plan node that holds an immutable map from
 * variable id to ValueProvider. The nested builder collects bindings in insertion order and checks
 * that at least one binding exists. It then builds a node whose variable sets extend the
 * argument's sets with the bound variables. toBuilder goes the other way, seeding a new builder
 * from an existing node so that a changed copy can be built. Sort type, duplicates and the
 * subject, predicate, object and context variable sets all come unchanged from the argument.
 */
package com.selrobex.drasator.plan;

import com.selrobex.drasator.plan.filter.ValueProvider;
import com.google.common.base.Joiner;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;

import java.util.Map;

final class BindPlanNodeImpl extends AbstractUnaryPlanNode implements BindPlanNode {

    private final ImmutableMap<Integer, ValueProvider> mBindings;

    BindPlanNodeImpl(PlanNode theArg, double theCost, double theCardinality,
                     ImmutableSet<Integer> theSubjVars, ImmutableSet<Integer> thePredVars,
                     ImmutableSet<Integer> theObjVars, ImmutableSet<Integer> theContextVars,
                     ImmutableSet<Integer> theAssuredVars, ImmutableSet<Integer> theAllVars,
                     ImmutableMap<Integer, ValueProvider> theBindings) {
        // Binding adds columns without adding or removing rows, so the node has duplicates exactly
        // when its argument does.
        super(theArg,
              theArg.hasDuplicates(),
              theCost,
              theCardinality,
              theSubjVars,
              thePredVars,
              theObjVars,
              theContextVars,
              theAssuredVars,
              theAllVars);

        mBindings = theBindings;
    }

    BindPlanNodeImpl(BindPlanNodeImpl theNode) {
        super(theNode);

        // The copy shares the same immutable bindings map rather than rebuilding it.
        mBindings = theNode.getBindings();
    }

    @Override
    public PlanNodeType getType() {
        return PlanNodeType.Bind;
    }

    @Override
    public SortType getSortType() {
        // Adding bound columns does not change row order, so the argument's sort type is reported
        // as this node's own.
        return getArg().getSortType();
    }

    @Override
    protected boolean canEquals(Object theObj) {
        return theObj instanceof BindPlanNodeImpl;
    }

    @Override
    public boolean equals(Object theObj) {
        // Identity is checked first, then null, then type.
        if (theObj == this) {
            return true;
        }
        else if (theObj == null) {
            return false;
        }
        else if (theObj instanceof BindPlanNode) {
            BindPlanNode aNode = (BindPlanNode) theObj;

            // Equality accepts any BindPlanNode, not just this class. The bindings are compared
            // first, and the rest of the comparison is left to the superclass, which has canEquals
            // available.
            return mBindings.equals(aNode.getBindings()) && super.equals(theObj);
        }
        else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Combines the bindings with the superclass hash, so two nodes that are equal by the check
        // above also get equal hashes.
        return Objects.hashCode(mBindings, super.hashCode());
    }

    @Override
    public String toString() {
        // Each entry is written as key, then " AS ", then the provider's string, joined by commas.
        // For example, a binding of variable 3 to a provider that prints as x gives "Bind(3 AS
        // x)".
        return "Bind(" + Joiner.on(',').withKeyValueSeparator(" AS ").join(getBindings()) + ")";
    }

    @Override
    public void accept(PlanNodeVisitor theVisitor) {
        theVisitor .visit(this);
    }

    @Override
    public ImmutableMap<Integer, ValueProvider> getBindings() {
        return mBindings;
    }

    @Override
    public BindPlanNodeBuilder toBuilder() {
        // The builder is seeded with the bindings, argument, cost and cardinality. Variable sets
        // are not copied because createNode works them out again from the argument.
        return new BindPlanNodeImplBuilder().bindAll(mBindings)
                                            .arg(getArg())
                                            .cost(getCost())
                                            .cardinality(getCardinality());
    }

    @Override
    public PlanNode copy() {
        return new BindPlanNodeImpl(this);
    }

    static final class BindPlanNodeImplBuilder extends AbstractUnaryPlanNodeBuilder<BindPlanNode> implements BindPlanNodeBuilder {

        /**
         * A LinkedHashMap keeps bindings in the order they were first added. Binding the same
         * variable again replaces its provider but keeps its original position.
         */
        private final Map<Integer, ValueProvider> mBindings = Maps.newLinkedHashMap();

        @Override
        public ImmutableMap<Integer, ValueProvider> getBindings() {
            return ImmutableMap.copyOf(mBindings);
        }

        @Override
        protected void validate() {
            // Building fails with an IllegalStateException when no binding was added, before the
            // superclass runs its own checks.
            Preconditions.checkState(!mBindings.isEmpty(), "Bind nodes must bind at least one variable");

            super.validate();
        }

        @Override
        public BindPlanNodeBuilder bindAll(Map<Integer, ValueProvider> theBindings) {
            mBindings.putAll(theBindings);

            return this;
        }

        @Override
        public BindPlanNodeBuilder bindTo(int theOutput, ValueProvider theValueProvider) {
            mBindings.put(theOutput, theValueProvider);

            return this;
        }

        @Override
        public BindPlanNodeBuilder arg(PlanNode theNode) {
            super.arg(theNode);

            return this;
        }

        @Override
        public BindPlanNodeBuilder cardinality(double theCardinality) {
            super.cardinality(theCardinality);

            return this;
        }

        @Override
        public BindPlanNodeBuilder cost(double theCost) {
            super.cost(theCost);

            return this;
        }

        @Override
        protected BindPlanNode createNode() {
            // All variables are the argument's variables plus every bound variable. For example,
            // argument variables {1,2} with a binding for 3 give {1,2,3}; a bound id already
            // present in the argument is not counted twice.
            ImmutableSet.Builder<Integer> aAllVars = ImmutableSet.builder();

            aAllVars.addAll(mArg.getAllVars());
            aAllVars.addAll(mBindings.keySet());

            // Bound variables are added to the assured set because every output row gets a value
            // for them. For example, argument-assured {1} plus a binding for 3 gives {1,3}.
            return new BindPlanNodeImpl(mArg,
                                        mCost,
                                        mCardinality,
                                        mArg.getSubjectVars(),
                                        mArg.getPredicateVars(),
                                        mArg.getObjectVars(),
                                        mArg.getContextVars(),
                                        ImmutableSet.<Integer>builder()
                                                    .addAll(mArg.getAssuredVars())
                                                    .addAll(mBindings.keySet())
                                                    .build(),
                                        aAllVars.build(),
                                        ImmutableMap.copyOf(mBindings));
        }
    }
}
