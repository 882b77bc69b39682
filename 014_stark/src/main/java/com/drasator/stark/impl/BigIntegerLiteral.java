/*
 * Wraps a non-null BigInteger as an xsd:integer literal whose label is derived from the value,
 * with no size limit of its own.
 */
package com.drasator.stark.impl;

import com.drasator.stark.Datatype;

import java.math.BigInteger;
import java.util.Objects;

import javax.annotation.Nonnull;

/**
 * A literal of datatype INTEGER holding a BigInteger value.
 */
public final class BigIntegerLiteral extends AbstractLiteral {

    private final BigInteger mValue;

    public BigIntegerLiteral(final BigInteger theValue) {
        mValue = Objects.requireNonNull(theValue);
    }

    public BigInteger integerValue() {
        return mValue;
    }

    @Nonnull
    @Override
    public String label() {
        // Plain decimal digits, with a leading '-' for negatives and never a '+': 42 gives '42'.
        return mValue.toString();
    }

    @Nonnull
    @Override
    public Datatype datatype() {
        return Datatype.INTEGER;
    }
}
