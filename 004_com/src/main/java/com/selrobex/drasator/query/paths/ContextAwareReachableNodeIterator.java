package com.selrobex.drasator.query.paths;

/**
 * A reachable-node iterator whose start provider knows contexts, and which exposes the current
 * context.
 */
public interface ContextAwareReachableNodeIterator
        extends ReachableNodeIterator {

    /**
     * Returns the current context value, i.e. the context of the most recently returned EVID.
     * @return ID of the context
     */
    long getCurrentContext();

}
