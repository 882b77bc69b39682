package com.drasator.stark.impl;

import java.util.Objects;
import java.util.function.Supplier;

import javax.annotation.Nonnull;

/**
 * A literal whose label is built only when first asked for, from the supplier given. Subclasses give the datatype.
 */
public abstract class LazyLabelLiteral extends AbstractLiteral {

    private Supplier<String> mLabelSupplier;

    private volatile String mLabel;

    protected LazyLabelLiteral(@Nonnull final Supplier<String> theLabel) {
        mLabelSupplier = Objects.requireNonNull(theLabel);
    }

    @Nonnull
    @Override
    public String label() {
        String aLabel = mLabel;
        if (aLabel == null) {
            synchronized (this) {
                if (mLabel == null) {
                    mLabel = mLabelSupplier.get();
                    mLabelSupplier = null;
                }
                aLabel = mLabel;
            }
        }
        return aLabel;
    }
}
