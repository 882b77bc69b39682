package com.selrobex.drasator.pack.replication;

import com.selrobex.common.inject.Decorate;
import com.selrobex.drasator.Kernel;
import com.selrobex.drasator.DrasatorKernel;
import com.selrobex.drasator.DrasatorModule;
import com.selrobex.drasator.db.DatabaseFactory;

/**
 * <p>Guice module that binds the replicated database factory and the replicated kernel, which decorates the standard kernel.</p>
 */
public final class PackReplicationModule extends PackModule implements DrasatorModule {

	@Override
	protected void configure() {
		bind(DatabaseFactory.class).to(ReplicatedDatabaseFactory.class);
		// The plain kernel stays reachable under @Decorate while an unqualified Kernel resolves to
		// the replicated one.
		bind(Kernel.class).annotatedWith(Decorate.class).to(DrasatorKernel.class);
		bind(Kernel.class).to(ReplicatedKernel.class);
		bind(ReplicatedKernel.class).to(ReplicatedKernelImpl.class);

	}

}
