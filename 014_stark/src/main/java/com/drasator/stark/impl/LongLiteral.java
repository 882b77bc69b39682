/*
 * Wraps a primitive long as a literal reporting datatype LONG, with its decimal label from
 * Long.toString; for example, 9000000000 gives the label "9000000000".
 */
package com.drasator.stark.impl;

import com.drasator.stark.Datatype;

import javax.annotation.Nonnull;

/**
 * A literal of datatype LONG holding a long value.
 */
public final class LongLiteral extends AbstractLiteral {

    private final long mValue;

    public LongLiteral(final long theValue) {
        mValue = theValue;
    }

    public long longValue() {
        return mValue;
    }

    @Nonnull
    @Override
    public String label() {
        return Long.toString(mValue);
    }

    @Nonnull
    @Override
    public Datatype datatype() {
        return Datatype.LONG;
    }
}
