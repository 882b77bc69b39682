/*
 * Adapts a ReachableNodeIterator to the ContextAwareReachableNodeIterator interface by forwarding
 * every call, including getCurrentContext, to the wrapped iterator. It keeps no state of its own,
 * so position, peek, skipTo, reset and close all act on the wrapped iterator directly.
 */
package com.selrobex.drasator.query.paths;

public class ContextAwarePredicatePlusChainIteratorImpl implements ContextAwareReachableNodeIterator {

    /**
     * The only state; set once in the constructor, and every method reads through it.
     */
    private final ReachableNodeIterator mPredicatePlusChainIterator;

    public ContextAwarePredicatePlusChainIteratorImpl(ReachableNodeIterator theIterator) {
        mPredicatePlusChainIterator = theIterator;
    }

    @Override
    public long getCurrentStart() {
        return mPredicatePlusChainIterator.getCurrentStart();
    }

    @Override
    public void close() {
        // Closing the wrapper closes the wrapped iterator, so callers need close only the wrapper.
        mPredicatePlusChainIterator.close();
    }

    @Override
    public long skipTo(long theTarget) {
        // The returned node and the new position are whatever the wrapped iterator's skipTo
        // produces.
        return mPredicatePlusChainIterator.skipTo(theTarget);
    }

    @Override
    public void reset() {
        mPredicatePlusChainIterator.reset();
    }

    @Override
    public boolean hasNext() {
        return mPredicatePlusChainIterator.hasNext();
    }

    @Override
    public long next() {
        return mPredicatePlusChainIterator.next();
    }

    @Override
    public long getCurrentContext() {
        // The context comes from the wrapped iterator, which follows its start provider's current start node.
        return mPredicatePlusChainIterator.getCurrentContext();
    }

    @Override
    public long peek() {
        return mPredicatePlusChainIterator.peek();
    }

}
