/*
 * Replaces the bindings of VersioningModule with cluster-aware ones: the plain provider stays
 * bound under the Decorate annotation, and every unqualified request for a VersioningDbProvider
 * receives the replicated provider, which wraps the plain one it is handed.
 */
package com.selrobex.drasator.pack.versioning;

import com.selrobex.common.inject.Decorate;
import com.selrobex.common.inject.OverrideModule;
import com.selrobex.drasator.DrasatorModule;
import com.selrobex.drasator.pack.replication.PackModule;
import com.selrobex.drasator.versioning.VersioningDbProvider;
import com.selrobex.drasator.versioning.VersioningDbProviderImpl;
import com.selrobex.drasator.versioning.VersioningModule;

@OverrideModule(VersioningModule.class)
public final class ClusterVersioningModule extends PackModule implements DrasatorModule {

	@Override
	protected void configure() {
		// the plain provider is bound as the decorated delegate wrapped by the replicated provider
		bind(VersioningDbProvider.class).annotatedWith(Decorate.class).to(
		    VersioningDbProviderImpl.class);
		bind(VersioningDbProvider.class).to(ReplicatedVersioningDbProvider.class);
	}
}
