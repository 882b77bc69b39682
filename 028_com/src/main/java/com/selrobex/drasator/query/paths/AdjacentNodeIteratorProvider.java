/*
 * Supplies a closeable iterator over a node's adjacent nodes within a given context.
 */
package com.selrobex.drasator.query.paths;

import com.selrobex.common.primitives.CloseableLongIterator;

public interface AdjacentNodeIteratorProvider {
    CloseableLongIterator getIteratorOverAdjacentNodes(long theNodeId, long theContext);
}
