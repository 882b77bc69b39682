package com.selrobex.common.protocols.server;

import com.selrobex.common.base.Option;
import com.selrobex.common.base.Options;

import java.net.SocketAddress;

/**
 * <p>Builder for creating a server.</p>
 */
public interface ServerBuilder {

	/**
	 * See {@link com.selrobex.common.base.Options#setAll(com.selrobex.common.base.Options)}
	 *
	 * @param theOptions the options to use for the resulting server
	 * @return this
	 */
	ServerBuilder setAll(Options theOptions);

	/**
	 * See {@link com.selrobex.common.base.Options#set(com.selrobex.common.base.Option, Object)}
	 *
	 * @param theOption the option to set
	 * @param theValue the value of the option
	 * @param <V> the type of the option's value
	 * @return this
	 */
	<V> ServerBuilder set(Option<V> theOption, V theValue);

	/**
	 * Creates a server with the given bind address.
	 *
	 * @param theAddress the address to bind the server to
	 * @return the server
	 */
	Server bind(SocketAddress theAddress);
}
