/*
 * Estimates the fraction of rows a filter expression lets through, for use when building a query
 * plan. estimateSelectivity walks the expression tree with a fresh visitor. Each visit method
 * stores its estimate in the shared field mSelectivity, and composite nodes get their children's
 * estimates through selectivity(), which saves and restores that field around each nested visit.
 * Comparisons between a variable and a constant consult the index's triple pattern statistics,
 * using PlanVarInfo to learn whether the variable sits in subject, predicate or object position.
 * Other cases fall back to fixed guesses such as 0.5, 0.1 or 0.01.
 */
package com.selrobex.drasator.plan;

import com.selrobex.drasator.index.ID;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.statistics.TriplePatternStatistics;
import com.selrobex.drasator.plan.filter.BaseExpressionVisitor;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.LiteralComparator;
import com.selrobex.drasator.plan.filter.ProvidesLong;
import com.selrobex.drasator.plan.filter.expr.And;
import com.selrobex.drasator.plan.filter.expr.Coalesce;
import com.selrobex.drasator.plan.filter.expr.Compare;
import com.selrobex.drasator.plan.filter.expr.Constant;
import com.selrobex.drasator.plan.filter.expr.DefaultCompare;
import com.selrobex.drasator.plan.filter.expr.Exists;
import com.selrobex.drasator.plan.filter.expr.If;
import com.selrobex.drasator.plan.filter.expr.In;
import com.selrobex.drasator.plan.filter.expr.Not;
import com.selrobex.drasator.plan.filter.expr.Or;
import com.selrobex.drasator.plan.filter.expr.Root;
import com.selrobex.drasator.plan.filter.expr.SameTerm;
import com.selrobex.drasator.plan.filter.expr.Variable;
import com.selrobex.drasator.plan.filter.functions.string.Contains;
import com.selrobex.drasator.plan.filter.functions.string.ContainsIgnoreCase;
import com.selrobex.drasator.plan.filter.functions.string.EndsWith;
import com.selrobex.drasator.plan.filter.functions.string.EqualsIgnoreCase;
import com.selrobex.drasator.plan.filter.functions.string.Regex;
import com.selrobex.drasator.plan.filter.functions.string.StartsWith;
import com.selrobex.drasator.plan.filter.functions.string.StringFunction;
import com.drasator.stark.impl.BooleanLiteral;

public final class FilterSelectivityEstimator extends BaseExpressionVisitor {

    /**
     * A new estimator per call keeps one estimate's state apart from another's. The result is
     * whatever the root visit leaves in mSelectivity, so an expression whose visit sets nothing
     * yields the initial 1.0.
     */
    static double estimateSelectivity(IndexReader theReader, PlanVarInfo theInfo, Expression theValueProvider) {
        FilterSelectivityEstimator aEstimator = new FilterSelectivityEstimator(theReader, theInfo);
        theValueProvider.accept(aEstimator);
        return aEstimator.mSelectivity;
    }

    /**
     * the estimated selectivity of the expression
     */
    private double mSelectivity = 1.0;

    /**
     * May be null, in which case variable-equals-constant estimates fall back to 0.5.
     */
    private final PlanVarInfo mVarInfo;

    private final IndexReader mReader;

    private FilterSelectivityEstimator(IndexReader theReader, PlanVarInfo theVarInfo) {
        mReader = theReader;
        mVarInfo = theVarInfo;
    }

    /**
     * Resets the field to 1.0 before visiting, so a child that sets nothing counts as
     * unrestrictive. It then restores the caller's value, so the nested visit cannot overwrite an
     * estimate still being built.
     */
    private double selectivity(Expression theNode) {
        double aCurr = mSelectivity;
        mSelectivity = 1.0;
        theNode.accept(this);
        double aResult = mSelectivity;
        mSelectivity = aCurr;
        return aResult;
    }

    /**
     * Any expression type without its own visit method here is guessed to keep half the rows.
     */
    @Override
    protected void defaultVisit(Expression theProvider) {
        mSelectivity = 0.5;
    }

