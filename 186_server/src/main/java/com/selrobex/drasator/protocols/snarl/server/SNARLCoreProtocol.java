package com.selrobex.drasator.protocols.snarl.server;

import com.selrobex.common.base.Options;
import com.selrobex.common.protocols.server.rpc.Protocol;

import io.netty.channel.ChannelPipeline;

/**
 * Core functionality for implementing the {@link SNARLProtocol} *after* the marker bytes have been detected.
 * The protocol takes care of encoding and decoding messages, dispatching to the server, and handling server
 * execution.
 */
interface SNARLCoreProtocol extends Protocol {
    /**
     * Appends the framing codecs and server handler; theOffset is how many sniffed header bytes
     * precede each length field.
     */
    void applyRest(ChannelPipeline thePipeline, Options theOptions, int theOffset);
}
