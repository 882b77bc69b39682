package com.selrobex.common.protocols.client.rpc;

import io.netty.channel.ChannelPipeline;

/**
 * Used for remote channels only; codecs go after SSL and before ClientHandler.
 */
public interface ClientProtocol {

	/**
	 * <p>Apply the handler or codec onto the pipeline</p>
	 *
	 * @param theChannelPipeline pipeline to apply the codec to
	 */
	void apply(ChannelPipeline theChannelPipeline);
}
