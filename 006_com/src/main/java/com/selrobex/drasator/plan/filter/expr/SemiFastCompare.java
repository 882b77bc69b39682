/*
 * Evaluates a comparison by picking the comparison routine from the runtime values of its
 * arguments. get and the copy methods route through the static isTrue.
 */
package com.selrobex.drasator.plan.filter.expr;

import com.selrobex.common.rdf.model.Values;
import com.selrobex.drasator.plan.filter.ValueProvider;
import com.selrobex.drasator.plan.filter.ValueProviderException;

import org.openrdf.model.Resource;
import org.openrdf.model.Value;

/**
 * An implementation of a {@link Compare} which uses {@link FastCompare} when either value is a {@link Resource}
 * and {@link DefaultCompare} for everything else.
 */
public final class SemiFastCompare extends Compare {
    SemiFastCompare(final SemiFastCompare theCompare) {
        super(theCompare);
    }

    public SemiFastCompare(final Op theOp, final ValueProvider theLeftArg, final ValueProvider theRightArg) {
        super(theOp, theLeftArg, theRightArg);
    }

    public SemiFastCompare copy() {
        return new SemiFastCompare(this);
    }

    public Value get() throws ValueProviderException {
        if (isTrue(mOp, getFirstArg(), getSecondArg())) {
            return Values.TRUE;
        } else {
            return Values.FALSE;
        }
    }

    /**
     * The left value is fetched first, and if it is a Resource the right one is not fetched here.
     * A left IRI goes to FastCompare, a literal on the left with a resource on the right also goes
     * to FastCompare, and two literals go to DefaultCompare.
     */
    public static boolean isTrue(final Op theOp, final ValueProvider theLeft, final ValueProvider theRight) throws ValueProviderException {
        final Value aLeftVal = theLeft.get();

        if (aLeftVal instanceof Resource) {
            return FastCompare.isTrue(theOp, theLeft, theRight);
        }

        final Value aRightVal = theRight.get();

        if (aRightVal instanceof Resource) {
            return FastCompare.isTrue(theOp, theLeft, theRight);
        }

        return DefaultCompare.isTrue(theOp, theLeft, theRight);
    }

    /**
     * Limits equality to other SemiFastCompare instances.
     */
    @Override
    public boolean canEquals(final Object theObj) {
        return theObj instanceof SemiFastCompare;
    }
}
