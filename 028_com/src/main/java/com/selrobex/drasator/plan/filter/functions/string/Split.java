/*
 * Splits a string by a regex into an array of literals. The two or three argument expressions are
 * evaluated directly against the ValueSolution: the string, the separator pattern and an optional
 * integer limit. Each piece becomes a plain literal added to the solution's dictionary, and the
 * resulting ids form an ArrayLiteral. A wrong argument count, an error or wrong-typed argument, an
 * unparsable limit or a bad pattern all yield Error.
 */
package com.selrobex.drasator.plan.filter.functions.string;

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
import com.drasator.stark.Values;

import java.util.Arrays;
import java.util.List;
import java.util.regex.PatternSyntaxException;

/**
 * Extends AbstractExpression rather than AbstractFunction, so there is no declared arity; evaluate
 * checks the argument count itself and evaluates each argument on its own.
 */
public class Split extends AbstractExpression implements StringFunction {

    public Split() {
        super();
    }

    public Split(Expression theLeft, Expression theRight) {
        this();
        // Arguments are assigned to the field directly; only two can be given here, although
        // evaluate also accepts a third limit argument.
        mArgs = Lists.newArrayList(theLeft, theRight);
    }

    private Split(final Split theExpr) {
        super(theExpr);
    }

    @Override
    public String getName() {
        // This single name is also the only entry returned by getNames.
        return "tag:drasator:api:split";
    }

    @Override
    public List<String> getNames() {
        return Lists.newArrayList(getName());
    }

    @Override
    public Function copy() {
        return new Split(this);
    }

    @Override
    public void accept(ExpressionVisitor theVisitor) {
        theVisitor.visit(this);
    }

    @Override
    public ValueOrError evaluate(ValueSolution theValueSolution) {
        final List<Expression> args = this.getArgs();
        // Need two or three args (toSplit, splitBy, optional limit)
        if (args.size() < 2 || args.size() > 3) {
            return ValueOrError.Error;
        }

        // We need Literal results from evaluating args 1 and 2 for ease of use
        ValueOrError arg0 = args.get(0).evaluate(theValueSolution);
        ValueOrError arg1 = args.get(1).evaluate(theValueSolution);

        // If they had an error
        if(arg0.isError() || arg1.isError()) {
            return ValueOrError.Error;
        }

        // If they weren't both StringLiteral
        if(!(AbstractFunction.assertStringLiteral(arg0.value()) && AbstractFunction.assertStringLiteral(arg1.value()))) {
            return ValueOrError.Error;
        }

        // Get actual String values of the arguments
        String toSplit = ((Literal) arg0.value()).label();
        String splitBy = ((Literal) arg1.value()).label();

        // Extract limit
        int limit = 0;
        // Without a third argument the limit stays 0, which is String.split's default behavior.
        if (args.size() == 3) {
            ValueOrError arg2 = args.get(2).evaluate(theValueSolution);
            if (arg2.isError() || !AbstractFunction.assertIntegerLiteral(arg2.value())) {
                return ValueOrError.Error;
            }
            // Parse/cast the limit argument
            try {
                // The integer check does not bound the value, so a label outside int range makes
                // valueOf throw, and that throw is turned into Error.
                limit = Integer.valueOf(((Literal) arg2.value()).label());
            }
            catch (NumberFormatException e) {
                return ValueOrError.Error;
            }
        }

        try {
            // The separator is a regex. "a,b,," split by "," gives [a, b] with limit 0, since
            // trailing empties are dropped. A negative limit gives [a, b, "", ""], and limit 2
            // gives [a, "b,,"].
            String[] components = toSplit.split(splitBy, limit);

            // Each piece becomes a plain literal; the long returned by the dictionary's add is
            // what the array stores, not the literal itself.
            long[] ids =  Arrays.stream(components)
                    .map(Values::literal)
                    .mapToLong(theValueSolution.getDictionary()::add).toArray();

            return ValueOrError.General.of(new ArrayLiteral(ids));
        }
        // An invalid splitBy pattern yields an error value
        catch (PatternSyntaxException e) {
            return ValueOrError.Error;
        }
    }
}
