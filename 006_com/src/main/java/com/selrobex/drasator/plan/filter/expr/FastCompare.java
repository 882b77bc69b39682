package com.selrobex.drasator.plan.filter.expr;

import com.selrobex.common.rdf.model.Values;
import com.selrobex.drasator.plan.filter.ValueProvider;
import com.selrobex.drasator.plan.filter.ValueProviderException;
import com.google.common.base.Preconditions;

import org.openrdf.model.Value;

/**
 * <p>A comparison between two value providers.</p>
 */
public final class FastCompare extends Compare {

    /**
     * Create a new comparison between the two value providers.
     * <p>
     * Note: the comparison op is restricted to only eq or ne
     *
     * @param theOp       the comparison op
     * @param theLeftArg  the LHS
     * @param theRightArg the RHS
     */
    public FastCompare(final Op theOp, final ValueProvider theLeftArg, final ValueProvider theRightArg) {
        super(theOp, theLeftArg, theRightArg);

        // Only EQ and NE can be answered from IDs, so any other operator is rejected here.
        Preconditions.checkArgument(theOp == Op.EQ || theOp == Op.NE);
    }

    @Override
    public Value get() throws ValueProviderException {
        if (isTrue(mOp, getFirstArg(), getSecondArg())) {
            return Values.TRUE;
        }


        return Values.FALSE;
    }

    @Override
    public boolean canEquals(Object theObj) {
        return theObj instanceof FastCompare;
    }

    @Override
    public ValueProvider copy() {
        // Copies both arguments, so the copy does not share argument instances with this one.
        return new FastCompare(mOp, getFirstArg().copy(), getSecondArg().copy());
    }

    @Override
    public boolean isTrue() throws ValueProviderException {
        return isTrue(mOp, getFirstArg(), getSecondArg());
    }

    /**
     * Both arguments must implement ProvidesLong, or the casts throw ClassCastException.
     */
    public static boolean isTrue(final Op theOp, final ValueProvider theLeft, final ValueProvider theRight) throws ValueProviderException {
        final long aLeft = ((ProvidesLong) theLeft).longValue();
        final long aRight = ((ProvidesLong) theRight).longValue();

        // fall back to comparing the values when either side has the ID -1
        if (aLeft == -1L || aRight == -1L) {
            return DefaultCompare.isTrue(theOp, theLeft, theRight);
        }

        // When both sides have IDs, the IDs decide. IDs 5 and 5 give EQ true and NE false without
        // reading any value.
        if (theOp == Op.EQ) {
            return aLeft == aRight;
        }

        return aLeft != aRight;
    }

    @Override
    public String toString() {
        return getFirstArg() + " " + toOpString(mOp) + " " + getSecondArg();
    }
}
