package com.selrobex.common.io;

import java.io.IOException;

/**
 * A supplier whose {@link #get} may fail with an {@link IOException}, e.g. one that opens a stream.
 *
 * @param <T> the type of the supplied value
 */
@FunctionalInterface
public interface IoSupplier<T> {

    /**
     * @return the value
     * @throws IOException if it cannot be supplied
     */
    T get() throws IOException;
}
