/*
 * Relays backend responses to the client channel one read at a time, then puts the client pipeline
 * back into its sniffing state. Streamer installs it as the backend channel's handler. channelRead
 * writes each message to the client and requests the next backend read only after that write
 * succeeds. The PENDING_READ flag set in that callback tells channelReadComplete when to call
 * clean.
 */
package com.selrobex.drasator.pack.replication.proxy;

import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

/**
 * Forwards data read from the backend connection back to the client channel.
 */
final class Pipe extends ChannelInboundHandlerAdapter {

	private final Channel inboundChannel;

	private boolean PENDING_READ = false;
	private final BalancingStrategy mBalancingStrategy;
	private final ClusterState mClusterState;

	Pipe(Channel theChannel, BalancingStrategy theBalancingStrategy, ClusterState theClusterState) {
		inboundChannel = theChannel;
		mBalancingStrategy = theBalancingStrategy;
		mClusterState = theClusterState;
	}

	@Override
	public void channelActive(final ChannelHandlerContext ctx) throws Exception {
		// Backend channels have AUTO_READ off, so the first read must be requested here.
		ctx.read();
	}

	@Override
	public void channelRead(final ChannelHandlerContext ctx, Object msg) throws Exception {
        PENDING_READ = false;
		inboundChannel.writeAndFlush(msg).addListener(new ChannelFutureListener() {
			@Override
			public void operationComplete(ChannelFuture future) throws Exception {
                PENDING_READ = true;
				if (future.isSuccess()) {
					ctx.channel().read();
				}
                else {
					// future.channel() is the client channel here, so a failed write to the client
					// closes the client channel.
					future.channel().close();
				}
			}
		});
	}


    @Override
    public void channelReadComplete(ChannelHandlerContext ctx) throws Exception {
        super.channelReadComplete(ctx);

        if (PENDING_READ) {
            clean();
        }
    }

	@Override
	public void channelInactive(ChannelHandlerContext ctx) throws Exception {
		super.channelInactive(ctx);
        // Flushing an empty buffer and then closing, on both the backend and the client channel,
        // lets queued writes go out before each channel closes.
        ctx.channel().writeAndFlush(Unpooled.EMPTY_BUFFER).addListener(ChannelFutureListener.CLOSE);
		inboundChannel.writeAndFlush(Unpooled.EMPTY_BUFFER).addListener(ChannelFutureListener.CLOSE);

        clean();
	}

    // restores the client pipeline so the next request is sniffed and routed again
    private void clean() {
        if (inboundChannel.pipeline().get(ReadWriteSniffer.class) == null) {
            inboundChannel.pipeline().addFirst(new ReadWriteSniffer(mBalancingStrategy, mClusterState));
        }

        // With Streamer removed and a new sniffer first in the pipeline, the next client bytes are
        // classified afresh and get a new Streamer, which picks a participant again.
        if (inboundChannel.pipeline().get(Streamer.class) != null) {
            inboundChannel.pipeline().remove(Streamer.class);
        }
    }
}
