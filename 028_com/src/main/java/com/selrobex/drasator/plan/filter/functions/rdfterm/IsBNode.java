/*
 * Returns true exactly when the single argument is a blank node, and false for IRIs, literals and
 * null.
 */
package com.selrobex.drasator.plan.filter.functions.rdfterm;

import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.google.common.collect.Lists;
import com.drasator.stark.BNode;
import com.drasator.stark.Value;

/**
 * Expression used to determine if a value is a bnode.
 */
public final class IsBNode extends AbstractFunction implements RDFTermFunction {
    public IsBNode() {
        // Arity one, registered under both names.
        super(1, "isBlank", "IsBNode");
    }

    public IsBNode(Expression theArg) {
        this();
        setArgs(Lists.newArrayList(theArg));
    }

    private IsBNode(IsBNode theExpr) {
        super(theExpr);
    }

    @Override
    protected ValueOrError internalEvaluate(Value... theArgs) {
        Value aValue = theArgs[0];

        // A null argument yields false rather than an error.
        return ValueOrError.Boolean.of(aValue != null && aValue instanceof BNode);
    }

    @Override
    public void accept(ExpressionVisitor theVisitor) {
        theVisitor.visit(IsBNode.this);
    }

    @Override
    public IsBNode copy() {
        return new IsBNode(IsBNode.this);
    }
}
