/*
 * Guice module, overriding VirtualGraphModule, that puts the replicating registry in front of the
 * default one: plain VirtualGraphRegistry injections get the replicated singleton, which receives
 * the default registry through the Decorate-qualified binding.
 */
package com.selrobex.drasator.pack.virtual;

import com.selrobex.common.inject.Decorate;
import com.selrobex.common.inject.OverrideModule;
import com.selrobex.drasator.pack.replication.PackModule;
import com.selrobex.drasator.virtual.DefaultVirtualGraphRegistry;
import com.selrobex.drasator.virtual.VirtualGraphModule;
import com.selrobex.drasator.virtual.VirtualGraphRegistry;
import com.google.inject.Singleton;

/**
 * <p>
 * Binds the {@link ReplicatedVirtualGraphRegistry} to all the pieces.
 * </p>
 *
 */
@OverrideModule(VirtualGraphModule.class)
public final class PackVirtualGraphModule extends PackModule {

	@Override
	protected void configure() {
		// The Decorate-qualified binding is what ReplicatedVirtualGraphRegistry's constructor asks
		// for, and it must stay DefaultVirtualGraphRegistry because that constructor casts to it.
		bind(VirtualGraphRegistry.class).annotatedWith(Decorate.class).to(DefaultVirtualGraphRegistry.class);

		// Singleton scope makes this injector share one replicating registry.
		bind(VirtualGraphRegistry.class).to(ReplicatedVirtualGraphRegistry.class).in(Singleton.class);
	}
}
