/*
 * Guice module extending PackModule, marked as overriding CacheModule. It binds the cached dataset
 * registry to a replicated singleton, with the default registry kept under the Decorate qualifier.
 * Cache limits come from the license-based implementation. Unlike CacheTargetModule, it binds no
 * virtual graph registries or curator factory.
 */
package com.selrobex.drasator.pack.cache;

import com.selrobex.common.inject.Decorate;
import com.selrobex.common.inject.OverrideModule;
import com.selrobex.drasator.cache.CacheLicenseLimit;
import com.selrobex.drasator.cache.CacheLimit;
import com.selrobex.drasator.cache.CachedDatasetRegistry;
import com.selrobex.drasator.cache.DefaultCachedDatasetRegistry;
import com.selrobex.drasator.cache.db.CacheModule;
import com.selrobex.drasator.pack.replication.PackModule;
import com.google.inject.Singleton;

@OverrideModule(CacheModule.class)
public class PackCacheModule extends PackModule {

	@Override
	@SuppressWarnings("PMD.AccessorMethodGeneration")
	protected void configure() {
		bind(CachedDatasetRegistry.class).annotatedWith(Decorate.class).to(DefaultCachedDatasetRegistry.class);

		bind(CacheLimit.class).to(CacheLicenseLimit.class);

		bind(CachedDatasetRegistry.class).to(ReplicatedCachedDatasetRegistry.class).in(Singleton.class);
	}
}
