/*
 * Default expression visitor that walks an expression tree bottom-up. For node kinds with operands
 * it visits every operand first and then hands the node itself to defaultVisit. ErrorExpression,
 * Exists, Variable and Constant go straight to defaultVisit without descending. A subclass that
 * overrides only defaultVisit sees every reached node after its operands, while overriding a
 * specific visit method replaces both the descent and the callback for that kind.
 */
package com.selrobex.drasator.plan.filter;

import com.selrobex.drasator.plan.aggregates.Aggregate;
import com.selrobex.drasator.plan.filter.expr.And;
import com.selrobex.drasator.plan.filter.expr.Bound;
import com.selrobex.drasator.plan.filter.expr.Coalesce;
import com.selrobex.drasator.plan.filter.expr.Compare;
import com.selrobex.drasator.plan.filter.expr.Constant;
import com.selrobex.drasator.plan.filter.expr.ErrorExpression;
import com.selrobex.drasator.plan.filter.expr.Exists;
import com.selrobex.drasator.plan.filter.expr.If;
import com.selrobex.drasator.plan.filter.expr.In;
import com.selrobex.drasator.plan.filter.expr.Not;
import com.selrobex.drasator.plan.filter.expr.Or;
import com.selrobex.drasator.plan.filter.expr.Root;
import com.selrobex.drasator.plan.filter.expr.SameTerm;
import com.selrobex.drasator.plan.filter.expr.Variable;
import com.selrobex.drasator.plan.filter.functions.UserDefinedFunction;
import com.selrobex.drasator.plan.filter.functions.cast.CastFunction;
import com.selrobex.drasator.plan.filter.functions.datetime.DateTimeFunction;
import com.selrobex.drasator.plan.filter.functions.hash.HashFunction;
import com.selrobex.drasator.plan.filter.functions.numeric.MathFunction;
import com.selrobex.drasator.plan.filter.functions.rdfterm.RDFTermFunction;
import com.selrobex.drasator.plan.filter.functions.string.StringFunction;

public class BaseExpressionVisitor implements ExpressionVisitor {

    /**
     * The walk is post-order: for And(a, Not(b)), defaultVisit is reached in the order a, b, Not,
     * And. Passing this to accept keeps the same visitor, and any state it holds, across the whole
     * tree.
     */
    protected void visitWithArgs(Expression theExpression) {
        for (Expression aArg : theExpression.getArgs()) {
            aArg.accept(this);
        }
        defaultVisit(theExpression);
    }

    /**
     * It does nothing here, so an unmodified instance traverses the tree without effect.
     */
    protected void defaultVisit(Expression theExpr) {

    }

    @Override public void visit(ErrorExpression theExpr) { defaultVisit(theExpr); }
    @Override public void visit(In theExpr) { visitWithArgs(theExpr); }
    /**
     * The operands of Exists are not walked by this visitor.
     */
    @Override public void visit(Exists theExpr) { defaultVisit(theExpr); }
    @Override public void visit(Coalesce theExpr) { visitWithArgs(theExpr); }
    @Override public void visit(If theExpr) { visitWithArgs(theExpr); }
    @Override public void visit(Variable theProvider) { defaultVisit(theProvider); }
    @Override public void visit(Constant theExpr) { defaultVisit(theExpr); }
    @Override public void visit(Not theExpr) { visitWithArgs(theExpr); }
    @Override public void visit(SameTerm theExpr) { visitWithArgs(theExpr); }
    @Override public void visit(Bound theExpr) { visitWithArgs(theExpr); }
    @Override public void visit(And theExpr) { visitWithArgs(theExpr); }
    @Override public void visit(Or theExpr) { visitWithArgs(theExpr); }
    @Override public void visit(Compare theExpr) { visitWithArgs(theExpr); }
    @Override public void visit(Root theExpr) { visitWithArgs(theExpr); }
    @Override public void visit(CastFunction theExpr) { visitWithArgs(theExpr); }
    @Override public void visit(DateTimeFunction theExpr) { visitWithArgs(theExpr); }
    @Override public void visit(HashFunction theExpr) { visitWithArgs(theExpr); }
    @Override public void visit(MathFunction theExpr) { visitWithArgs(theExpr); }
    @Override public void visit(RDFTermFunction theExpr) { visitWithArgs(theExpr); }
    @Override public void visit(StringFunction theExpr) { visitWithArgs(theExpr); }
    /**
     * Aggregates and user-defined functions are handled like any other node that has operands.
     */
    @Override public void visit(Aggregate theAggregate) { visitWithArgs(theAggregate); }
    @Override public void visit(UserDefinedFunction theFunction) { visitWithArgs(theFunction); }

}
