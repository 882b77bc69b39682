/*
 * Rewrites an operator tree so that marker constants whose variables were registered through map
 * carry new values, reusing every subtree that is unaffected. Callers call map for each
 * substitution and then replace. Each visit leaves in mOperator either the operator to use in
 * place of the visited one, or null when it cannot be rewritten, and parents propagate that null.
 * Reused operators are reset so the new tree can run again, while replaced ones are closed.
 * Filter, bind and projection expressions are rewritten through ExpressionReplacer, which swaps
 * marker constants inside their parent expressions.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.carrotsearch.hppc.IntLongMap;
import com.carrotsearch.hppc.IntLongScatterMap;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.Projection;
import com.selrobex.drasator.plan.ProjectionElement;
import com.selrobex.drasator.plan.ProjectionExpression;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.eval.operator.BinaryOperator;
import com.selrobex.drasator.plan.eval.operator.BindOperator;
import com.selrobex.drasator.plan.eval.operator.BindsVariables;
import com.selrobex.drasator.plan.eval.operator.FilterOperator;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.ProjectionOperator;
import com.selrobex.drasator.plan.eval.operator.PropertyPathOperator;
import com.selrobex.drasator.plan.eval.operator.ScanOperator;
import com.selrobex.drasator.plan.eval.operator.SingletonOperator;
import com.selrobex.drasator.plan.eval.operator.UnaryOperator;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ParentAwareExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.Constant;
import com.selrobex.drasator.plan.filter.expr.Root;
import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Visitor which replaces constants in an operator tree with other constant
 * values.  Note this will correctly rewrite operators to adapt to the changed
 * values.
 */
final class OperatorConstantReplacer extends TransformingOperatorVisitor {

    /**
     * A mapping from variables to replacement constants
     */
    private interface Mapping {
        /**
         * Returns the replacement constant for the variable, or null if none is registered.
         */
        MarkerConstant map(int theVar);

        /**
         * Returns the mapping to use from now on, which may be a different object, so callers must
         * keep the result.
         */
        Mapping add(int theVar, long theValue);
    }

    /**
     * A Singleton mapping - there is only ever a single binding.
     */
    private final class Singleton implements Mapping {
        private final int mVar;
        private long mVal;

        Singleton(final int theVar, final long theVal) {
            mVar = theVar;
            mVal = theVal;
        }

        @Override
        public MarkerConstant map(final int theVar) {
            return theVar == mVar ?
                    new MarkerConstant(mVar, mVal, mDictionary) : null;
        }

        /**
         * Even for the same variable a General mapping is returned; its second put overwrites the
         * first, so the newest value wins.
         */
        @Override
        public Mapping add(final int theVar, final long theValue) {
            if (theVar == mVar) {
                mVal = theValue;
            }
            return new General()
                    .add(mVar, mVal)
                    .add(theVar, theValue);
        }
    }

    private final class General implements Mapping {
        private final IntLongMap mMap = new IntLongScatterMap(4);

        @Override
        public MarkerConstant map(final int theVar) {
            // -3 is the default for an absent key, so a variable with no entry maps to null.
            final long val = mMap.getOrDefault(theVar, -3L);
            return val != -3L ?
                    new MarkerConstant(theVar, val, mDictionary) : null;
        }

        @Override
        public Mapping add(final int theVar, final long theValue) {
            mMap.put(theVar, theValue);
            return this;
        }
    }

    private final class ExpressionReplacer extends ParentAwareExpressionVisitor {
        private boolean mReplaced = false;

        /**
         * Returns whether any marker constant in the expression was replaced; the flag is cleared
         * on each call so one replacer can be reused across expressions.
         */
        boolean replaceIn(final Expression theExpr) {
            mReplaced = false;
            theExpr.accept(this);
            return mReplaced;
        }

        @Override
        public void visit(final Constant theConstant) {
            // Only marker constants are candidates, and the swap happens inside the parent
            // expression itself, which is why callers wrap a top-level expression in a Root.
            if (theConstant instanceof MarkerConstant) {
                QueryTerm aNewConstant = OperatorConstantReplacer.this.replace(theConstant);
                if (aNewConstant != theConstant) {
                    mReplaced = true;
                    getParent().replaceArg(theConstant, aNewConstant);
                }
            }
        }

    }

