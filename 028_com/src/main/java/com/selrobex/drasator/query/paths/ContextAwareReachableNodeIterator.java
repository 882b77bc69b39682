/*
 * Reachable-node iterator over a context-aware start provider that also reports the current
 * context ID.
 */
package com.selrobex.drasator.query.paths;

public interface ContextAwareReachableNodeIterator<T extends Throwable> extends ReachableNodeIterator<ContextAwarePathStartIteratorProvider<T>, T > {
    public long getCurrentContext();
}
