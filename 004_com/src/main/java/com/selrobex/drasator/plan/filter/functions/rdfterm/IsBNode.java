/*
 * Tests whether the one argument of an expression is a blank node and answers with a boolean,
 * never with an error. The visitor hook and copy() let the planner walk and duplicate the node.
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
 * <p>Implementation of SPARQL 1.1 <a href="https://www.w3.org/TR/sparql11-query/#func-isBlank">isBlank</a> function</p>
 */
public final class IsBNode extends AbstractFunction implements RDFTermFunction {

    /**
     * Takes exactly one argument and is known by the single name IsBNode.
     */
    public IsBNode() {
        super(1, "IsBNode");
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
        // A null argument gives false, as does any IRI or literal.
        return ValueOrError.Boolean.of(aValue != null && aValue instanceof BNode);
    }

    @Override
    public void accept(ExpressionVisitor theVisitor) {
        theVisitor.visit(this);
    }

    @Override
    public IsBNode copy() {
        return new IsBNode(this);
    }
}
