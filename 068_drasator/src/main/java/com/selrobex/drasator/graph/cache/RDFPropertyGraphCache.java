package com.selrobex.drasator.graph.cache;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.Connection;
import com.selrobex.drasator.graph.ConnectionProvider;

import java.util.Iterator;

/**
 * Cache of a whole property graph
 * <p>
 * Each cache is associated with a connection object and all queries and edits
 * to the graph should be executed on the same connection.
 * </p>
 */
public interface RDFPropertyGraphCache extends AutoCloseable, ConnectionProvider {

    /**
     * Get access to the cached graph
     *
     * @return the cached graph
     */
    CachedRDFPropertyGraph getGraph();

    /**
     * Flush cached data of the graph using the flush connection and the property setter associated with the transaction.
     * Only uncommitted vertices and properties are flushed.
     * @param theFlushConnection connection to use for the flush queries
     * @param theSetter property setters that handles small set of the type specific methods
     * */
    void flush(Connection theFlushConnection, PropertySetter theSetter) throws DrasatorException;

    /**
     * Iterate over mixed collection of vertices and edges since properties are accessible through elements
     */
    Iterator<? extends CachedRDFElement<?,?>> cachedElements();

    /**
     * Checks whether the cached graph is empty
     * <p>
     * Cached graph might contain properties but no cached vertices or edges or contain vertices and/or edges
     *
     * @return true if graph is empty, false otherwise
     */
    boolean isEmpty();

    /**
     * Opens cached graph
     *
     */
    void open();

    /**
     * Closes cached graph
     */
    @Override
    void close();

    /**
     * Checks whether the cached graph is closed
     *
     * @return true if closed, false otherwise
     */
    boolean isClosed();
}
