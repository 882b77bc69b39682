/*
 * Guice module that installs the RPC server bindings together with the BARC bindings.
 */
package com.selrobex.barc.server;

import com.selrobex.barc.BarcModule;
import com.selrobex.common.protocols.server.rpc.RPCServerModule;
import com.google.inject.AbstractModule;

public final class BarcServerModule extends AbstractModule {
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void configure() {
		install(new RPCServerModule());
		install(new BarcModule());
	}
}
