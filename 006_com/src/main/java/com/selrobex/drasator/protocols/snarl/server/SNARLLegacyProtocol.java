package com.selrobex.drasator.protocols.snarl.server;

import com.selrobex.common.base.Options;
import com.selrobex.common.protocols.server.rpc.Protocol;
import com.selrobex.drasator.protocols.snarl.SNARLProtocolConstants;
import com.google.inject.Inject;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelPipeline;

/**
 * Accepts connections using the legacy SNARL header and delegates the handling to the core SNARL protocol.
 *
 */
public final class SNARLLegacyProtocol implements Protocol, SNARLProtocolConstants {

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
        // The core protocol sniffs the same two bytes. Only the second byte differs, so one buffer
        // never matches both protocols.
        return theBuf.getByte(0) == 36 && theBuf.getByte(1) == 5;
    }

    @Override
    public void apply(ChannelPipeline thePipeline, Options theOptions) {
        // here, there's no read/write byte so the frame starts right after the header
        int aOffset = HEADER.length;
        // No DecodeReadWrite is added here, so the length field starts at HEADER.length and
        // nothing on this path sets the channel's write attribute.
        mDelegate.applyRest(thePipeline, theOptions, aOffset);
    }

    @Override
    public void sendError(ChannelPipeline theChannelPipeline, Throwable theException) {
        mDelegate.sendError(theChannelPipeline, theException);
    }

}
