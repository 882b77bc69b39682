package com.selrobex.common.protocols.server.rpc;

import com.selrobex.common.base.Options;

import io.netty.channel.ChannelInitializer;

import java.util.Set;

/**
 * Makes the channel pipelines of a server's connections, for the protocols it serves.
 */
public interface PipelineFactory {

	/**
	 * The initializer of new channels; {@code theIsLocal} for in-process (local) channels.
	 */
	ChannelInitializer create(boolean theIsLocal);

	void setServerOptions(Options theServerOptions);

	void setProtocols(Set<Protocol> theProtocols);

	/**
	 * Whether channels read as soon as they are open.
	 */
	boolean isAutoRead();
}
