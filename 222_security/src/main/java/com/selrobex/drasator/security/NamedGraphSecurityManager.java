package com.selrobex.drasator.security;

import org.openrdf.model.Resource;

/**
 * <p>Authorization service for testing access to named-graphs.</p>
 */
public interface NamedGraphSecurityManager {

    /**
     * Determine if the user is able to {@code action} {@code theURI}.  The {@code theURI} may be an IRI or {@code null}.
     * When {@code theURI} is {@code null} it represents the special default-graph; if it is an IRI it represents the
     * named-graph with that IRI value.
     * @param theUser The authenticated user whose access is being checked
     * @param theDatabase The current database
     * @param theAction The type of graph access being attempted
     * @param theURI The IRI of the graph being accessed or {@code null} for the special default graph
     * @return {@code true} if the user can {@code action} to the named-graph/default; {@code false otherwise}
     * @throws NullPointerException If any parameter other than {@code theURI} is {@code null}
     */
    boolean canAccess(String theUser, String theDatabase, ActionType theAction, Resource theURI);

    /**
     * Return a collection of IRIs representing named-graphs to which {@code theUser} has access to {@code action}.  If
     * {@link com.selrobex.drasator.Contexts#DEFAULT} is in the collection, then {@code theUser} has access to the default graph.
     *
     * @param theUser An authenticated user
     * @param theAction The type of access being checked
     * @param theDatabase The current database
     * @return The collection of IRIs the specified user has the specified action access to
     * @throws NullPointerException If any parameter is {@code null}
     */
    Iterable<Resource> hasAccessTo(String theUser, String theDatabase, ActionType theAction);
}
