/*
 * Adapts a reachable-node iterator whose start provider is context-aware so it can also report the
 * current context. Every iterator call is passed unchanged to the wrapped instance, and the
 * context is read from that instance's start provider.
 */
package com.selrobex.drasator.query.paths;

public class ContextAwarePredicatePlusChainIteratorImpl<T extends Throwable> implements ContextAwareReachableNodeIterator<T> {

    private final ReachableNodeIterator<ContextAwarePathStartIteratorProvider<T>, T> mPredicatePlusChainIterator;

    public ContextAwarePredicatePlusChainIteratorImpl(final ReachableNodeIterator<ContextAwarePathStartIteratorProvider<T>, T> theIterator) {
        mPredicatePlusChainIterator = theIterator;
    }

    @Override
    public long getCurrentStart() {
        return mPredicatePlusChainIterator.getCurrentStart();
    }

    @Override
    public void close() throws T {
        mPredicatePlusChainIterator.close();
    }

    @Override
    public ContextAwarePathStartIteratorProvider<T> getPathStartIteratorProvider() {
        return mPredicatePlusChainIterator.getPathStartIteratorProvider();
    }

    @Override
    public long skipTo(final long theTarget) throws T {
        return mPredicatePlusChainIterator.skipTo(theTarget);
    }

    @Override
    public boolean hasNext() throws T {
        return mPredicatePlusChainIterator.hasNext();
    }

    @Override
    public long next() throws T {
        return mPredicatePlusChainIterator.next();
    }

    @Override
    public long getCurrentContext() {
        // The context is taken from the provider the wrapped iterator advances, not stored here,
        // so it follows that provider's position as iteration moves on.
        return getPathStartIteratorProvider().getCurrentContext();
    }
}
