/*
 * Configures injection for the spec RPC server. It adds the spec server function to the server
 * function set and binds a named event executor group. It then installs the generic RPC server
 * bindings with the server factory and executor service overridden, and exposes the resulting
 * wrapping factory under the name SPEC.
 */
package com.selrobex.drasator.protocols.server;

import com.selrobex.common.protocols.server.Server;
import com.selrobex.common.protocols.server.ServerFactory;
import com.selrobex.common.protocols.server.rpc.RPCServerModule;
import com.selrobex.common.protocols.server.rpc.ServerFunction;
import com.selrobex.drasator.AbstractDrasatorModule;
import com.selrobex.drasator.DrasatorExecutor;
import com.selrobex.drasator.DrasatorModule;
import com.google.inject.AbstractModule;
import com.google.inject.assistedinject.FactoryModuleBuilder;
import com.google.inject.multibindings.Multibinder;
import com.google.inject.name.Names;
import com.google.inject.util.Modules;

import io.netty.util.concurrent.DefaultEventExecutorGroup;
import io.netty.util.concurrent.DefaultThreadFactory;
import io.netty.util.concurrent.EventExecutorGroup;

import java.util.concurrent.ExecutorService;

/**
 * <p>A module for configuring the {@link com.selrobex.common.protocols.server.rpc.RPCServerModule} for use with the spec.</p>
 *
 */
public final class SPECServerModule extends AbstractDrasatorModule implements DrasatorModule {

    @Override
    protected void configure() {

        // Multibinder contributes to the shared Set<ServerFunction> binding, so other modules can
        // add their own functions alongside this one.
        Multibinder.newSetBinder(binder(), ServerFunction.class).addBinding().to(SPECServerFunction.class);

        // dedicated executor group, one daemon thread per processor, bound as the "ServerExecutor"
        DefaultEventExecutorGroup aEventExecutor = new DefaultEventExecutorGroup(Runtime.getRuntime().availableProcessors(),
                                                                                 new DefaultThreadFactory("SPEC-Server", true));

        bind(EventExecutorGroup.class).annotatedWith(Names.named("ServerExecutor")).toInstance(aEventExecutor);

        // Overrides RPCServerModule's bindings: the assisted Server factory builds DrasatorServer,
        // and the RPC layer uses the shared Drasator executor.
        install(Modules.override(new RPCServerModule()).with(new AbstractModule() {
            @Override
            protected void configure() {
                install(new FactoryModuleBuilder().implement(com.selrobex.common.protocols.server.Server.class, DrasatorServer.class).build(ServerFactory.class));
                bind(ExecutorService.class).toInstance(DrasatorExecutor.get());
            }
        }));

        // Requests for the SPEC-named factory get DrasatorServerFactory. It is injected with the
        // unnamed assisted ServerFactory installed above, so it builds DrasatorServer instances
        // and shares one for local addresses.
        bind(ServerFactory.class).annotatedWith(Names.named("SPEC")).to(DrasatorServerFactory.class);
    }
}
