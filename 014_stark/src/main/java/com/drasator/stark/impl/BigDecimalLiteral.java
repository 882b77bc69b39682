/*
 * Wraps a non-null BigDecimal as an xsd:decimal literal. Equality comes from AbstractLiteral, so
 * it compares labels, not numeric values.
 */
package com.drasator.stark.impl;

import com.drasator.stark.Datatype;

import java.math.BigDecimal;
import java.util.Objects;

import javax.annotation.Nonnull;

/**
 * A literal of datatype DECIMAL holding a BigDecimal value.
 */
public final class BigDecimalLiteral extends AbstractLiteral {

    private final BigDecimal mValue;

    public BigDecimalLiteral(final BigDecimal theValue) {
        mValue = Objects.requireNonNull(theValue);
    }

    public BigDecimal decimalValue() {
        return mValue;
    }

    @Nonnull
    @Override
    public String label() {
        // Never uses exponent notation and keeps the scale: 1E+3 gives '1000', and 1.50 gives
        // '1.50'.
        return mValue.toPlainString();
    }

    @Nonnull
    @Override
    public Datatype datatype() {
        return Datatype.DECIMAL;
    }
}
