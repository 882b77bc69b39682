/*
 * Reads one element out of an array literal by a zero-based integer index and resolves it through
 * the solution's dictionary. Unlike the AbstractFunction subclasses, it extends
 * AbstractExpression, so evaluate does its own argument evaluation and type checking.
 */
package com.selrobex.drasator.plan.filter.functions.rdfterm;

import com.selrobex.common.rdf.model.ArrayLiteral;
import com.selrobex.drasator.plan.filter.AbstractExpression;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.ValueSolution;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.selrobex.drasator.plan.filter.functions.Function;
import com.google.common.collect.Lists;
import com.drasator.stark.Literal;

import java.util.List;

/**
 * Implementation of the indexing functionality of arrays: get the
 * {@code index} element from the ARRAY {@code value}.
 */
public class ArrayIndex extends AbstractExpression implements RDFTermFunction {

    public ArrayIndex() {
        super();
    }

    /**
     * The array expression must be the first argument and the index expression the second;
     * evaluate reads them by that position.
     */
    public ArrayIndex(Expression theLeft, Expression theRight) {
        this();
        mArgs = Lists.newArrayList(theLeft, theRight);
    }

    private ArrayIndex(ArrayIndex theExpr) {
        super(theExpr);
    }

    @Override
    public List<String> getNames() {
        return Lists.newArrayList(getName());
    }

    @Override
    public String getName() {
        return "tag:drasator:api:index";
    }

    @Override
    public Function copy() {
        return new ArrayIndex(this);
    }

    @Override
    public void accept(ExpressionVisitor theVisitor) {
        theVisitor.visit(this);
    }

    @Override
    public ValueOrError evaluate(ValueSolution theValueSolution) {

        List<Expression> args = getArgs();
        // Any argument count other than two gives an error before anything is evaluated.
        if (args.size() != 2) {
            return ValueOrError.Error;
        }

        // Both arguments are evaluated before either is checked, so an error in either one
        // produces the same plain error result.
        ValueOrError arg0 = args.get(0).evaluate(theValueSolution);
        ValueOrError arg1 = args.get(1).evaluate(theValueSolution);

        if (arg0.isError() || arg1.isError()) {
            return ValueOrError.Error;
        }

        // The first value must be an array literal and the second an integer literal; anything
        // else, such as a string index, is an error.
        if (!AbstractFunction.assertArrayLiteral(arg0.value()) || !AbstractFunction.assertIntegerLiteral(arg1.value())) {
            return ValueOrError.Error;
        }

        ArrayLiteral array = (ArrayLiteral) arg0.value();

        int index;
        // The label is parsed with Integer.valueOf, so a valid integer literal too large for an
        // int throws here and becomes an error.
        try {
            index = Integer.valueOf(((Literal) arg1.value()).label());
        }
        catch (NumberFormatException e) {
            return ValueOrError.Error;
        }

        // Only indexes from 0 to length minus one succeed: for a three-element array, index 2
        // returns the third entry, while 3 or -1 gives an error. The stored entry is turned into a
        // value through the dictionary.
        if (index >= 0 && array.getValues().length > index) {
            return ValueOrError.General.of(theValueSolution.getDictionary().getValue(array.getValues()[index]));
        }

        return ValueOrError.Error;
    }

}
