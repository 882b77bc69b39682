package com.selrobex.drasator.pack.replication.proxy;

import com.selrobex.common.inject.OverrideModule;
import com.selrobex.common.protocols.server.Server;
import com.selrobex.common.protocols.server.ServerFactory;
import com.selrobex.common.protocols.server.rpc.PipelineFactory;
import com.selrobex.common.protocols.server.rpc.RPCServerModule;
import com.selrobex.drasator.DrasatorModule;
import com.selrobex.drasator.pack.replication.PackModule;
import com.google.inject.assistedinject.FactoryModuleBuilder;
import com.google.inject.name.Names;

import io.netty.channel.local.LocalAddress;

import java.util.concurrent.atomic.AtomicInteger;

@OverrideModule(RPCServerModule.class)
public final class ProxyModule extends PackModule implements DrasatorModule {

    /**
     * The counter starts at 1 and is incremented before use, so the first address is
     * "backend-drasator-2". Each configure() gets a distinct local address within the JVM.
     */
    private static AtomicInteger BACKEND_COUNT = new AtomicInteger(1);

    @Override
    protected void configure() {
        // Replaces the default pipeline factory with the proxy one. The ServerFactory below builds
        // BackendDrasatorServer instances.
        bind(PipelineFactory.class).to(ProxyPipelineFactory.class);
        final LocalAddress aLocalAddress = new LocalAddress("backend-drasator-" + BACKEND_COUNT.incrementAndGet());
        bind(LocalAddress.class).annotatedWith(Names.named("drasator.backend.address")).toInstance(aLocalAddress);

        install(new FactoryModuleBuilder().implement(Server.class, BackendDrasatorServer.class).build(ServerFactory.class));
    }
}
