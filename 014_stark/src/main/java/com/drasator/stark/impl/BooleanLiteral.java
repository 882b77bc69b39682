/*
 * Provides the two xsd:boolean literals, TRUE and FALSE, built by a private constructor. of()
 * picks one of them, so callers share these instances instead of creating new ones.
 */
package com.drasator.stark.impl;

import com.drasator.stark.Datatype;

import javax.annotation.Nonnull;

/**
 * An xsd:boolean literal: {@link #TRUE} or {@link #FALSE}.
 */
public final class BooleanLiteral extends AbstractLiteral {

    public static final BooleanLiteral TRUE = new BooleanLiteral(true);

    public static final BooleanLiteral FALSE = new BooleanLiteral(false);

    private final boolean mValue;

    private BooleanLiteral(final boolean theValue) {
        mValue = theValue;
    }

    public static BooleanLiteral of(final boolean theValue) {
        return theValue ? TRUE : FALSE;
    }

    public boolean booleanValue() {
        return mValue;
    }

    @Nonnull
    @Override
    public String label() {
        // Always 'true' or 'false', never the '1' or '0' forms that isValidValue also accepts.
        return Boolean.toString(mValue);
    }

    @Nonnull
    @Override
    public Datatype datatype() {
        return Datatype.BOOLEAN;
    }
}
