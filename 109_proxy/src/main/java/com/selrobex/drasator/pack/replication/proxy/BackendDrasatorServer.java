/*
 * Runs the proxy-facing RPC server and, next to it, a server channel on an in-process Netty local
 * address. The constructor gives the public side a ProxyPipelineFactory and points that factory at
 * the local address. A BackendPipelineFactory gets the options and protocols for the local side.
 * start() binds the public socket through RPCServer, then binds the local server on the same boss
 * and worker groups, then passes the options to the kernel.
 */
package com.selrobex.drasator.pack.replication.proxy;

import com.selrobex.common.base.Options;
import com.selrobex.common.protocols.server.Server;
import com.selrobex.common.protocols.server.ServerException;
import com.selrobex.common.protocols.server.rpc.Protocol;
import com.selrobex.common.protocols.server.rpc.RPCServer;
import com.selrobex.common.protocols.server.rpc.RPCServers;
import com.selrobex.drasator.Kernel;
import com.google.common.base.Joiner;
import com.google.common.base.Throwables;
import com.google.common.collect.Iterables;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.assistedinject.Assisted;
import com.google.inject.name.Named;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelOption;
import io.netty.channel.group.ChannelGroup;
import io.netty.channel.local.LocalAddress;
import io.netty.channel.local.LocalServerChannel;

import java.net.SocketAddress;
import java.util.Set;

final class BackendDrasatorServer extends RPCServer {

    private final Provider<Kernel> mKernel;

    private final BackendPipelineFactory mBackendPipeline;

    private final LocalAddress mBackendAddress;

    @Inject
    public BackendDrasatorServer(final Provider<Kernel> theKernel,
                                final ProxyPipelineFactory thePipelineFactory,
                                final Set<Protocol> theProtocols,
                                final @Named("Server-Channel-Group") ChannelGroup theChannelGroup,
                                final BackendPipelineFactory theDefaultPipelineFactory,
                                final @Named("drasator.backend.address") LocalAddress theLocalAddress,
                                @Assisted final SocketAddress theSocketAddress,
                                @Assisted final Options theOptions) {
        super(thePipelineFactory, RPCServers.enabledProtocols(theProtocols, theOptions), theChannelGroup, theSocketAddress, theOptions);
        mKernel = theKernel;
        mBackendPipeline = theDefaultPipelineFactory;
        mBackendPipeline.setServerOptions(theOptions);
        mBackendPipeline.setProtocols(theProtocols);
        mBackendAddress = theLocalAddress;

        // ProxyPipelineFactory copies this address into each initializer it creates, so it must be
        // set before create() is called.
        thePipelineFactory.setLocalAddress(mBackendAddress);
    }

    @Override
    public synchronized Server start() throws ServerException {
        // Calling start() on a running server does nothing and returns the same instance.
        if (isRunning()) {
            return this;
        }

        // The kernel is obtained outside the try block, so a failure here reaches the caller
        // unwrapped rather than as a ServerException.
        mKernel.get();
        try {
            super.start();

            startBackendServer();

            mKernel.get().setServerOptions(mOptions);

            final String aProtocols = Joiner.on(", ").join(Iterables.transform(mProtocols, protocol -> protocol.name()));

            LOGGER.debug("Drasator Backend ({}) server running on {} and {}", aProtocols, mSocketAddress, mBackendAddress);

            return this;
        }
        catch (final Exception e) {
            // A ServerException from either bind passes through unchanged; any other exception,
            // such as one from the kernel, is wrapped once.
            Throwables.propagateIfInstanceOf(e, ServerException.class);
            throw new ServerException(e);
        }
    }

    private void startBackendServer() throws ServerException {
        final ServerBootstrap aBootstrap = new ServerBootstrap()
                .group(bossGroup, workerGroup)
                .channel(LocalServerChannel.class)
                .option(ChannelOption.SO_KEEPALIVE, true)
                .option(ChannelOption.TCP_NODELAY, true);
        // Each accepted local channel gets the backend initializer; AUTO_READ follows the factory,
        // which returns true, so backend channels read without explicit read() calls.
        aBootstrap.childHandler(mBackendPipeline.create(false))
                .childOption(ChannelOption.AUTO_READ, mBackendPipeline.isAutoRead());

        final Channel aChannel;
        try {
            // sync() blocks until the bind finishes and throws if it failed; an interrupt while
            // waiting becomes a ServerException.
            aChannel = aBootstrap.bind(mBackendAddress).sync().channel();
        }
        catch (final InterruptedException e) {
            throw new ServerException("failed to bind channel", e);
        }
        mChannelGroup.add(aChannel);
    }
}
