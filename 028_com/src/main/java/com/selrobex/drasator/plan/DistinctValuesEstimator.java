package com.selrobex.drasator.plan;

import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.statistics.SelectivityStatistics;
import com.selrobex.drasator.index.statistics.SinglePropertyStatistics;
import com.selrobex.drasator.plan.filter.BaseExpressionVisitor;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.expr.Constant;
import com.selrobex.drasator.plan.filter.expr.Variable;
import com.google.common.collect.Iterables;

import java.util.function.ToDoubleBiFunction;

import org.apache.commons.lang3.mutable.MutableDouble;

/**
 *
 * Estimates the number of unique values that a variable might take.  This
 * is used, e.g., in group by estimation,where we might be grouping by a
 * particular variable, and used it join estimation, where the number of
 * variable we join with depends on how distinct the join variable(s) are.
 *
 *
 */
public abstract class DistinctValuesEstimator extends ReturnValuePlanNodeVisitor<Double> {
    /**
     * The variable for which we are estimating the number of distinct values
     */
    protected final int mVar;
    /**
     * The root of the tree in which we are looking for the distinct values
     */
    protected final PlanNode mNode;

    /**
     * Construct a new estimator for a variable and a node
     * @param theVar the variable for which to estimate the number of distinct values
     * @param theNode the root of the tree to search for the distinct values of the variable
     */
    public DistinctValuesEstimator(int theVar, PlanNode theNode) {
        mVar = theVar;
        mNode = theNode;
    }

    /**
     * Estimate the number of distinct values for the variable given the constructor arguments and return it
     * @return an estimate of the number of distinct values for the variable
     */
    public double estimate() {
        // Distinct values can never exceed the row count, so a known root cardinality seeds the
        // upper bound. MAX_VALUE means "nothing known yet", and every later step only lowers it
        // with min.
        mValue = mNode.getCardinality().isKnown()? mNode.getCardinality().value() : Double.MAX_VALUE;
        return computeValue(mNode);
    }

    /**
     * MINUS only removes rows from its left side, so the left side alone bounds the values.
     */
    @Override
    public void visit(MinusPlanNode theNode) {
        // look only on the left
        theNode.getLeft().accept(this);
    }

    @Override
    protected void unaryVisit(UnaryPlanNode theNode) {

       // An argument that never mentions the variable adds nothing, so the current estimate is
       // kept as is.
       if (theNode.getArg().getAllVars().contains(mVar)){

           theNode.getArg().accept(this);
       }

    }

    @Override
    protected void naryVisit(NaryPlanNode theNode) {
        for (PlanNode aChild : theNode.getChildNodes()) {
            // Each child starts from MAX_VALUE so it is not capped by earlier children. The result
            // is the smallest of the children's estimates and the prior value.
            final double aVal = mValue;
            mValue = Double.MAX_VALUE;
            aChild.accept(this);
            mValue = Math.min(aVal, mValue);
        }
    }

    @Override
    public void visit(BindPlanNode theNode) {

        Expression expr = theNode.getBindings().get(mVar);

        // A constant binding yields exactly one distinct value.
        if (expr instanceof Constant){
            mValue = 1.0;
        }
        else if (expr != null) {
            //we have local bindings and the estimation can be based on that
            mValue = countCombinations(expr, theNode);
        }
        else {
            //we have no bindings
            theNode.getArg().accept(this);
        }
    }

    @Override
    public void visit(ProjectionPlanNode theNode) {

        Projection projection = theNode.getProjection();

        if (!projection.isMultiplexed()) {
            // A non-multiplexed projection holds exactly one projection expression.
            assert Iterables.size(projection) == 1;

            ProjectionExpression pe = (ProjectionExpression) projection.iterator().next();

            for (ProjectionElement<?> pElem : pe) {

                // A constant target stops here without descending. A non-trivial source expression
                // is estimated from its own variables.
                if (pElem.getProjectionTarget() == mVar && pElem.getProjectionSource() instanceof Constant ) {
                    mValue = 1.0;
                    return;
                }
                else if (pElem.getProjectionTarget() == mVar && !pElem.getProjectionSource().equals(Expressions.variable(mVar))) {
                     //we have local bindings and the estimation can be based on that
                    mValue = countCombinations(pElem.getProjectionSource(), theNode); // count combinations
                    break;
                }
            }
        }
        super.visit(theNode);
    }

    private double countCombinations (Expression expr, UnaryPlanNode root) {
        final MutableDouble combined = new MutableDouble(1);

        expr.accept(new BaseExpressionVisitor() {
            @Override
            public void visit(Variable inVar) {
                // The result is the product of the distinct counts of every variable in the
                // expression, e.g. ?a with 10 and ?b with 5 gives 50. An expression without
                // variables gives 1. For the variable being estimated, the search starts below
                // this node; starting at this node would reach the same binding again and recurse
                // without end.
                combined.setValue(combined.doubleValue() * estimate(inVar.getName(), inVar.getName() == mVar? root.getArg() : root)); // this makes sure that the previous local bindings do not overwrite the current one being considered
            }
        });
        return combined.doubleValue();
    }

