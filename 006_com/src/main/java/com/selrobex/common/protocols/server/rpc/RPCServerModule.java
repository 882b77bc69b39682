/*
 * Guice wiring that supplies the named channel group RPCServer needs and builds ServerFactory so
 * that createServer yields an RPCServer, whose address and options arrive as the assisted
 * parameters.
 */
package com.selrobex.common.protocols.server.rpc;

import com.selrobex.common.protocols.server.Server;
import com.selrobex.common.protocols.server.ServerFactory;
import com.google.inject.AbstractModule;
import com.google.inject.Provider;
import com.google.inject.assistedinject.FactoryModuleBuilder;
import com.google.inject.name.Names;

import io.netty.channel.group.ChannelGroup;
import io.netty.channel.group.DefaultChannelGroup;
import io.netty.util.concurrent.GlobalEventExecutor;

public final class RPCServerModule extends AbstractModule {

	@Override
	protected void configure() {
		bind(ChannelGroup.class)
			.annotatedWith(Names.named("Server-Channel-Group"))
			.toProvider(new Provider<ChannelGroup>() {
				@Override
				public ChannelGroup get() {
					// The binding is unscoped, so each injection gets a new group.
					// GlobalEventExecutor runs the group's close futures, which
					// RPCServer.stopServer waits on.
					return new DefaultChannelGroup("Server-Channel-Group", GlobalEventExecutor.INSTANCE);
				}
			});

		install(new FactoryModuleBuilder()
			        .implement(Server.class, RPCServer.class)
			        .build(ServerFactory.class));
	}
}