    /**
     * Variables, constants, Coalesce and Exists set nothing, so they keep the current value, which
     * is 1.0 when reached through selectivity().
     */
    @Override
    public void visit(Variable theExpr) {

    }

    @Override
    public void visit(Constant theExpr) {

    }

    /**
     * Complement of the argument's estimate; for example, NOT over a Contains call gives 1.0 -
     * 0.01 = 0.99.
     */
    @Override
    public void visit(Not theExpr) {
        mSelectivity = 1.0 - selectivity(theExpr.getArg());
    }

    /**
     * SameTerm is estimated exactly like an equality comparison of its first two arguments.
     */
    @Override
    public void visit(SameTerm theExpr) {
        mSelectivity = comparisonSelectivity(theExpr.getArgs().get(0), theExpr.getArgs().get(1), Compare.Op.EQ);
    }

    /**
     * Only plain constants and variables are examined; any other operand, such as a nested
     * function call, gives 0.5. Constants are read as long index values and variables by their
     * integer name, so the casts below rely on the Expressions checks above.
     */
    private double comparisonSelectivity(Expression theLeft, Expression theRight, Compare.Op theOp) {
        boolean aLeftIsConstant = Expressions.isConstant(theLeft);
        boolean aRightIsConstant = Expressions.isConstant(theRight);
        boolean aLeftIsVar = Expressions.isVariable(theLeft);
        boolean aRightIsVar = Expressions.isVariable(theRight);

        if (!((aLeftIsConstant || aLeftIsVar) && (aRightIsConstant || aRightIsVar))) {
            return 0.5;
        }

        // Two constants decide the comparison outright and give 1.0 or 0.0. EQ and NE compare the
        // long values, while ordering operators evaluate the comparison with the extended literal
        // comparator.
        if (aLeftIsConstant && aRightIsConstant) {
            long aLeftIndex = ((ProvidesLong) theLeft).longValue(null);
            long aRightIndex = ((ProvidesLong) theRight).longValue(null);

            switch (theOp) {
                case EQ:
                    return (aLeftIndex == aRightIndex) ? 1.0 : 0.0;
                case GT:
                case GTE:
                case LT:
                case LTE:
                    return (DefaultCompare.isTrue(null, theOp, theLeft, theRight, LiteralComparator.EXTENDED).isTrue() ? 1.0 : 0.0);
                case NE:
                    return (aLeftIndex == aRightIndex) ? 0.0 : 1.0;
                default:
                    return 0.0;
            }
        }
        else if (!aLeftIsConstant && !aRightIsConstant) {
            return 0.5;
        }
        // one is a variable and one is a constant.
        else {
            // Operand order does not matter: "?x = 5" and "5 = ?x" produce the same variable and
            // constant.
            int aVar = Expressions.isVariable(theLeft) ? ((Variable) theLeft).getName() : ((Variable) theRight).getName();
            long aConst = Expressions.isVariable(theLeft) ? ((ProvidesLong) theRight).longValue(null) : ((ProvidesLong) theLeft).longValue(null);
            // Range comparisons get a fixed 0.01. NE is the complement of the equality estimate,
            // so an equality estimate of 0.05 gives 0.95.
            switch (theOp) {
                case EQ:
                    return estimateVarEqualsConstantSelectivity(aVar, aConst);
                case GT:
                case GTE:
                case LT:
                case LTE:
                    return .01;
                case NE:
                    return 1.0 - estimateVarEqualsConstantSelectivity(aVar, aConst);
                default:
                    return 0.0;
            }

        }

    }

    /**
     * Conjunction takes the smaller child estimate rather than the product: children at 0.01 and
     * 0.5 give 0.01.
     */
    @Override
    public void visit(And theExpr) {
        mSelectivity = Math.min(selectivity(theExpr.getFirstArg()), selectivity(theExpr.getSecondArg()));
    }

    /**
     * Disjunction takes the larger child estimate: children at 0.1 and 0.01 give 0.1.
     */
    @Override
    public void visit(Or theExpr) {
        mSelectivity = Math.max(selectivity(theExpr.getFirstArg()), selectivity(theExpr.getSecondArg()));
    }

