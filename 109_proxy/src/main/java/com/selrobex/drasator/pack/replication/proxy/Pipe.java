/*
 * Relays data from the backend connection it sits on to the client channel, one read at a time.
 * Each message read from the backend is written to the client, and only after that write completes
 * is the next backend read requested. When a read burst ends after the write finished, or the
 * backend connection goes inactive, the client pipeline is stripped back to a ReadWriteSniffer so
 * the next request is classified afresh.
 */
package com.selrobex.drasator.pack.replication.proxy;

import com.selrobex.common.protocols.server.rpc.ProtocolHandler;
import com.selrobex.drasator.pack.replication.ClusterState;
import com.google.common.base.Supplier;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.local.LocalAddress;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class Pipe extends ChannelInboundHandlerAdapter {

    private static final Logger LOGGER = LoggerFactory.getLogger(Pipe.class);

    private final Channel mFromClientChannel;

    private final ClusterState mClusterState;

    /**
     * False while a write to the client is in flight and true once it has completed, so
     * channelReadComplete can tell whether it may clean up.
     */
    private boolean PENDING_READ = false;

    private final Supplier<ProtocolHandler> mProtocolHandler;

    private final LocalAddress mBackendAddress;

    Pipe(final Channel theChannel,
         final ClusterState theClusterState,
         final Supplier<ProtocolHandler> theProtocolHandler,
         final LocalAddress theBackendAddress) {
        mFromClientChannel = theChannel;
        mClusterState = theClusterState;
        mProtocolHandler = theProtocolHandler;
        mBackendAddress = theBackendAddress;
    }

    @Override
    public void channelActive(final ChannelHandlerContext theCtx) throws Exception {
        // Requests the first read; later reads come only from the write listener or
        // channelReadComplete.
        theCtx.read();
    }

    @Override
    public void channelRead(final ChannelHandlerContext theCtx, final Object theMsg) throws Exception {
        LOGGER.trace("READ - client {}, server {}", mFromClientChannel, theCtx.channel());

        PENDING_READ = false;
        mFromClientChannel.writeAndFlush(theMsg).addListener(new ChannelFutureListener() {
            @Override
            public void operationComplete(final ChannelFuture theFuture) throws Exception {
                // Set on failure too, so a failed write also lets channelReadComplete clean the
                // client pipeline.
                PENDING_READ = true;
                String aMsg = "wrote message to channel: {}";
                if (theFuture.isSuccess()) {
                    aMsg += " successfully";
                    theCtx.channel().read();
                }
                else {
                    aMsg += " unsuccessfully";
                    // theFuture.channel() is the client channel, so a failed write closes the
                    // client side, not the backend connection.
                    theFuture.channel().close();
                }

                LOGGER.trace(aMsg, mFromClientChannel);
            }
        });
    }

    @Override
    public void channelReadComplete(final ChannelHandlerContext theCtx) throws Exception {
        LOGGER.trace("PIPE READ COMPLETE- client {}, server {}", mFromClientChannel, theCtx.channel());
        super.channelReadComplete(theCtx);
        // If the write is still in flight, nothing happens here and the write listener requests
        // the next read instead.
        if (PENDING_READ) {
            LOGGER.trace("read complete but pending read. cleaning channel: {}", mFromClientChannel);
            theCtx.channel().read();
            clean();
        }
        else {
            LOGGER.trace("read complete but not done!");
        }
    }

    @Override
    public void channelInactive(final ChannelHandlerContext theCtx) throws Exception {
        LOGGER.trace("channel inactivep to server {}, from client {}", theCtx.channel(), mFromClientChannel);
        clean();
    }

    private void clean() {
        final ChannelPipeline aPipeline = mFromClientChannel.pipeline();
        LOGGER.trace("cleaning pipeline - channel: {}; names: {}", mFromClientChannel, aPipeline.names());
        boolean aHasSniffer = false;
        // Every handler that is not a ReadWriteSniffer is removed, including the Streamer that the
        // sniffer added for the last request.
        for (final Map.Entry<String, ChannelHandler> aEntry : aPipeline) {
            if (!(aEntry.getValue() instanceof ReadWriteSniffer)) {
                aPipeline.remove(aEntry.getValue());
            }
            else {
                aHasSniffer = true;
            }
        }
        // Adds a new sniffer at the head if none survived, as happens after handleProtocol removed
        // the original, so the connection is classified again from its next bytes.
        if (!aHasSniffer) {
            aPipeline.addFirst("r/w sniffer", new ReadWriteSniffer(mClusterState, mProtocolHandler, mBackendAddress));
        }
    }
}
