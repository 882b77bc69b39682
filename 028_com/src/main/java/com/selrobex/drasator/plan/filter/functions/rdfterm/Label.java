package com.selrobex.drasator.plan.filter.functions.rdfterm;

import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;

import java.util.Collections;

import com.drasator.stark.Literal;
import com.drasator.stark.Value;
import com.drasator.stark.Values;

/**
 * The LABEL FILTER function
 */
public final class Label extends AbstractFunction implements RDFTermFunction {

    /**
     * Creates a new Label instance.  The resulting expression will need to have it's arguments
     * set via {@link #setArgs(java.util.List)} to be valid for evaluation.
     */
    public Label() {
        super(1, "Label");
    }

    /**
     * Creates a new Label instance with the given argument.
     */
    public Label(Expression theArg) {
        this();
        setArgs(Collections.singletonList(theArg));
    }

    private Label(Label theExpr) {
        super(theExpr);
    }

    @Override
    protected ValueOrError internalEvaluate(Value... theArgs) {
        Value aValue = theArgs[0];
        // An unbound argument passes through as null rather than raising an error.
        if (aValue == null) {
            return ValueOrError.Error;
        }
        if (aValue instanceof Literal) {
            Literal aLit = (Literal) aValue;
            // The result is a new plain literal made from the label, so the datatype and language
            // are dropped. For example, "5"^^xsd:int yields "5".
            return ValueOrError.General.of(Values.literal(aLit.label()));
        }
        // IRIs and blank nodes also yield no value (an error).
        return ValueOrError.Error;
    }

    public void accept(ExpressionVisitor theVisitor) {
        theVisitor.visit(this);
    }

    public Label copy() {
        return new Label(this);
    }
}
