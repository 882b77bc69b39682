/*
 * Holds a non-null label as a literal reporting datatype STRING; the constructor rejects null with
 * a NullPointerException, and the label is returned unchanged.
 */
package com.drasator.stark.impl;

import com.drasator.stark.Datatype;

import java.util.Objects;

import javax.annotation.Nonnull;

/**
 * A literal of datatype xsd:string.
 */
public final class StringLiteral extends AbstractLiteral {

    private final String mLabel;

    public StringLiteral(@Nonnull final String theLabel) {
        mLabel = Objects.requireNonNull(theLabel);
    }

    @Nonnull
    @Override
    public String label() {
        return mLabel;
    }

    @Nonnull
    @Override
    public Datatype datatype() {
        return Datatype.STRING;
    }
}
