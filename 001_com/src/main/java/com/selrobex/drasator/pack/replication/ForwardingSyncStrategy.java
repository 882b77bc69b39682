/*
 * Abstract sync strategy that passes synchronize, needsSync and metrics unchanged to the wrapped
 * strategy, so a subclass overrides only the calls it changes.
 */
package com.selrobex.drasator.pack.replication;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.pack.replication.impl.SystemSyncMetrics;

/**
 * A sync strategy that forwards all calls to a delegate
 */
public abstract class ForwardingSyncStrategy implements SyncStrategy {

    private final SyncStrategy delegate;

    /**
     * The delegate is stored without a null check, so a null delegate fails only on the first
     * forwarded call.
     */
    public ForwardingSyncStrategy(SyncStrategy theDelegate) {
        delegate = theDelegate;
    }

    @Override
    public void synchronize(Cluster clusterToSync) throws DrasatorException, InterruptedException {
        delegate.synchronize(clusterToSync);
    }

    @Override
    public boolean needsSync(Cluster cluster) throws DrasatorException, InterruptedException {
        return delegate.needsSync(cluster);
    }

    @Override
    public SystemSyncMetrics metrics() {
        return delegate.metrics();
    }
}
