/*
 * Holds a bind operator: an immutable plan node that maps output variable ids to expressions over
 * a single argument plan, together with a builder that assembles and validates such nodes. The
 * builder collects bindings in insertion order and tracks an argument and a sort type. In
 * createNode it derives the node's variable sets from the argument combined with the bound
 * variables. A sort type set on the builder is kept until bindTo, or an argument with a different
 * sort type, clears it. When no sort type is held, createNode computes one from the constant
 * bindings and the argument's sort keys. A node can be turned back into a builder with toBuilder,
 * or copied with copy, which copies each expression.
 */
package com.selrobex.drasator.plan;

import com.selrobex.drasator.index.statistics.Cardinality;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.util.SPARQLRenderer;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;

import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * <p>Implementation of the {@link com.selrobex.drasator.plan.BindPlanNode} interface
 *
 */
final class BindPlanNodeImpl extends AbstractUnaryPlanNode implements BindPlanNode {

    /**
     * Keyed by output variable id. The entry order is the order in which the bindings were added
     * to the builder, and it also fixes the order used by toString.
     */
    private final ImmutableMap<Integer, Expression> mBindings;

    /**
     * Fixed at build time, either supplied to the builder or derived by BindPlanNode.getSortType.
     */
    private final SortType mSortType;

    private BindPlanNodeImpl(PlanNode theArg,
                             SortType theSortType,
                             double theCost,
                             Cardinality theCardinality,
                             ImmutableSet<Integer> theSubjVars,
                             ImmutableSet<Integer> thePredVars,
                             ImmutableSet<Integer> theObjVars,
                             ImmutableSet<Integer> theContextVars,
                             ImmutableSet<Integer> theAssuredVars,
                             ImmutableSet<Integer> theAllVars,
                             ImmutableMap<Integer, Expression> theBindings) {
        // The duplicates flag is taken from the argument's hasDuplicates result. Every variable
        // set arrives already computed by the builder.
        super(theArg, theArg.hasDuplicates(), theCost, theCardinality, theSubjVars, thePredVars, theObjVars, theContextVars, theAssuredVars, theAllVars);
        mBindings = theBindings;
        mSortType = theSortType;
    }

    private BindPlanNodeImpl(BindPlanNodeImpl theNode) {
        super(theNode);
        // Each expression is replaced by the result of its copy() and the key order is kept, while
        // the sort type object is reused as it is.
        final ImmutableMap.Builder<Integer, Expression> aBuilder = ImmutableMap.builder();
        for (Map.Entry<Integer, Expression> aEntry : theNode.getBindings().entrySet()) {
            aBuilder.put(aEntry.getKey(), aEntry.getValue().copy());
        }
        mBindings = aBuilder.build();
        mSortType = theNode.getSortType();
    }

    @Override
    public Set<Integer> getBoundVars() {
        // The bound variables are exactly the binding keys, returned as the immutable map's key
        // set.
        return mBindings.keySet();
    }

    @Override
    public PlanNodeType getType() {
        return PlanNodeType.Bind;
    }

    @Override
    public SortType getSortType() {
        return mSortType;
    }

    @Override
    protected boolean canEquals(Object theObj) {
        return theObj instanceof BindPlanNodeImpl;
    }

    @Override
    public boolean equals(Object theObj) {
        if (theObj == this) {
            return true;
        }
        else if (theObj == null) {
            return false;
        }
        else if (theObj instanceof BindPlanNode) {
            final BindPlanNode aNode = (BindPlanNode) theObj;
            // Any BindPlanNode implementation is accepted at this point. Its bindings are compared
            // before the base-class checks, and the map comparison ignores entry order.
            return mBindings.equals(aNode.getBindings()) && super.equals(theObj);
        }
        else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Combines the bindings with the base hash, in line with equals, which also requires equal
        // bindings.
        return Objects.hashCode(mBindings, super.hashCode());
    }

    @Override
    public String toString() {
        // Each binding is rendered as the expression's SPARQL text with no variable info, then AS,
        // then the variable id. The parts are joined with commas inside Bind(...), so bindings for
        // variables 3 and 5 give Bind(<expr> AS 3, <expr> AS 5).
        return mBindings.entrySet().stream().map(theEntry -> SPARQLRenderer.SPARQLExpressionRenderer.toSPARQLString(PlanVarInfo.EMPTY, theEntry.getValue()) + " AS " + theEntry.getKey())
                .collect(Collectors.joining(", ", "Bind(", ")"));
    }

    @Override
    public void accept(PlanNodeVisitor theVisitor) {
        theVisitor.visit(this);
    }

    @Override
    public ImmutableMap<Integer, Expression> getBindings() {
        return mBindings;
    }

