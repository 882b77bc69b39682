package com.selrobex.drasator.query.paths;

/**
 * A path start provider that also reports the context of the current start node.
 */
public interface ContextAwarePathStartIteratorProvider extends PathStartIteratorProvider {

    /**
     * Get the context of the starting node.
     * @return ID of the context of the starting node
     */
    long getCurrentContext();

}
