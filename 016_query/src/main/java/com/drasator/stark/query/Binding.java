package com.drasator.stark.query;

import com.drasator.stark.Value;

import javax.annotation.Nonnull;

/**
 * A variable bound to a value.
 */
public interface Binding {

    /**
     * The variable name, without '?'.
     */
    @Nonnull
    String name();

    @Nonnull
    Value value();

    /**
     * The value (same as {@link #value()}).
     */
    default Value get() {
        return value();
    }
}
