/*
 * Removes every cached query and cached graph tied to a database when the kernel reports that
 * database dropped; other kernel events are ignored, and dispose has nothing to release.
 */
package com.selrobex.drasator.cache.db;

import com.selrobex.drasator.KernelEvent;
import com.selrobex.drasator.KernelEventType;
import com.selrobex.drasator.KernelExtension;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.cache.CachedDataset;
import com.selrobex.drasator.cache.CachedDatasetRegistry;

import java.util.Collection;
import java.util.HashSet;
import java.util.function.Consumer;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Listens for drop database events and drops cached datasets for the dropped database.
 */
@Singleton
public class DropCachedDatasetsOnDropDatabase implements KernelExtension {

    private final CachedDatasetRegistry mCachedDatasetRegistry;

    @Inject
    public DropCachedDatasetsOnDropDatabase(CachedDatasetRegistry cachedDatasetRegistry) {
        mCachedDatasetRegistry = cachedDatasetRegistry;
    }

    @Override
    public void dispose() {
    }

    @Override
    public <T> void handleEvent(KernelEvent<T> theEvent) throws DrasatorException {
        if (theEvent.getType() == KernelEventType.DropDatabase) {
            // Copies the datasets into a HashSet before streaming, so the drops made in forEach do
            // not run while the registry's own collection is being iterated. Each dataset whose
            // database equals the event's is dropped by its name.
            Consumer<Collection<? extends CachedDataset>> dropCachedDatasetsForThisDatabase = datasets -> new HashSet<>(datasets).stream()
                    .filter(cq -> cq.getDatabase().equals(theEvent.getDB()))
                    .map(CachedDataset::getName)
                    .forEach(mCachedDatasetRegistry::dropCachedDataset);

            dropCachedDatasetsForThisDatabase.accept(mCachedDatasetRegistry.getCachedQueries());
            // Graphs are already fetched for the event's database, and the same database filter
            // still applies to them.
            dropCachedDatasetsForThisDatabase.accept(mCachedDatasetRegistry.getCachedGraphs(theEvent.getDB()).values());
        }
    }
}
