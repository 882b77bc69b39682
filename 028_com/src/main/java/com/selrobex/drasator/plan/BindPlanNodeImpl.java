/*
 * Holds a plan node that binds integer variable ids to expressions computed over a single argument
 * node, and the builder that creates it. The builder collects bindings in insertion order, checks
 * that there is at least one, and then derives the node's variable sets from the argument plus the
 * bound variables. toBuilder goes the other way, seeding a fresh builder from an existing node.
 * The node's sort type and duplicate flag both come from its argument.
 */
package com.selrobex.drasator.plan;

import com.selrobex.drasator.plan.filter.Expression;
import com.google.common.base.Joiner;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;

import java.util.Map;

/**
 * Implementation of {@link BindPlanNode}.
 *
 *
 */
final class BindPlanNodeImpl extends AbstractUnaryPlanNode implements BindPlanNode {

    private final ImmutableMap<Integer, Expression> mBindings;

    BindPlanNodeImpl(PlanNode theArg,
                     double theCost,
                     double theCardinality,
                     ImmutableSet<Integer> theSubjVars,
                     ImmutableSet<Integer> thePredVars,
                     ImmutableSet<Integer> theObjVars,
                     ImmutableSet<Integer> theContextVars,
                     ImmutableSet<Integer> theAssuredVars,
                     ImmutableSet<Integer> theAllVars,
                     ImmutableMap<Integer, Expression> theBindings) {
        // The node reports duplicates exactly when its argument does, since the flag is read from
        // theArg.
        super(theArg, theArg.hasDuplicates(), theCost, theCardinality, theSubjVars, thePredVars, theObjVars, theContextVars, theAssuredVars, theAllVars);

        mBindings = theBindings;
    }

    BindPlanNodeImpl(BindPlanNodeImpl theNode) {
        super(theNode);

        // The copy shares the same immutable bindings map as the source node.
        mBindings = theNode.getBindings();
    }

    @Override
    public PlanNodeType getType() {
        return PlanNodeType.Bind;
    }
    
    @Override
    public SortType getSortType() {
    	// Adding bound columns leaves the argument's row order in place, so the sort type is
    	// passed through.
    	return getArg().getSortType();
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
            BindPlanNode aNode = (BindPlanNode) theObj;

            // Any BindPlanNode implementation is accepted here, not only this class. Bindings are
            // compared first, and the rest of the comparison is left to the superclass.
            return mBindings.equals(aNode.getBindings()) && super.equals(theObj);
        }
        else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Combines the bindings with the superclass hash so that nodes equal under equals also
        // hash alike.
        return Objects.hashCode(mBindings, super.hashCode());
    }

    @Override
    public String toString() {
        // Each entry prints as "variable AS expression" and entries are joined by commas, giving
        // for example "Bind(3 AS x,5 AS y)", where x and y are the expressions' string forms.
        return "Bind(" + Joiner.on(',').withKeyValueSeparator(" AS ").join(getBindings()) + ")";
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
        // Only the bindings, argument, cost and cardinality are copied; createNode recomputes the
        // variable sets from these.
        return new BindPlanNodeImplBuilder()
                .bindAll(mBindings)
                .arg(getArg())
                .cost(getCost())
                .cardinality(getCardinality());
    }

    public PlanNode copy() {
        return new BindPlanNodeImpl(this);
    }

    static final class BindPlanNodeImplBuilder extends AbstractUnaryPlanNodeBuilder<BindPlanNode> implements BindPlanNodeBuilder {

        /**
         * Insertion order is kept, so the built map and toString follow binding order. Rebinding
         * the same variable replaces its expression but keeps its original position.
         */
        private final Map<Integer, Expression> mBindings = Maps.newLinkedHashMap();

        BindPlanNodeImplBuilder() {

        }

        @Override
        public ImmutableMap<Integer, Expression> getBindings() {
            // A snapshot is returned, so later changes to the builder do not change it.
            return ImmutableMap.copyOf(mBindings);
        }

        @Override
        protected void validate() {
            // An empty binding set fails with IllegalStateException before the superclass checks
            // run.
            Preconditions.checkState(!mBindings.isEmpty(), "Bind nodes must bind at least one variable");

            super.validate();
        }

        public BindPlanNodeBuilder bindAll(Map<Integer, Expression> theBindings) {
            mBindings.putAll(theBindings);
            return this;
        }

        @Override
        public BindPlanNodeBuilder bindAll(Iterable<Map.Entry<Integer, Expression>> theBindings) {
            for (Map.Entry<Integer, Expression> aBinding : theBindings) {
                // Entries are added one at a time, so with a duplicate key the last expression
                // wins.
                mBindings.put(aBinding.getKey(), aBinding.getValue());
            }
            return this;
        }
        
        @Override
        public BindPlanNodeBuilder bindTo(int theOutput, Expression theValueProvider) {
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
            // For example, an argument with all-vars {1,2} and bindings on 2 and 5 yields {1,2,5};
            // the set drops the repeated 2.
            ImmutableSet.Builder<Integer> aAllVars = ImmutableSet.builder();
            aAllVars.addAll(mArg.getAllVars());
            aAllVars.addAll(mBindings.keySet());
            
            // Subject, predicate, object and context variables pass through from the argument
            // unchanged. The assured variables are the argument's assured set plus every bound
            // variable.
            return new BindPlanNodeImpl(mArg,
                                        mCost,
                                        mCardinality,
                                        mArg.getSubjectVars(),
                                        mArg.getPredicateVars(),
                                        mArg.getObjectVars(),
                                        mArg.getContextVars(),
                                        ImmutableSet.<Integer>builder().addAll(mArg.getAssuredVars()).addAll(mBindings.keySet()).build(),
                                        aAllVars.build(),
                                        ImmutableMap.copyOf(mBindings));
        }
    }
}
