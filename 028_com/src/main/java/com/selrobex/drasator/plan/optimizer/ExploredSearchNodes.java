package com.selrobex.drasator.plan.optimizer;

/**
 * A utility interface for tracking nodes during B&B search.
 */
interface ExploredSearchNodes {

    /**
     * Get the current size of this cache.
     * @return Current size of this cache.
     */
    long size();

    /**
     * Enforce a limit on the size of this cache.
     * @param theLimit limit on the size of this cache.
     */
    void enforceSizeLimit(long theLimit);

    /**
     * Lookup the given node in the cache.
     * @param theNode node to lookup.
     * @return The instance stored in the cache under the same hash code as the given node.
     */
    BranchAndBoundSearchNode lookup(BranchAndBoundSearchNode theNode);

    /**
     * Add a node to this cache.
     * @param theNewNode node to add to this cache.
     * @return The given node if it was not stored, otherwise {@code null}.
     */
    BranchAndBoundSearchNode add(BranchAndBoundSearchNode theNewNode);
    /**
     * Remove all the elements from this cache.
     */
    void clear();

    /**
     * Mark the current size of this cache.
     */
    void markSize();

    /**
     * Get the marked size of this cache.
     * @return The marked size of this cache.
     */
    long getMark();
}
