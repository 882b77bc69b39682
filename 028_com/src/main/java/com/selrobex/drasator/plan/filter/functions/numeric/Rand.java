/*
 * Produces a uniformly distributed random double from zero, one or two numeric literal arguments,
 * drawing from the current thread's ThreadLocalRandom. The argument count selects the formula: no
 * arguments gives a value in [0, 1), one argument scales that by a maximum, and two arguments
 * shift and scale it between a minimum and a maximum. Non-numeric arguments yield Error.
 */
package com.selrobex.drasator.plan.filter.functions.numeric;

import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.selrobex.drasator.plan.filter.functions.LeviathanFunctions;
import com.google.common.collect.Range;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;
import com.drasator.stark.Values;

import java.util.List;
import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Returns a random value given zero to two parameters (in that order): a min
 * value and a max value.
 *
 */
public final class Rand extends AbstractFunction implements MathFunction {

	public Rand() {
		// The closed range 0 to 2 matches the three argument counts that the switch in
		// internalEvaluate handles.
		super(Range.closed(0, 2), "RAND", LeviathanFunctions.rnd.toString());
	}

	public Rand(final List<Expression> args) {
		this();
		setArgs(args);
	}

	private Rand(final Rand expr) {
		super(expr);
	}

	@Override
	public String toString() {
		return "RAND";
	}

	@Override
	protected ValueOrError internalEvaluate(final Value... args) {
		// ThreadLocalRandom.current() gives the calling thread its own generator, so concurrent
		// evaluations do not share one Random instance.
		final Random random = ThreadLocalRandom.current();

		switch(args.length) {
		case 0:
			return ValueOrError.General.of(Values.literal(random.nextDouble()));
		case 1:
			if (!assertNumericLiteral(args[0])) {
				return ValueOrError.Error;
			}
			final Literal aMax = (Literal) args[0];
			// With max 10 and a draw of 0.5 this gives 5.0; a negative max yields a value in (max,
			// 0].
			return ValueOrError.General.of(Values.literal(random.nextDouble() * Literal.doubleValue(aMax)));
		case 2:
			if (!assertNumericLiteral(args[0]) || !assertNumericLiteral(args[1])) {
				return ValueOrError.Error;
			}

			final Literal aMin = (Literal) args[0];
			final Literal aMax2 = (Literal) args[1];

			// The result is min + (max - min) * draw: min 2, max 6 and draw 0.25 give 2 + 4 * 0.25
			// = 3.0.
			return ValueOrError.General.of(Values.literal(Literal.doubleValue(aMin) + (Literal.doubleValue(aMax2) - Literal.doubleValue(aMin)) * random.nextDouble()));
		default:
			return ValueOrError.Error;
		}
	}

	@Override
	public String getOpString() {
		return "RAND";
	}

    @Override
    public void accept(final ExpressionVisitor v) {
        v.visit(this);
    }

    @Override
    public Rand copy() {
        return new Rand(this);
    }
}
