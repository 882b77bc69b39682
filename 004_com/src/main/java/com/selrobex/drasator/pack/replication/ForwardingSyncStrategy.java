/*
 * Passes synchronize and needsSync on to a wrapped SyncStrategy unchanged, so subclasses override
 * only the calls whose behaviour they change and inherit delegation for the rest.
 */
package com.selrobex.drasator.pack.replication;

import com.selrobex.drasator.DrasatorException;

public abstract class ForwardingSyncStrategy implements SyncStrategy {

    /**
     * Every call not overridden goes to this strategy.
     */
    private final SyncStrategy delegate;

    public ForwardingSyncStrategy(final SyncStrategy theDelegate) {
        delegate = theDelegate;
    }

    @Override
    public void synchronize(Cluster cluster)
            throws DrasatorException, InterruptedException {
        delegate.synchronize(cluster);
    }

    @Override
    public boolean needsSync(Cluster cluster)
            throws DrasatorException, InterruptedException {
        return delegate.needsSync(cluster);
    }
}
