/*
 * Holds the options and protocol set given through its setters, which BackendDrasatorServer calls
 * in its constructor before the local server binds.
 */
package com.selrobex.drasator.pack.replication.proxy;

import com.selrobex.common.base.Options;
import com.selrobex.common.protocols.server.rpc.PipelineFactory;
import com.selrobex.common.protocols.server.rpc.Protocol;
import com.selrobex.common.protocols.server.rpc.ProtocolHandler;
import com.google.inject.Inject;

import io.netty.channel.ChannelInitializer;
import io.netty.channel.local.LocalChannel;

import java.util.Set;

/**
 * Builds pipelines for the in-process LocalChannel backend. Each channel gets a fresh
 * ProtocolHandler over the protocols and options that BackendDrasatorServer passes in.
 */
public class BackendPipelineFactory implements PipelineFactory {

    private Set<Protocol> mProtocols;

    private Options mOptions;

    @Inject
    public BackendPipelineFactory() {
    }

    @Override
    public ChannelInitializer create(final boolean theIsLocal) {
        return new ChannelInitializer<LocalChannel>() {
            @Override
            public void initChannel(final LocalChannel theChannel) throws Exception {
                // mProtocols and mOptions are read when each channel is initialised, so setters
                // called after create() still reach later channels; if a setter never ran, that
                // value is null.
                theChannel.pipeline().addFirst("ProtocolHandler", new ProtocolHandler(mProtocols, mOptions));
            }
        };
    }

    @Override
    public void setServerOptions(final Options theServerOptions) {
        mOptions = theServerOptions;
    }

    @Override
    public void setProtocols(final Set<Protocol> theProtocols) {
        mProtocols = theProtocols;
    }

    @Override
    public boolean isAutoRead() {
        // Local backend channels read automatically, unlike the proxy side, where handlers ask for
        // each read.
        return true;
    }
}
