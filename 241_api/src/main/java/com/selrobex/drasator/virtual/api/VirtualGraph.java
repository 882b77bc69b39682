package com.selrobex.drasator.virtual.api;

import com.drasator.stark.Statement;

import java.util.Properties;
import java.util.Set;

/**
 * <p>
 * A type of Drasator database used to provide a virtual view of a relational database.
 * </p>
 * <br>
 * <p>
 * Although the public API here assumes a single name, physical implementations may
 * require additional Drasator catalog elements to describe them.
 * </p>
 */
public interface VirtualGraph {
    
    /**
     * The fully-qualified name of the virtual graph, that is, with the
     * Drasator virtual graph namespace prepended.
     */
    String getName();

    /**
     * Returns the mapping required to query this virtual graph
     */
    Set<Statement> getMappings();

    /**
     * Returns the options used to configure the JDBC connection
     */
    Properties getOptions();

    /**
     * Check whether the underlying database data source is available.
     * It has to be both registered and connected to be considered available.
     * @return true if the virtual graph is available, false otherwise
     */
    boolean isAvailable();

    /**
     * the name space that is prepended to the name of all virtual graphs (a.k.a. the
     * name of all databases that are backed by a JDBC source)
     */
    String NAMESPACE = "virtual://";
}
