/*
 * Gives each accepted client connection its own ReadWriteSniffer, which shares the balancing
 * strategy and cluster state used by the whole proxy.
 */
package com.selrobex.drasator.pack.replication.proxy;

import io.netty.channel.ChannelInitializer;
import io.netty.channel.socket.SocketChannel;

final class NettyInitializer extends ChannelInitializer<SocketChannel> {

	private final BalancingStrategy mBalancingStrategy;

	private final ClusterState mClusterState;

	public NettyInitializer(BalancingStrategy theBalancingStrategy, ClusterState theClusterState) {
		mBalancingStrategy = theBalancingStrategy;
		mClusterState = theClusterState;
	}

	@Override
	public void initChannel(final SocketChannel theSocketChannel) throws Exception {
		// Each channel needs a fresh sniffer because the decoder holds that channel's buffered
		// bytes and removes itself after the first request.
		theSocketChannel.pipeline().addLast(new ReadWriteSniffer(mBalancingStrategy, mClusterState));
	}
}
