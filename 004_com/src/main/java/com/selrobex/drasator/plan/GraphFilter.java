package com.selrobex.drasator.plan;

import com.selrobex.drasator.security.ActionType;
import com.drasator.stark.Resource;

/**
 * A {@code GraphFilter} identifies the graphs which are accessible to the current user for a particular action type.
 *
 */
public interface GraphFilter {

    /**
     * Can the user access resources in this context
     * @param theType the action type being performed
     * @param theContext the context URI
     * @return {@code true} iff the user can access the resource, {@code false} otherwise
     */
    boolean canAccess(ActionType theType, Resource theContext);

    /**
     * Get the contexts to which the user has access
     * @return an iterable of the contexts. If {@link Contexts#ALL } then the user has access to all contexts.
     */
    Iterable<Resource> hasAccessTo(ActionType theType);
}
