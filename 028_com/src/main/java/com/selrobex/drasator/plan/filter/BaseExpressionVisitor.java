/*
 * Default ExpressionVisitor that walks an expression tree depth-first, visiting a node's arguments
 * before the node itself. Each visit method either routes to visitWithArgs, which recurses into
 * the children and then calls defaultVisit, or calls defaultVisit directly, so that node's
 * children are not walked. Subclasses can override defaultVisit to act on every reached node in
 * post-order. They can also override single visit methods to change how one node type is handled.
 */
package com.selrobex.drasator.plan.filter;

import com.selrobex.drasator.plan.EmbeddedTriplePattern;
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
import com.selrobex.drasator.plan.filter.functions.internal.Id;
import com.selrobex.drasator.plan.filter.functions.numeric.MathFunction;
import com.selrobex.drasator.plan.filter.functions.rdfterm.GetStatement;
import com.selrobex.drasator.plan.filter.functions.rdfterm.RDFTermFunction;
import com.selrobex.drasator.plan.filter.functions.string.StringFunction;

public class BaseExpressionVisitor implements ExpressionVisitor {

    /**
     * Children are visited through accept, so double dispatch reaches the subclass's overrides for
     * each child type. The parent's defaultVisit runs only after all its children return, which
     * gives post-order.
     */
    protected void visitWithArgs(Expression theExpression) {
        for (final Expression aArg : theExpression.getArgs()) {
            aArg.accept(this);
        }
        defaultVisit(theExpression);
    }

    /**
     * A no-op here, so a plain instance walks the tree with no effect; subclasses hook in by
     * overriding it.
     */
    protected void defaultVisit(Expression theExpr) {}

    @Override
    public void visit(ErrorExpression theExpr) {
        defaultVisit(theExpr);
    }

    @Override
    public void visit(In theExpr) {
        visitWithArgs(theExpr);
    }

    @Override
    public void visit(Exists theExpr) {
        defaultVisit(theExpr);
    }

    @Override
    public void visit(Coalesce theExpr) {
        visitWithArgs(theExpr);
    }

    @Override
    public void visit(If theExpr) {
        visitWithArgs(theExpr);
    }

    @Override
    public void visit(Variable theProvider) {
        defaultVisit(theProvider);
    }

    @Override
    public void visit(Constant theExpr) {
        defaultVisit(theExpr);
    }

    @Override
    public void visit(Not theExpr) {
        visitWithArgs(theExpr);
    }

    @Override
    public void visit(SameTerm theExpr) {
        visitWithArgs(theExpr);
    }

    @Override
    public void visit(Bound theExpr) {
        visitWithArgs(theExpr);
    }

    @Override
    public void visit(And theExpr) {
        visitWithArgs(theExpr);
    }

    @Override
    public void visit(Or theExpr) {
        visitWithArgs(theExpr);
    }

    @Override
    public void visit(Compare theExpr) {
        visitWithArgs(theExpr);
    }

    @Override
    public void visit(Root theExpr) {
        visitWithArgs(theExpr);
    }

    @Override
    public void visit(CastFunction theExpr) {
        visitWithArgs(theExpr);
    }

    @Override
    public void visit(DateTimeFunction theExpr) {
        visitWithArgs(theExpr);
    }

    @Override
    public void visit(HashFunction theExpr) {
        visitWithArgs(theExpr);
    }

    @Override
    public void visit(MathFunction theExpr) {
        visitWithArgs(theExpr);
    }

    @Override
    public void visit(RDFTermFunction theExpr) {
        visitWithArgs(theExpr);
    }

    @Override
    public void visit(StringFunction theExpr) {
        visitWithArgs(theExpr);
    }

    @Override
    public void visit(Aggregate theAggregate) {
        visitWithArgs(theAggregate);
    }

    @Override
    public void visit(GetStatement expr) {
        visitWithArgs(expr);
    }

    @Override
    public void visit(UserDefinedFunction theFunction) {
        visitWithArgs(theFunction);
    }

    @Override
    public void visit(Id theId) {
        visitWithArgs(theId);
    }

    @Override
    public void visit(EmbeddedTriplePattern theExpr) {
        visitWithArgs(theExpr);
    }
}
