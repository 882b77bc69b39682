package com.selrobex.common.protocols.server;

import com.codahale.metrics.MetricRegistry;
import com.selrobex.common.base.Options;

import java.net.SocketAddress;

/**
 * <p>Factory interface to create {@link Server} agents.</p>
 */
public interface ServerFactory {

	/**
	 * Returns a server instance using the given options and bound to the given address.
	 *
	 * @param theAddress the address
	 * @param theOptions the options
	 * @param theRegistry the metric registry
	 * @return the server instance
	 */
	Server createServer(SocketAddress theAddress, Options theOptions, MetricRegistry theRegistry);
}
