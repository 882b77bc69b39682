package com.selrobex.drasator.db;

/**
 * An interface for components that need initialization before they can be used.
 *
 */
public interface Initializable extends AutoCloseable {
    /**
     * Must run before use. close(), from AutoCloseable, ends what this starts.
     */
    void initialize() throws Exception;
}
