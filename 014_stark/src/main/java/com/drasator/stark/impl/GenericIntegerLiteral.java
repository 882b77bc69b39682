/*
 * Pairs an int value with whatever datatype the caller chooses, so one class can serve narrower
 * integer types such as unsignedShort.
 */
package com.drasator.stark.impl;

import com.drasator.stark.Datatype;

import java.util.Objects;

import javax.annotation.Nonnull;

/**
 * An integer value with any of the integer datatypes (or xsd:decimal), e.g. xsd:unsignedShort.
 */
public final class GenericIntegerLiteral extends AbstractLiteral {

    private final int mValue;

    private final Datatype mDatatype;

    /**
     * Only the datatype is null-checked; whether the value fits that datatype's range is left to
     * the caller.
     */
    public GenericIntegerLiteral(final int theValue, @Nonnull final Datatype theDatatype) {
        mValue = theValue;
        mDatatype = Objects.requireNonNull(theDatatype);
    }

    public int intValue() {
        return mValue;
    }

    @Nonnull
    @Override
    public String label() {
        return Integer.toString(mValue);
    }

    @Nonnull
    @Override
    public Datatype datatype() {
        return mDatatype;
    }
}
