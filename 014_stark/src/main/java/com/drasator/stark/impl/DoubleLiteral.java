/*
 * Holds a double as an xsd:double literal, with a label that uses XML Schema's spelling of the
 * special values.
 */
package com.drasator.stark.impl;

import com.drasator.stark.Datatype;

import javax.annotation.Nonnull;

/**
 * A literal of datatype DOUBLE holding a double value.
 */
public final class DoubleLiteral extends AbstractLiteral {

    private final double mValue;

    public DoubleLiteral(final double theValue) {
        mValue = theValue;
    }

    public double doubleValue() {
        return mValue;
    }

    @Nonnull
    @Override
    public String label() {
        // Infinity and -Infinity become 'INF' and '-INF'; NaN already reads 'NaN'.
        return Double.toString(mValue).replace("Infinity", "INF");
    }

    @Nonnull
    @Override
    public Datatype datatype() {
        return Datatype.DOUBLE;
    }
}
