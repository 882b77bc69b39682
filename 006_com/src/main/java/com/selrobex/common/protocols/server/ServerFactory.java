/*
 * Factory contract that yields a Server for a socket address and its options.
 */
package com.selrobex.common.protocols.server;

import com.selrobex.common.base.Options;

import java.net.SocketAddress;

public interface ServerFactory {
	Server createServer(SocketAddress address, Options options);
}
