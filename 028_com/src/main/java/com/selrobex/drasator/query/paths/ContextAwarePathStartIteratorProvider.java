package com.selrobex.drasator.query.paths;

/**
 * Start-node provider that also reports the context its current position belongs to.
 */
public interface ContextAwarePathStartIteratorProvider<T extends Throwable> extends PathStartIteratorProvider<T> {

    /**
     * Return ID of the current context that this iterator is operating over
     * @return
     */
    public long getCurrentContext();

}