    /**
     * Starts as an empty mapping whose first add produces a Singleton, which the second add
     * upgrades to a General map.
     */
    private Mapping mVarToConstant = new Mapping() {
        @Override
        public MarkerConstant map(int theVar) {
            return null;
        }

        @Override
        public Mapping add(int theVar, long theValue) {
            return new Singleton(theVar, theValue);
        }
    };
    private final MappingDictionary mDictionary;

    private final ExpressionReplacer mExprReplacer = new ExpressionReplacer();

    /**
     * Construct a new replacer using the given dictionary
     */
    OperatorConstantReplacer(final MappingDictionary theDictionary) {
        mDictionary = theDictionary;
    }

    /**
     * Map the value for the given old constant to the new value.
     */
    void map(final MarkerConstant theOld, long theNewValue) {
        mVarToConstant = mVarToConstant.add(theOld.getVarName(), theNewValue);
    }

    Operator replace(final Operator theRoot) {
        return transform(theRoot, this);
    }

    @Override
    protected void defaultVisit(Operator theOp) {
        // Operators without specific handling cannot be rewritten, so they are closed and null
        // signals the failure to the parent.
        theOp.close();
        mOperator = null;
    }

    private QueryTerm replace(final QueryTerm theQueryTerm) {
        if (theQueryTerm instanceof MarkerConstant) {
            MarkerConstant aNew = mVarToConstant.map(((MarkerConstant) theQueryTerm).getVarName());
            if (aNew != null) {
                return aNew;
            }
        }
        return theQueryTerm;
    }

    @Override
    public void visit(ScanOperator theOp) {
        final QueryTerm aFirst = replace(theOp.getSubject());
        final QueryTerm aSecond = replace(theOp.getPredicate());
        final QueryTerm aThird = replace(theOp.getObject());
        final QueryTerm aContext = replace(theOp.getContext());

        // When no term changed, the original scan is reset and reused instead of copied.
        if (aFirst == theOp.getSubject() &&
                aSecond == theOp.getPredicate() &&
                aThird == theOp.getObject() &&
                aContext == theOp.getContext()) {

            theOp.reset();
            mOperator = theOp;
        }
        else {
            // Only the three index scan kinds can be copied with new terms; the unary kind takes
            // only the subject and context, and the binary kind omits the object. Any other scan
            // yields null, and the original is closed in every case.
            if(theOp instanceof IndexScan) {
                mOperator = ((IndexScan) theOp).copyForTerms(aFirst, aSecond, aThird, aContext);
            }
            else if(theOp instanceof BinaryIndexScan) {
                mOperator = ((BinaryIndexScan) theOp).copyForTerms(aFirst, aSecond, aContext);
            }
            else if(theOp instanceof UnaryIndexScan) {
                mOperator = ((UnaryIndexScan) theOp).copyForTerm(aFirst, aContext);
            }
            else {
                mOperator = null;
            }
            theOp.close();
        }
    }

    @Override
    public void visit(PropertyPathOperator theOp) {
        // Property paths are not rebuilt, so any changed start, end or context makes the whole
        // rewrite fail with null.
        if (theOp.getStart() != replace(theOp.getStart()) ||
                theOp.getEnd() != replace(theOp.getEnd()) ||
                theOp.getContext() != replace(theOp.getContext())) {
            mOperator = null;
            theOp.close();
        }
        else {
            theOp.reset();
            mOperator = theOp;
        }
    }

