package com.selrobex.drasator.graph.cache;

/**
 * Edge-specific callbacks for modification and removal, with no unmodified notification.
 */
interface CachedEdgeModificationListener {

    /**
     * Inform the client that the edge has been modified.
     *
     * @param theEdge
     */
    void notifyModified(CachedRDFEdge theEdge);

    /**
     * Inform the client that the edge has been removed.
     *
     *
     * @param theEdge
     */
    void notifyRemoved (CachedRDFEdge theEdge);
}
