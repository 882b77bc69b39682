/*
 * Evaluates a comparison between two expressions against a solution. The chain of isTrue overloads
 * first unwraps ValueOrError arguments and turns an error on either side into Error. It then
 * compares plain Values: nulls are handled first, literal pairs go to the LiteralComparator, and
 * everything else is checked only for equality. The overloads that take a Value on one side apply
 * the same rules when that side is already unwrapped.
 */
package com.selrobex.drasator.plan.filter.expr;

import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.LiteralComparator;
import com.selrobex.drasator.plan.filter.ValueSolution;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;

/**
 * <p>Applies the same comparison strategy every time: literals are compared with the given
 * {@link LiteralComparator}, other values only for equality.</p>
 */
public final class DefaultCompare extends Compare {
    public DefaultCompare(final Op theOp, final Expression theLeftArg, final Expression theRightArg) {
        super(theOp, theLeftArg, theRightArg);
    }

    private DefaultCompare(final Compare theCompare) {
        super(theCompare);
    }

    @Override
    public Compare copy() {
        return new DefaultCompare(this);
    }

    @Override
    public ValueOrError evaluate(final ValueSolution theSoln) {
        // The op, arguments and comparator are those held by Compare.
        return isTrue(theSoln, mOp, getFirstArg(), getSecondArg(), mLiteralComparator);
    }

    public static ValueOrError.Boolean isTrue(final ValueSolution theSoln,
                                              final Op theOp,
                                              final Expression theLeft,
                                              final Expression theRight,
                                              final LiteralComparator theLiteralComparator) {
        // Both sides are evaluated before either is checked, so the right expression runs even
        // when the left one yields an error.
        return isTrue(theOp, theLeft.evaluate(theSoln), theRight.evaluate(theSoln), theLiteralComparator);
    }

    static ValueOrError.Boolean isTrue(final Op theOp,
                                       final ValueOrError theLeft,
                                       final ValueOrError theRight,
                                       final LiteralComparator theLiteralComparator) {
        // An error on either side gives Error, whatever the op.
        if (theLeft.isError() || theRight.isError()) {
            return ValueOrError.Boolean.Error;
        }
        return isTrue(theOp, theLeft.value(), theRight.value(), theLiteralComparator);
    }

    static ValueOrError.Boolean isTrue(final Op theOp,
                                       final Value theLeft,
                                       final ValueOrError theRight,
                                       final LiteralComparator theLiteralComparator) {
        if (theRight.isError()) {
            return ValueOrError.Boolean.Error;
        }
        return isTrue(theOp, theLeft, theRight.value(), theLiteralComparator);
    }

    static ValueOrError.Boolean isTrue(final Op theOp,
                                       final ValueOrError theLeft,
                                       final Value theRight,
                                       final LiteralComparator theLiteralComparator) {
        if (theLeft.isError()) {
            return ValueOrError.Boolean.Error;
        }
        return isTrue(theOp, theLeft.value(), theRight, theLiteralComparator);
    }

    static ValueOrError.Boolean isTrue(final Op theOp,
                                       final Value theLeft,
                                       final Value theRight,
                                       final LiteralComparator theLiteralComparator) {
        // A null on one side only means the values are unequal: NE gives True and every other op
        // gives False. Example: null compared by LT against a literal gives False, not Error.
        if (theLeft == null && theRight != null) {
            return ValueOrError.Boolean.of(theOp == Op.NE);
        }
        if (theLeft != null && theRight == null) {
            return ValueOrError.Boolean.of(theOp == Op.NE);
        }
        // Both sides null counts as equal: EQ gives True and every other op gives False, LTE and
        // GTE included.
        if (theLeft == null) {
            return ValueOrError.Boolean.of(theOp == Op.EQ);
        }
        // Only two literals are ordered; a pair that includes any other kind of value falls
        // through to the equality check below.
        if (theLeft instanceof Literal && theRight instanceof Literal) {
            return theLiteralComparator.compare((Literal)theLeft, (Literal)theRight, theOp);
        }
        switch (theOp) {
            case EQ:
                return ValueOrError.Boolean.of(theLeft.equals(theRight));
            case NE:
                return ValueOrError.Boolean.of(!theLeft.equals(theRight));
            default:
                // Ordering ops on values that are not literals give False rather than Error.
                return ValueOrError.Boolean.False;
        }
    }
}
