/*
 * Holds a signed byte as an xsd:byte literal; its range is exactly the datatype's, -128 to 127.
 */
package com.drasator.stark.impl;

import com.drasator.stark.Datatype;

import javax.annotation.Nonnull;

/**
 * A literal of datatype BYTE holding a byte value.
 */
public final class ByteLiteral extends AbstractLiteral {

    private final byte mValue;

    public ByteLiteral(final byte theValue) {
        mValue = theValue;
    }

    public byte byteValue() {
        return mValue;
    }

    @Nonnull
    @Override
    public String label() {
        // Decimal form with its sign: -5 gives '-5'.
        return Byte.toString(mValue);
    }

    @Nonnull
    @Override
    public Datatype datatype() {
        return Datatype.BYTE;
    }
}
