package com.selrobex.drasator.protocols.snarl.server;

import com.selrobex.common.base.Options;
import com.selrobex.common.protocols.server.rpc.Protocol;
import com.selrobex.drasator.protocols.snarl.SNARLProtocolConstants;
import com.google.inject.Inject;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelPipeline;

/**
 * Simple relay of the SNARL protocol for the legacy marker bytes. It plugs into the auto-sniffing pipeline
 * and delegates everything after detection to the core SNARL protocol.
 */
@SuppressWarnings("unused")
public final class SNARLLegacyProtocol implements Protocol, SNARLProtocolConstants {

    /**
     * Bound to SNARLProtocol in SNARLServerModule, so both marker variants get the same pipeline
     * and error handling.
     */
    final SNARLCoreProtocol mDelegate;

    @Inject
    public SNARLLegacyProtocol(SNARLCoreProtocol theSnarlCore) {
        mDelegate = theSnarlCore;
    }

    @Override
    public String name() {
        return mDelegate.name();
    }

    @Override
    public int numBytesToSniff() {
        return mDelegate.numBytesToSniff();
    }

    @Override
    public boolean is(ByteBuf theBuf) {
        // Differs from SNARLProtocol.is only in the second byte; the delegate's sniff length of
        // two keeps both indexes readable.
        return theBuf.getByte(0) == 36 && theBuf.getByte(1) == 5;
    }

    @Override
    public void apply(ChannelPipeline thePipeline, Options theOptions) {
        // Same framing as the other protocol; only the marker checked in is() differs.
        int aOffset = HEADER.length;
        mDelegate.applyRest(thePipeline, theOptions, aOffset);
    }

    @Override
    public void sendError(ChannelPipeline theChannelPipeline, Throwable theException) {

        mDelegate.sendError(theChannelPipeline, theException);

    }
}