    @Override
    public void visit(UnionPlanNode theNode) {
        binaryVisit(theNode, Double::sum);
    }

    @Override
    public void visitJoin(JoinPlanNode theNode) {
        binaryVisit(theNode, Math::min);
    }

    /**
     * MAX_VALUE on one side means nothing is known there, so only the other side is used. If both
     * are unknown, the prior value stays.
     */
    private void binaryVisit(BinaryPlanNode theNode, ToDoubleBiFunction<Double, Double> theCombiner) {
        final double aVal = mValue;
        mValue = Double.MAX_VALUE;
        theNode.getLeft().accept(this);
        double aLeft = mValue;
        mValue = Double.MAX_VALUE;
        theNode.getRight().accept(this);
        double aRight = mValue;

        if (aLeft == Double.MAX_VALUE) {
            // nothing is known from the left.  use the previous val and the right
            mValue= Math.min(aVal, aRight);
        }
        else if (aRight == Double.MAX_VALUE) {
            mValue= Math.min(aVal, aLeft);
        }
        else {
            // A union can hold values from either side, so left 10 and right 4 give 14. A join
            // keeps only values on both sides, so it gives 4. Either result is still capped by the
            // prior value.
            mValue= Math.min(aVal, theCombiner.applyAsDouble(aLeft, aRight));
        }
    }

    @Override
    public void visit(PropertyPathPlanNode theNode) {
        theNode.getPath().accept(this);
    }

    @Override
    public void visit(ValuesPlanNode theNode) {
        if (theNode.getVars().contains(mVar)) {
            // Unbound entries are counted as one distinct value.
            mValue=Math.min(mValue, theNode.getBindings().stream()
                                                         .map(bs -> bs.get(mVar))
                                                         .distinct()
                                                         .count());
        }
    }

    @Override
    public void visit(ScanNode theScan) {
        // if the context of the scan is the variable we're looking for, then either the number
        // of distinct contexts, or the number of matches, whichever is lower
        QueryTerm aContext = theScan.getContext();
        // The context variable is capped by the number of distinct contexts, which is the size of
        // the C index.
        if (aContext != null && aContext.isVariable() && theScan.getContext().getName() == mVar) {
            mValue=Math.min(mValue, getDistinctContexts());
        }

        if (theScan.getPredicate().isVariable() && theScan.getPredicate().getName() == mVar) {
            mValue=Math.min(mValue, getDistinctPredicates());
        }

        // Property statistics are only looked up for a constant predicate.
        if (theScan.getPredicate().isConstant()) {
            SelectivityStatistics aStatistics = getIndexReader().getStatistics();

            SinglePropertyStatistics aStats = aStatistics.getPropertyStatistics().forProperty(theScan.getPredicate().getIndex());

            if (theScan.getSubject().getName() == mVar) {
                // With a constant object, or no statistics for the property, the scan's own
                // cardinality is the bound. Otherwise it is the property's domain size.
                if (theScan.getObject().isConstant() || aStats.getSize() <= 0) {
                    mValue=Math.min(mValue, theScan.getCardinality().value());
                }
                else {
                    mValue=Math.min(mValue, aStats.getDomainSize());
                }
            }

            if (theScan.getObject().getName() == mVar) {
                // This mirrors the subject case, using the property's range size.
                if (theScan.getSubject().isConstant() || aStats.getSize() <= 0) {
                    mValue=Math.min(mValue, theScan.getCardinality().value());
                }
                else {
                    mValue=Math.min(mValue, aStats.getRangeSize());
                }
            }
        }
    }

    long getDistinctPredicates() {
        return getIndexReader().getStatistics().getIndexSizeStatistics().getIndexSize(getIndexReader(), IndexOrder.P_NOC);
    }

    long getDistinctContexts() {
          return getIndexReader().getStatistics().getIndexSizeStatistics().getIndexSize(getIndexReader(), IndexOrder.C);
    }

    /**
     * This is a recursive estimation. The initial estimation uses all the nodes. This is a recursive
     * call in order to uses results from the previous nodes.
     */
    protected abstract double estimate(int theVar, PlanNode theNode);

    protected abstract IndexReader getIndexReader();

    /**
     * Estimate the number of distinct values for the given variable, looking in the given tree,
     * with the given statistics, and return that estimate
     * @param theVar the variable to estimate the number of distinct values of
     * @param theNode the root of the tree to search for the variable
     * @param theReader the index reader providing the statistics
     * @return an estimate of the number of distinct values for the variable in the tree
     */
    public static double estimate(int theVar, PlanNode theNode, IndexReader theReader) {
        return new DistinctValuesEstimator(theVar, theNode) {
            @Override
            protected double estimate(int theNewVar, PlanNode theNewNode) {
                // Each recursive estimate builds a fresh estimator over the same reader.
                return  estimate(theNewVar, theNewNode, theReader);
            }

            @Override
            protected IndexReader getIndexReader() {
                return theReader;
            }
        }.estimate();
    }
}
