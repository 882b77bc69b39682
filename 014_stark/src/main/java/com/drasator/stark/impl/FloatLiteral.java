/*
 * Holds a float as an xsd:float literal, spelling infinities the way XML Schema does.
 */
package com.drasator.stark.impl;

import com.drasator.stark.Datatype;

import javax.annotation.Nonnull;

/**
 * A literal of datatype FLOAT holding a float value.
 */
public final class FloatLiteral extends AbstractLiteral {

    private final float mValue;

    public FloatLiteral(final float theValue) {
        mValue = theValue;
    }

    public float floatValue() {
        return mValue;
    }

    @Nonnull
    @Override
    public String label() {
        // Float.toString gives 'Infinity' or '-Infinity', which is rewritten to 'INF' or '-INF';
        // 1.5f gives '1.5'.
        return Float.toString(mValue).replace("Infinity", "INF");
    }

    @Nonnull
    @Override
    public Datatype datatype() {
        return Datatype.FLOAT;
    }
}
