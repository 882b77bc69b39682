/*
 * Guice wiring for the cache: one shared cached-dataset registry, the cache limit, the cache
 * connectable factory added to the set of connectable factories, and two kernel extensions added
 * to the set of kernel extensions.
 */
package com.selrobex.drasator.cache.db;

import com.selrobex.drasator.AbstractDrasatorModule;
import com.selrobex.drasator.KernelExtension;
import com.selrobex.drasator.cache.CacheLicenseLimit;
import com.selrobex.drasator.cache.CacheLimit;
import com.selrobex.drasator.cache.CachedDatasetRegistry;
import com.selrobex.drasator.cache.DefaultCachedDatasetRegistry;
import com.selrobex.drasator.db.ConnectableFactory;
import com.google.inject.Singleton;
import com.google.inject.multibindings.Multibinder;

/**
 * Module required for cache-related extensions.
 *
 */
public class CacheModule extends AbstractDrasatorModule {

    @Override
    protected void configure() {
        // Singleton so every factory, connectable and listener injected with CachedDatasetRegistry
        // works on the same cache.
        bind(CachedDatasetRegistry.class).to(DefaultCachedDatasetRegistry.class).in(Singleton.class);
        bind(CacheLimit.class).to(CacheLicenseLimit.class);

        // Multibinder adds to the set of ConnectableFactory bindings that other modules also
        // contribute to, rather than replacing it.
        final Multibinder<ConnectableFactory> aRegistryBinder = Multibinder.newSetBinder(binder(), ConnectableFactory.class);
        aRegistryBinder.addBinding().to(CacheConnectableFactory.class).in(Singleton.class);

        final Multibinder<KernelExtension> aKernelBinder = Multibinder.newSetBinder(binder(), KernelExtension.class);
        aKernelBinder.addBinding().to(DefaultCachedDatasetRegistry.class);
        aKernelBinder.addBinding().to(DropCachedDatasetsOnDropDatabase.class);
    }
}
