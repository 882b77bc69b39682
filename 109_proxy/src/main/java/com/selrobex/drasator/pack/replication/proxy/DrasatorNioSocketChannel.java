/*
 * A NioSocketChannel that records instances in the static OPEN map and prints lifecycle events to
 * standard error. The no-argument constructor registers the channel under its hashCode. Each of
 * the three close paths removes that key before delegating, so the entry lasts until the first
 * close.
 */
package com.selrobex.drasator.pack.replication.proxy;

import com.google.common.collect.Maps;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelPromise;
import io.netty.channel.socket.nio.NioSocketChannel;

import java.net.SocketAddress;
import java.nio.channels.SocketChannel;
import java.nio.channels.spi.SelectorProvider;
import java.util.Map;

public class DrasatorNioSocketChannel extends NioSocketChannel {

    /**
     * A concurrent map keyed by hashCode(); a later channel with the same hash code replaces the
     * earlier entry.
     */
    public static Map<Integer, DrasatorNioSocketChannel> OPEN = Maps.newConcurrentMap();

    @Override
    protected boolean doConnect(final SocketAddress remoteAddress, final SocketAddress localAddress) throws Exception {
        return super.doConnect(remoteAddress, localAddress);
    }

    public DrasatorNioSocketChannel() {
        System.err.println("NEW CHANNEL " + this);

        OPEN.put(hashCode(), this);
    }

    public DrasatorNioSocketChannel(final SocketChannel socket) {
        super(socket);
    }

    public DrasatorNioSocketChannel(final SelectorProvider provider) {
        super(provider);
    }

    public DrasatorNioSocketChannel(Channel parent, SocketChannel socket) {
        super(parent, socket);
    }

    @Override
    public ChannelFuture close(final ChannelPromise promise) {
        System.err.println("CLOSE WITH PROMISE");
        // Removing an absent key has no effect, so the repeated removals across close(promise),
        // close() and doClose() change nothing after the first.
        OPEN.remove(hashCode());
        return super.close(promise);
    }

    @Override
    public ChannelFuture close() {
        System.err.println("PLAIN CLOSE");
        OPEN.remove(hashCode());
        return super.close();
    }

    @Override
    protected void doClose() throws Exception {
        System.err.println("DO CLOSE");
        OPEN.remove(hashCode());
        super.doClose();
    }
}
