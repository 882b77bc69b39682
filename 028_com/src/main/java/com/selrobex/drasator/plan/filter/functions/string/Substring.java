package com.selrobex.drasator.plan.filter.functions.string;

import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.selrobex.drasator.plan.filter.functions.XPathFunctions;
import com.google.common.collect.Range;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;
import com.drasator.stark.Values;

import java.util.List;

/**
 * <p>Returns a substring of a string literal.  The start position is 1-based; the optional third argument
 * is the length of the substring.</p>
 *
 */
public final class Substring extends AbstractFunction implements StringFunction {

    /**
     * <p>Constructor.</p>
     * 
     */
	public Substring() {
		super(Range.closed(2, 3),
              "SUBSTR",
			  XPathFunctions.substring.toString(),
              "http://www.w3.org/2003/11/swrlb#substring");
	}

    /**
     * <p>Constructor.</p>
     * 
     * @param theArgs   the arguments
     */
	public Substring(final List<Expression> theArgs) {
		this();
		setArgs(theArgs);
	}

    /**
     * <p>Constructor.</p>
     * 
     * @param theExpr   the expression to copy
     */
	private Substring(final Substring theExpr) {
		super(theExpr);
	}

    /**
     * {@inheritDoc}
     */
	@Override
	protected ValueOrError internalEvaluate(final Value... theArgs) {

		if (!assertStringLiteral(theArgs[0])) {
			return ValueOrError.Error;
		}

        Literal aSource = (Literal) theArgs[0];
        String aResult = aSource.label();
        // Positions and lengths count characters, not UTF-16 code units.
        final int aChars = aResult.codePointCount(0, aResult.length());

        try {
            // SPARQL positions are 1-based, so one is subtracted before rounding. SUBSTR("hello",
            // 2, 3) gives start 1 and length 3, so the end index is 4 and the result is "ell".
            double theStart = roundIfPossible(Literal.doubleValue((Literal) theArgs[1]) - 1);
            // Without a length argument, the length is unbounded, so the end index is clamped to
            // the label length below and SUBSTR("foobar", -4) gives "foobar".
            double theLength = roundIfPossible(theArgs.length == 3 ? Literal.doubleValue((Literal) theArgs[2]) : Double.POSITIVE_INFINITY);

            // Per the spec, if the start + length are NaN then return the empty string.
            double finalIndex = theStart + theLength;
            if (!Double.isNaN(finalIndex)) {
                // Clamp the end index to the label length. A start of -Infinity with an infinite
                // length sums to NaN and falls through to the empty result.
                finalIndex = finalIndex <= aChars ? theStart + theLength : aChars;
            }

            // An empty result comes from an empty source, a NaN end index, a start past the
            // end, or an end before the first character. SUBSTR("abc", 9) gives start 8 and end 3,
            // so the result is empty.
            if (aSource.label().equals("") || Double.isNaN(finalIndex) || theStart > finalIndex || finalIndex < 0) {
                aResult = "";
            } else if (theStart > 0) {
                aResult = aResult.substring(aResult.offsetByCodePoints(0, (int) theStart), aResult.offsetByCodePoints(0, (int) finalIndex));
            } else {
                // A start at or before position 1 cuts from index 0. SUBSTR("hello", 0, 3) gives
                // start -1 and end 2, so the result is "he".
                aResult = aResult.substring(0, aResult.offsetByCodePoints(0, (int) finalIndex));
            }

            // The result keeps the source's language tag, or else its datatype.
            if (Literal.isLanguageLiteral(aSource)) {
                return ValueOrError.General.of(Values.literal(aResult, aSource.lang().get()));
            }
            return ValueOrError.General.of(Values.literal(aResult, aSource.datatype()));
        } catch (Exception e) {
            return ValueOrError.Error;
        }
	}

    /**
     * Round a non-NaN, non-infinite double.
     *
     * @param arg value to round
     */
    private double roundIfPossible(final Double arg) {
        // Double.equals treats NaN as equal to NaN. Infinities are returned unchanged, because
        // Math.round would clamp them to Long bounds.
        if (arg.equals(Double.NaN) || arg.isInfinite()) {
            return arg;
        }
        return Math.round(arg);
    }

    /**
     * {@inheritDoc}
     */
	@Override
	public void accept(final ExpressionVisitor theVisitor) {
		theVisitor.visit(this);
	}

    /**
     * {@inheritDoc}
     */
	@Override
	public Substring copy() {
		return new Substring(this);
	}
}
