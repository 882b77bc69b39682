/*
 * Builds CacheConnectable instances for databases, handing each one the database name from its
 * metadata together with the single cached-dataset registry and service registry injected into the
 * factory. Restoring from a backup builds the same object as creating one, since the connectable
 * keeps only a name and those two shared registries.
 */
package com.selrobex.drasator.cache.db;

import com.selrobex.drasator.cache.CachedDatasetRegistry;
import com.selrobex.drasator.db.ConnectableFactory;
import com.selrobex.drasator.db.ConnectableMetadata;
import com.selrobex.drasator.db.DatabaseOptions;
import com.selrobex.drasator.index.Index;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.plan.eval.service.ServiceRegistry;
import com.selrobex.drasator.util.backup.Backup;

import java.io.PrintStream;
import java.util.Optional;

import javax.inject.Inject;

/**
 * A {@link ConnectableFactory} for {@link CacheConnectable} instances
 */
public class CacheConnectableFactory implements ConnectableFactory<CacheConnectable> {

    private final CachedDatasetRegistry mCachedDatasetRegistry;
    private final ServiceRegistry mServiceRegistry;

    @Inject
    public CacheConnectableFactory(CachedDatasetRegistry cachedDatasetRegistry, ServiceRegistry serviceRegistry) {
        this.mCachedDatasetRegistry = cachedDatasetRegistry;
        this.mServiceRegistry = serviceRegistry;
    }

    @Override
    public Optional<CacheConnectable> create(final ConnectableMetadata theMetadata, final Index theIndex) throws Exception {
        final Metadata aMeta = theMetadata.get();
        // Only the name is read from the metadata; the index argument is not used.
        final String aName = aMeta.get(DatabaseOptions.NAME);

        return Optional.of(new CacheConnectable(aName, mCachedDatasetRegistry, mServiceRegistry));
    }

    @Override
    public Optional<CacheConnectable> restore(final ConnectableMetadata theMetadata, final Index theIndex, final Backup theBackup, final PrintStream theParam) throws Exception {
        // The backup and output stream are not read; restore yields exactly what create does.
        return create(theMetadata, theIndex);
    }

}