    @Override
    public BindPlanNodeBuilder toBuilder() {
        // The builder starts with the sort type already set, so createNode does not recompute it
        // unless a differently sorted arg replaces the argument or a binding is changed.
        return new BindPlanNodeImplBuilder()
                .bindAll(mBindings)
                .arg(getArg())
                .sortType(mSortType)
                .cost(getCost())
                .cardinality(getCardinality());
    }

    @Override
    public PlanNode copy() {
        return new BindPlanNodeImpl(this);
    }

    static final class BindPlanNodeImplBuilder extends AbstractUnaryPlanNodeBuilder<BindPlanNode> implements BindPlanNodeBuilder {

        /**
         * Insertion-ordered, so bindings keep the order in which they were added. Putting an
         * existing key again replaces its expression but keeps its first position.
         */
        private final Map<Integer, Expression> mBindings = Maps.newLinkedHashMap();

        @Override
        public ImmutableMap<Integer, Expression> getBindings() {
            // Returns a snapshot, so later changes to the builder do not show in it.
            // ImmutableMap.copyOf throws NullPointerException on a null key or value.
            return ImmutableMap.copyOf(mBindings);
        }

        @Override
        protected void validate() {
            // An empty binding map is refused with IllegalStateException before the base checks
            // run.
            Preconditions.checkState(!mBindings.isEmpty(), "Bind nodes must bind at least one variable");
            super.validate();
        }

        @Override
        public BindPlanNodeBuilder bindAll(Map<Integer, ? extends Expression> theBindings) {
            // Neither bindAll overload clears the sort type, unlike bindTo, so a sort type set
            // earlier stays in force for bindings added this way. A null value stored here makes
            // createNode fail when the map is copied.
            mBindings.putAll(theBindings);
            return this;
        }

        @Override
        public BindPlanNodeBuilder bindAll(Iterable<Map.Entry<Integer, ? extends Expression>> theBindings) {
            for (Map.Entry<Integer, ? extends Expression> aBinding : theBindings) {
                mBindings.put(aBinding.getKey(), aBinding.getValue());
            }
            return this;
        }

        @Override
        public BindPlanNodeBuilder bindTo(int theOutput, Expression theValueProvider) {
            // A null expression removes any existing binding for the variable rather than storing
            // null. Changing a binding clears the sort type so that it is derived again.
            mSortType = null;
            if (theValueProvider == null) {
                mBindings.remove(theOutput);
            }
            else {
                mBindings.put(theOutput, theValueProvider);
            }
            return this;
        }

        @Override
        public BindPlanNodeBuilder arg(PlanNode theNode) {
            // a differently sorted argument invalidates the current sort type
            if (mArg != null) {
                // On the first call mArg is still null, so nothing is cleared. Later, an argument
                // with a sort type equal to the previous argument's keeps the preset sort type,
                // and any difference clears it. A null node fails here once an argument is already
                // set.
                if (!theNode.getSortType().equals(mArg.getSortType())) {
                    mSortType = null;
                }
            }
            super.arg(theNode);
            return this;
        }

        @Override
        public BindPlanNodeBuilder cardinality(Cardinality theCardinality) {
            super.cardinality(theCardinality);
            return this;
        }

        @Override
        public BindPlanNodeBuilder cost(double theCost) {
            super.cost(theCost);
            return this;
        }

        @Override
        public BindPlanNodeBuilder sortType(SortType theSortType) {
            mSortType = theSortType;
            return this;
        }

        @Override
        protected BindPlanNode createNode() {
            // The sort type is derived only when none was set, or when it was cleared by a change
            // of argument or binding.
            if (mSortType == null) {
                // Example: bindings {4 -> constant, 5 -> non-constant} over an argument simply
                // sorted by {1} give a sort type by keys 4 then 1. If the argument is not simply
                // sorted, only 4 remains. The derived value is stored back in the builder, so a
                // later createNode call reuses it.
                mSortType = BindPlanNode.getSortType(mBindings, mArg.getSortType());
            }
            ImmutableSet.Builder<Integer> aAllVars = ImmutableSet.builder();
            // All vars are the argument's plus the bound ids. The set builder drops a bound id
            // that the argument already has.
            aAllVars.addAll(mArg.getAllVars());
            aAllVars.addAll(mBindings.keySet());
            // The subject, predicate, object and context sets come unchanged from the argument,
            // while the assured vars gain every bound id: an argument assuring {1, 2} with a
            // binding for 3 yields {1, 2, 3}. mArg is used here without a check, so an argument
            // must have been set.
            return new BindPlanNodeImpl(mArg,
                    mSortType,
                    mCost, mCardinality,
                    mArg.getSubjectVars(), mArg.getPredicateVars(), mArg.getObjectVars(), mArg.getContextVars(),
                    ImmutableSet.<Integer>builder().addAll(mArg.getAssuredVars()).addAll(mBindings.keySet()).build(),
                    aAllVars.build(), ImmutableMap.copyOf(mBindings));
        }
    }
}
