/*
 * Reacts to kernel events by discarding the dropped database's schema manager in the injected
 * index store, ignoring all other event types.
 */
package com.selrobex.drasator.graphql;

import com.selrobex.drasator.KernelEvent;
import com.selrobex.drasator.KernelEventType;
import com.selrobex.drasator.KernelExtension;
import com.selrobex.drasator.DrasatorException;
import com.google.inject.Inject;
import com.google.inject.Singleton;

@Singleton
final class GraphQLKernelEventHandler implements KernelExtension {
    private final GraphQLSchemaIndexStore mStore;

    @Inject
    GraphQLKernelEventHandler(GraphQLSchemaIndexStore theStore) {
        mStore = theStore;
    }

    /**
     * Holds no resources of its own, so there is nothing to release.
     */
    public void dispose() {
    }

    @Override
    public <T> void handleEvent(KernelEvent<T> theEvent) throws DrasatorException {
        if(theEvent.getType() == KernelEventType.DropDatabase) {
            // The event's database name selects which manager is removed.
            mStore.dropSchemaManager(theEvent.getDB());
        }
    }
}
