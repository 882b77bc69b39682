/*
 * Builds the initializer for client connections accepted by the proxy server. Each client channel
 * starts with a ReadWriteSniffer carrying the cluster state, the backend's local address and a way
 * to make ProtocolHandler instances. setLocalAddress must run before create(), because the address
 * is copied at that point.
 */
package com.selrobex.drasator.pack.replication.proxy;

import com.selrobex.common.base.Options;
import com.selrobex.common.protocols.server.rpc.PipelineFactory;
import com.selrobex.common.protocols.server.rpc.Protocol;
import com.selrobex.common.protocols.server.rpc.ProtocolHandler;
import com.selrobex.drasator.pack.replication.ReplicatedKernel;
import com.google.common.base.Supplier;
import com.google.inject.Inject;

import io.netty.channel.ChannelInitializer;
import io.netty.channel.local.LocalAddress;
import io.netty.channel.socket.SocketChannel;

import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ProxyPipelineFactory implements PipelineFactory {

    private static final Logger LOGGER = LoggerFactory.getLogger(ProxyPipelineFactory.class);

    private Set<Protocol> mProtocols;

    private Options mOptions;

    private final ReplicatedKernel mKernel;

    private LocalAddress mBackendAddress;

    @Inject
    public ProxyPipelineFactory(final ReplicatedKernel theKernel) {
        mKernel = theKernel;
    }

    @Override
    public ChannelInitializer create(final boolean theIsLocal) {
        LOGGER.debug("creating proxy channel initializer");
        // The lambda reads mProtocols and mOptions each time it is called, so every call yields a
        // new ProtocolHandler with the current settings.
        return new ProxyChannelInitializer(mKernel, mBackendAddress, () -> new ProtocolHandler(mProtocols, mOptions));
    }

    @Override
    public void setServerOptions(final Options theServerOptions) {
        mOptions = theServerOptions;
    }

    @Override
    public void setProtocols(final Set<Protocol> theProtocols) {
        mProtocols = theProtocols;
    }

    void setLocalAddress(final LocalAddress theLocalAddress) {
        mBackendAddress = theLocalAddress;
    }

    @Override
    public boolean isAutoRead() {
        // Returns false: proxy connections read only when a handler asks, as
        // ReadWriteSniffer.channelActive and Pipe do.
        return false;
    }

    private static final class ProxyChannelInitializer extends ChannelInitializer<SocketChannel> {

        private final ReplicatedKernel mKernel;

        private final Supplier<ProtocolHandler> mProtocolHandler;

        private final LocalAddress mBackendAddress;

        private ProxyChannelInitializer(final ReplicatedKernel theKernel,
                                        final LocalAddress theBackendAddress,
                                        final Supplier<ProtocolHandler> theProtocolHandler) {
            mKernel = theKernel;
            mBackendAddress = theBackendAddress;
            mProtocolHandler = theProtocolHandler;
        }

        @Override
        public void initChannel(final SocketChannel theSocketChannel) throws Exception {
            LOGGER.trace("initting proxy channel - {}", theSocketChannel);

            // getState() is called once per channel at init time, so the sniffer keeps the state
            // object current when the connection was opened.
            final ReadWriteSniffer aSniffer = new ReadWriteSniffer(mKernel.getState(),
                                                                   mProtocolHandler,
                                                                   mBackendAddress);

            // When the channel closes, channelInactive is fired through its pipeline, so whatever
            // handlers are installed at that time receive it.
            theSocketChannel.closeFuture().addListener(theFuture -> {
                LOGGER.trace("firing channel inactive - channel {}", theSocketChannel);
                theSocketChannel.pipeline().fireChannelInactive();
            });

            // Pipe.clean() reinstates a sniffer under this same name, but at the head of the
            // pipeline.
            theSocketChannel.pipeline().addLast("r/w sniffer", aSniffer);
        }
    }
}
