/*
 * Skipping iterator over reachable nodes that also reports the start node currently being
 * expanded.
 */
package com.selrobex.drasator.query.paths;

import com.selrobex.common.collect.SkippingLongIterator;

public interface ReachableNodeIterator extends SkippingLongIterator, ContextAware {
    long getCurrentStart();

    @Override
    void close();
}