    @Override
    public void visit(BindOperator theOp) {
        // The argument is rewritten first; a null result leaves mOperator null and the bind is
        // abandoned.
        theOp.getArg().accept(this);
        if (mOperator != null) {
            final ImmutableMap<Integer, Expression> aBindings = theOp.getBindings();
            final ImmutableMap.Builder<Integer,Expression> aNewBindings = ImmutableMap.builder();
            boolean aReplace = false;
            for (Map.Entry<Integer, Expression> aEntry: aBindings.entrySet()) {
                // Wrapping in Root gives a top-level constant a parent whose argument can be
                // swapped; the possibly replaced expression is read back through getArg.
                final Root aExpr = new Root(aEntry.getValue());
                aReplace |= mExprReplacer.replaceIn(aExpr);
                aNewBindings.put(aEntry.getKey(), aExpr.getArg());
            }
            // The original bind survives only when its argument and every binding are unchanged;
            // otherwise a new BindOp is built that keeps the original sort type.
            if (mOperator == theOp.getArg() && !aReplace) {
                theOp.reset();
                mOperator = theOp;
            }
            else {
                mOperator = new BindOp(theOp.getExecutionContext(), mOperator, aNewBindings.build(), theOp.getSortType());
            }
        }
    }

    @Override
    public void visit(FilterOperator theOp) {
        theOp.getArg().accept(this);
        if (mOperator != null) {
            // The constraint is rewritten in place, so the new FilterOp, built when either the
            // argument or the constraint changed, reuses the same, now updated, constraint object.
            final boolean aExprReplaced = mExprReplacer.replaceIn(theOp.getConstraint());
            if (mOperator == theOp.getArg() && !aExprReplaced) {
                mOperator = theOp;
                mOperator.reset();
            }
            else {
                mOperator = new FilterOp(theOp.getExecutionContext(), mOperator, theOp.getConstraint());
            }
        }
    }

    private ProjectionOperator simplifyProjection(ProjectionOperator theOp) {
        // Flattens every projection expression into one list, replacing marker-constant sources
        // with their mapped values, and builds a SingleProjectionOp only when at least one element
        // changed.
        List<ProjectionElement> aElements = new ArrayList<>(theOp.getProjection().size());
        boolean aReplaced = false;
        for (ProjectionExpression aExpr : theOp.getProjection()) {
            for (ProjectionElement aElement : aExpr) {
                if (aElement.getProjectionSource() instanceof MarkerConstant) {
                    QueryTerm aOldConstant = (QueryTerm) aElement.getProjectionSource();
                    QueryTerm aNewConstant = replace(aOldConstant);
                    if (aNewConstant != aOldConstant) {
                        aElements.add(ProjectionElement.of((MarkerConstant) aNewConstant, aElement.getProjectionTarget()));
                        aReplaced = true;
                    }
                    else {
                        aElements.add(aElement);
                    }
                }
                else {
                    aElements.add(aElement);
                }
            }
        }
        return aReplaced
                ? new SingleProjectionOp(theOp.getExecutionContext(), theOp.getArg(), new Projection(new ProjectionExpression(aElements)))
                : theOp;
    }

    @Override
    public void visit(ProjectionOperator theOp) {
        // Multiplexed projections are not handled and fail the rewrite.
        if (theOp.getProjection().isMultiplexed()) {
            defaultVisit(theOp);
            return;
        }
        ProjectionOperator aSimplified = simplifyProjection(theOp);
        aSimplified.getArg().accept(this);
        if (mOperator != null) {
            // A rewritten argument gets a copy of the simplified projection placed over it; an
            // unchanged argument keeps the simplified projection, which is then reset.
            if (mOperator != aSimplified.getArg()) {
                mOperator = aSimplified.copyForArgument(mOperator);
            }
            else {
                mOperator = aSimplified;
                mOperator.reset();
            }
        }
    }

    @Override
    public void visit(SingletonOperator theOp) {
        theOp.reset();
        mOperator = theOp;
    }

    @Override
    protected void unaryVisit(UnaryOperator theOp) {
        // Unary and binary operators that bind variables are not rewritten and yield null; all
        // others go through the default transformation.
        if(theOp instanceof BindsVariables) {
            defaultVisit(theOp);
        }
        else {
            super.unaryVisit(theOp);
        }
    }

    @Override
    protected void binaryVisit(BinaryOperator theOp) {
        if(theOp instanceof BindsVariables) {
            defaultVisit(theOp);
        }
        else {
            super.binaryVisit(theOp);
        }
    }
}
