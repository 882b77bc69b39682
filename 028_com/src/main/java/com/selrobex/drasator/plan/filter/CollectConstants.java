/*
 * Gathers the distinct constant values that appear in an expression or in a plan tree. For an
 * expression, Visitor adds the value of each Constant it visits to a HashSet. For a plan,
 * NodeVisitor owns one set and passes it to an inner Visitor. Constants found in node fields and
 * in filter, join, bind, aggregate and projection expressions therefore land in the same set, and
 * duplicates collapse by Value equality.
 */
package com.selrobex.drasator.plan.filter;

import com.selrobex.drasator.plan.BasePlanNodeVisitor;
import com.selrobex.drasator.plan.BindPlanNode;
import com.selrobex.drasator.plan.FilterPlanNode;
import com.selrobex.drasator.plan.GroupPlanNode;
import com.selrobex.drasator.plan.JoinPlanNode;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.ProjectionElement;
import com.selrobex.drasator.plan.ProjectionExpression;
import com.selrobex.drasator.plan.ProjectionPlanNode;
import com.selrobex.drasator.plan.PropertyPathPlanNode;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.ReasoningPlanNode;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.ValuesPlanNode;
import com.selrobex.drasator.plan.filter.expr.Constant;
import com.google.common.collect.Sets;
import com.drasator.stark.Value;

import java.util.Set;

/**
 * Collect constants from expressions and isolated plans
 *
 */
public final class CollectConstants {

    /**
     * Each call builds a fresh Visitor, so results never mix between calls; the returned set
     * belongs to that visitor.
     */
    public static Set<Value> collectConstants(final Expression theExpr) {
        final Visitor aConsts = new Visitor();
        theExpr.accept(aConsts);
        return aConsts.getConstants();
    }

    public static Set<Value> collectConstants(final PlanNode theNode) {
        NodeVisitor aNodeVisitor = new NodeVisitor();
        theNode.accept(aNodeVisitor);
        return aNodeVisitor.getConstants();
    }

    private static final class Visitor extends BaseExpressionVisitor {
        /**
         * This is either a set owned here or one shared with a NodeVisitor; getConstants returns
         * it directly rather than a copy.
         */
        private final Set<Value> mUniqueConstants;

        /**
         * Writes into the caller's set; this is how NodeVisitor merges expression constants with
         * the ones it finds itself.
         */
        Visitor(final Set<Value> theSet) {
            this.mUniqueConstants = theSet;
        }

        Visitor() {
            this.mUniqueConstants = Sets.newHashSet();
        }

        @Override
        public void visit(final Constant theExpr) {
            // Only the value is kept, via getValue().value(), so two Constant nodes with equal
            // values count once.
            mUniqueConstants.add(theExpr.getValue().value());
        }

        public Set<Value> getConstants() {
            return mUniqueConstants;
        }
    }

    private static final class NodeVisitor extends BasePlanNodeVisitor {

        private final Set<Value> mUniqueConstants;

        private final Visitor mVisitor;

        NodeVisitor() {
            this.mUniqueConstants = Sets.newHashSet();
            // The inner Visitor must share mUniqueConstants; with a set of its own, expression
            // constants would be missing from getConstants.
            this.mVisitor = new Visitor(mUniqueConstants);
        }

        public Set<Value> getConstants() {
            return mUniqueConstants;
        }

        /**
         * This override does not call super. Subject, predicate and object are each added only
         * when constant, and the context is checked for null first because getContext can return
         * null.
         */
        @Override
        public void visit(final ScanNode theNode) {
            if (theNode.getSubject().isConstant()) {
                mUniqueConstants.add(theNode.getSubject().getValue().value());
            }
            if (theNode.getPredicate().isConstant()) {
                mUniqueConstants.add(theNode.getPredicate().getValue().value());
            }
            if (theNode.getObject().isConstant()) {
                mUniqueConstants.add(theNode.getObject().getValue().value());
            }
            if (theNode.getContext() != null && theNode.getContext().isConstant()) {
                mUniqueConstants.add(theNode.getContext().getValue().value());
            }
        }

        @Override
        public void visit(final PropertyPathPlanNode theNode) {
            // super.visit runs first; then each of the two path endpoints is added when it is
            // constant.
            super.visit(theNode);
            if (theNode.getPathStart().isConstant()) {
                mUniqueConstants.add(theNode.getPathStart().getValue().value());
            }
            if (theNode.getPathEnd().isConstant()) {
                mUniqueConstants.add(theNode.getPathEnd().getValue().value());
            }
        }

        /**
         * A join may have no constraint, hence the null check; a filter's constraint is read
         * without one.
         */
        @Override
        public void visitJoin(final JoinPlanNode theNode) {
            super.visitJoin(theNode);
            if (null != theNode.getConstraint()) {
                theNode.getConstraint().accept(mVisitor);
            }
        }

        @Override
        public void visit(final FilterPlanNode theNode) {
            super.visit(theNode);
            theNode.getConstraint().accept(mVisitor);
        }

        @Override
        public void visit(final BindPlanNode theNode) {
            super.visit(theNode);
            for (Expression aExpr : theNode.getBindings().values()) {
                aExpr.accept(mVisitor);
            }
        }

        /**
         * Every binding value is added without an isConstant test, and super is not called.
         */
        @Override
        public void visit(final ValuesPlanNode theNode) {
            for (ValuesPlanNode.Bindings aBindings : theNode.getBindings()) {
                for (ValuesPlanNode.Binding aBinding : aBindings) {
                    Value aValue = aBinding.getValue();
                    mUniqueConstants.add(aValue);
                }
            }
        }

        @Override
        public void visit(final GroupPlanNode theNode) {
            super.visit(theNode);
            for (Expression aExpr : theNode.getAggregates().values()) {
                aExpr.accept(mVisitor);
            }
        }

        @Override
        public void visit(final ProjectionPlanNode theNode) {
            super.visit(theNode);
            for (ProjectionExpression aProjectionElements : theNode.getProjection()) {
                for (ProjectionElement aProjectionElement : aProjectionElements) {
                    aProjectionElement.getProjectionSource().accept(mVisitor);
                }
            }
        }

        /**
         * Only constant terms are added; like the ScanNode and ValuesPlanNode overrides, this one
         * skips super.
         */
        @Override
        public void visit(final ReasoningPlanNode theNode) {
            for (QueryTerm aTerm : theNode.getTerms()) {
                if (aTerm.isConstant()) {
                    mUniqueConstants.add(aTerm.getValue().value());
                }
            }
        }
    }
}
