/*
 * Combines a start-node iterator with adjacency lookup, fetching neighbours in whatever context
 * the start iterator currently reports.
 */
package com.selrobex.drasator.query.paths;

import com.selrobex.common.primitives.CloseableLongIterator;

public interface PathStartIteratorProvider extends StartNodeIterator, AdjacentNodeIteratorProvider {
    default CloseableLongIterator getIteratorOverAdjacentNodes(long theNodeId) {
        return getIteratorOverAdjacentNodes(theNodeId, getCurrentContext());
    }

    @Override
    void close();
}
