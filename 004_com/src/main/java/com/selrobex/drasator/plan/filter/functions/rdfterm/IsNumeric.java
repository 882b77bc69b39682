package com.selrobex.drasator.plan.filter.functions.rdfterm;

import com.selrobex.drasator.plan.filter.EvalUtil;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.google.common.collect.Lists;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;
import com.drasator.stark.XMLDatatypes;

/**
 * <p>Implementation of the SPARQL 1.1 <a href="https://www.w3.org/TR/sparql11-query/#operatorMapping">isNumeric</a>
 * function.
 * </p>
 */
public final class IsNumeric extends AbstractFunction implements RDFTermFunction {

    public IsNumeric() {
        super(1, "IsNumeric");
    }

    public IsNumeric(Expression theArg) {
        this();
        setArgs(Lists.newArrayList(theArg));
    }

    private IsNumeric(IsNumeric theExpr) {
        super(theExpr);
    }

    @Override
    protected ValueOrError internalEvaluate(Value... theArgs) {
        Value aValue = theArgs[0];
        // Null and non-literal values fall through to false.
        if (aValue instanceof Literal) {
            Literal aLiteral = (Literal) aValue;
            // Both checks must pass. A literal with a numeric datatype but a label that is not of
            // that datatype, such as "abc" or "1.5"^^xsd:integer, gives false, not an error.
            if (EvalUtil.isNumericDatatype(aLiteral.datatype()) && XMLDatatypes.isValidValue(aLiteral.label(), aLiteral.datatype())) {
                return ValueOrError.Boolean.True;
            }
        }
        // This function never returns an error value.
        return ValueOrError.Boolean.False;
    }

    @Override
    public void accept(ExpressionVisitor theVisitor) {
        theVisitor.visit(this);
    }

    @Override
    public IsNumeric copy() {
        return new IsNumeric(this);
    }
}
