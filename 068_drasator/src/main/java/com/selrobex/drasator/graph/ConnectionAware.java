package com.selrobex.drasator.graph;

import com.google.common.base.Preconditions;

/**
 * Base interface for any component bound to a connection
 *
 */
public interface ConnectionAware {

    /**
     * Attach a connection provider to the object
     * @param theProvider
     */
    void setProvider(ConnectionProvider theProvider);

    /**
     * Return the connection provider
     * Note: May be null
     * @return
     */
    ConnectionProvider getProvider();

    /**
     * Convenience method to make sure that a provider is attached
     */
    default void assertProvider() {
        // Throws IllegalStateException with this message when getProvider() returns null. Call it
        // first in any operation that needs a connection.
        Preconditions.checkState(getProvider() != null, "A connection provider needs to be assigned for this operation");
    }
}