    @Override
    public void visit(Compare theExpr) {
        mSelectivity = comparisonSelectivity(theExpr.getFirstArg(), theExpr.getSecondArg(), theExpr.getOp());
    }

    /**
     * Only the condition of the If is estimated; the other arguments are not visited.
     */
    @Override
    public void visit(If theIf) {
        mSelectivity = selectivity(theIf.getFirstArg());
    }

    @Override
    public void visit(Coalesce theExpr) {

    }

    @Override
    public void visit(Exists theExists) {

    }

    /**
     * Estimates each list member as an equality with the tested expression and keeps the largest.
     * Members estimated at 0.02 and 0.3 give 0.3, and an empty list gives 0.
     */
    @Override
    public void visit(In theExpr) {
        double aSel = 0;
        for (Expression aProvider : theExpr.getExprList()) {
            double aValSel = comparisonSelectivity(theExpr.getExpr(), aProvider, Compare.Op.EQ);
            if (aValSel > aSel) {
                aSel = aValSel;
            }
        }
        mSelectivity = aSel;
    }

    /**
     * EqualsIgnoreCase counts as equality on its two arguments. Contains, ContainsIgnoreCase,
     * Regex and EndsWith get 0.01, StartsWith gets 0.1, and other string functions go to the base
     * visitor.
     */
    @Override
    public void visit(StringFunction theExpr) {
        if (theExpr instanceof EqualsIgnoreCase) {
            mSelectivity = comparisonSelectivity(theExpr.getArgs().get(0),
                                                 theExpr.getArgs().get(1),
                                                 Compare.Op.EQ);
        }
        else if (theExpr instanceof Contains || theExpr instanceof ContainsIgnoreCase || theExpr instanceof Regex
                || theExpr instanceof EndsWith) {
            mSelectivity = .01;
        }
        else if (theExpr instanceof StartsWith) {
            mSelectivity = 0.1;
        }
        else {
            super.visit(theExpr);
        }
    }

    /**
     * Visits the argument directly rather than through selectivity(), so the argument's estimate
     * becomes this node's estimate.
     */
    @Override
    public void visit(Root theExpr) {
        theExpr.getArg().accept(this);
    }

    /**
     * Three distinct pattern variables fill the positions of a triple pattern that are not bound
     * to the constant.
     */
    static final QueryTerm one = Expressions.variable(1);
    static final QueryTerm two = Expressions.variable(2);
    static final QueryTerm three = Expressions.variable(3);

    /**
     * Divides the statistics' estimated match count by the reader's estimated size; the pattern
     * puts the constant in the variable's position, so 50 matches over 1000 gives 0.05. Role
     * checks run in the order subject, predicate, object. A variable in none of those roles has
     * the constant passed as the graph argument.
     */
    private double estimateVarEqualsConstantSelectivity(int theVar, long theConst) {
        long aSize = mReader.estimatedSize();
        QueryTerm aConstant = Expressions.constant(BooleanLiteral.TRUE, theConst);

        // An empty index yields 0.0 before any division by the size.
        if (aSize == 0) {
            return 0.0;
        }
        else if (mVarInfo == null) {
            return 0.5;
        }

        TriplePatternStatistics aStats = mReader.getStatistics().getTriplePatternStatistics();

        if (mVarInfo.isSubject(theVar)) {
            return aStats.estimate(mReader, aConstant, one, two, ID.ALL_GRAPHS).value() / (double) aSize;
        }
        else if (mVarInfo.isPredicate(theVar)) {
            return aStats.estimate(mReader, one, aConstant, two, ID.ALL_GRAPHS).value() / (double) aSize;
        }
        else if (mVarInfo.isObject(theVar)) {
            return aStats.estimate(mReader, one, two, aConstant, ID.ALL_GRAPHS).value() / (double) aSize;
        }


        return aStats.estimate(mReader, one, two, three, new long[]{theConst}).value() / (double) aSize;
    }

}
