/*
 * Sets up each accepted client channel. A fresh ReadWriteSniffer goes into its pipeline to
 * classify the first request. A close listener fires channelInactive through the pipeline once the
 * channel closes, so the handlers there can release their backend connection.
 */
package com.selrobex.drasator.pack.replication.proxy;

import io.netty.channel.ChannelInitializer;
import io.netty.channel.socket.SocketChannel;
import io.netty.util.concurrent.Future;
import io.netty.util.concurrent.GenericFutureListener;

final class NettyInitializer extends ChannelInitializer<SocketChannel> {
	private final BalancingStrategy mBalancingStrategy;
	private final ClusterState mClusterState;

	public NettyInitializer(BalancingStrategy theBalancingStrategy, ClusterState theClusterState) {
		mBalancingStrategy = theBalancingStrategy;
		mClusterState = theClusterState;
	}

	@Override
	public void initChannel(final SocketChannel theSocketChannel) throws Exception {
		// A new sniffer is needed for every channel because it removes itself from the pipeline
		// after classifying the first bytes.
		ReadWriteSniffer aSniffer = new ReadWriteSniffer(mBalancingStrategy, mClusterState);
	    theSocketChannel.closeFuture().addListener(new GenericFutureListener<Future<Void>>() {
			public void operationComplete(Future<Void> future) throws Exception {
				theSocketChannel.pipeline().fireChannelInactive();
			}
		});
	    theSocketChannel.pipeline().addLast(aSniffer);
	}
}
