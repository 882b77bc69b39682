/*
 * Guice bindings that switch a node to replicated operation. They register the ZooKeeper and
 * cluster error parsers and bind cluster creation and curator access to their ZooKeeper-based
 * implementations. They also replace the database factory, the kernel id source and the kernel
 * with replicated versions.
 */
package com.selrobex.drasator.pack.replication;

import com.selrobex.common.inject.Decorate;
import com.selrobex.drasator.ErrorCodes;
import com.selrobex.drasator.Kernel;
import com.selrobex.drasator.DrasatorKernel;
import com.selrobex.drasator.DrasatorModule;
import com.selrobex.drasator.db.DatabaseFactory;
import com.selrobex.drasator.pack.replication.impl.ClusterMemberConnector;
import com.selrobex.drasator.pack.replication.impl.DrasatorClusterMemberConnector;
import com.selrobex.drasator.pack.replication.impl.zookeeper.ConfiguredCuratorFactory;
import com.selrobex.drasator.pack.replication.impl.zookeeper.CuratorFactory;
import com.selrobex.drasator.pack.replication.impl.zookeeper.ZKClusterFactory;
import com.google.inject.Singleton;
import com.google.inject.name.Names;

public final class PackReplicationModule
        extends PackModule
        implements DrasatorModule {

    @Override
    protected void configure() {
        // Parsers are registered as a side effect of configure, so they are in place once an
        // injector has been built with this module.
        ErrorCodes.registerParser(ZooKeeperErrorParser.INSTANCE);
        ErrorCodes.registerParser(ClusterErrorParser.INSTANCE);

        bind(ClusterFactory.class).to(ZKClusterFactory.class);
        bind(ClusterMemberConnector.class).to(DrasatorClusterMemberConnector.class);
        // Only the curator factory is scoped as a singleton here, so every injection point shares
        // one instance of it.
        bind(CuratorFactory.class).to(ConfiguredCuratorFactory.class).in(Singleton.class);

        bind(DatabaseFactory.class).to(ReplicatedDatabaseFactory.class);

        bind(String.class).annotatedWith(Names.named("kernel.id")).toProvider(ReplicatedKernelIdProvider.class);
        // The plain DrasatorKernel stays reachable under @Decorate, while unannotated Kernel
        // injection points receive the replicated kernel.
        bind(Kernel.class).annotatedWith(Decorate.class).to(DrasatorKernel.class);
        bind(Kernel.class).to(ReplicatedKernel.class);
        // Kernel resolves through ReplicatedKernel to ReplicatedKernelImpl, a two-step linked
        // binding.
        bind(ReplicatedKernel.class).to(ReplicatedKernelImpl.class);
    }
}
