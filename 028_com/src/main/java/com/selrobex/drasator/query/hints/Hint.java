package com.selrobex.drasator.query.hints;

/**
 * A Drasator-specific query hint.
 *
 */
public interface Hint<T> {

    /**
     * @return the name of this hint (not null)
     */
    String name();

    /**
     * @return the value of this hint
     */
    T value();
}
