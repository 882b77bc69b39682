/*
 * Sets up a Netty channel pipeline for SNARL client connections. Inbound bytes are split on a
 * 3-byte length prefix, parsed as a BigPacket protobuf using an extension registry that already
 * holds the SNARL extensions, and then handed to a BigPacketDecoder. Outbound packets go back
 * through the BigPacketEncoder, the protobuf encoder and the 3-byte length prepender. The encoder
 * runs on a shared executor group rather than the channel's event loop.
 */
package com.selrobex.drasator.protocols.snarl.client;

import com.selrobex.barc.BigPacketDecoder;
import com.selrobex.barc.BigPacketEncoder;
import com.selrobex.barc.Protocol;
import com.selrobex.common.netty.codec.ProtocolPrepender;
import com.selrobex.common.protocols.client.rpc.ClientProtocol;
import com.selrobex.common.protocols.rpc.RPCConsts;
import com.selrobex.drasator.protocols.snarl.SNARL;
import com.selrobex.drasator.protocols.snarl.SNARLProtocolConstants;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.protobuf.ExtensionRegistry;

import io.netty.channel.ChannelPipeline;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;
import io.netty.handler.codec.LengthFieldPrepender;
import io.netty.handler.codec.protobuf.ProtobufDecoder;
import io.netty.handler.codec.protobuf.ProtobufEncoder;
import io.netty.util.concurrent.DefaultEventExecutorGroup;
import io.netty.util.concurrent.DefaultThreadFactory;

public final class SNARLClientProtocol implements ClientProtocol, SNARLProtocolConstants {

	private final Provider<BigPacketEncoder> mEncoder;

	private final Provider<BigPacketDecoder> mDecoder;

    private final ExtensionRegistry mExtensionRegistry;

    /**
     * One static group shared by every protocol instance and pipeline, with one thread per
     * available processor (8 threads on 8 cores); the threads are daemon threads, so they do not
     * keep the JVM alive.
     */
    private static final DefaultEventExecutorGroup aEventExecutor =
        new DefaultEventExecutorGroup(Runtime.getRuntime().availableProcessors(), new DefaultThreadFactory("SPEC-Client", true));

	/**
	 * Create a new {@link SNARLClientProtocol}
	 */
	@Inject
	public SNARLClientProtocol(final ExtensionRegistry theExtensionRegistry, final Provider<BigPacketDecoder> theDecoderProvider, final Provider<BigPacketEncoder> theEncoderProvider) {
		mExtensionRegistry = theExtensionRegistry;
        mEncoder = theEncoderProvider;
		mDecoder = theDecoderProvider;

		// Registers the SNARL extensions into the registry the ProtobufDecoder later uses, so
		// apply must run after construction.
		SNARL.registerAllExtensions(theExtensionRegistry);
	}

	@Override
	public void apply(ChannelPipeline thePipeline) {

		// The frame decoder reads a 3-byte length at offset 0 and strips it, and
		// LengthFieldPrepender(3) writes the same prefix on the way out; a 3-byte field cannot
		// describe a frame larger than 16,777,215 bytes.
		thePipeline.addLast(new ProtocolPrepender(HEADER, READ, WRITE, RPCConsts.IS_WRITE_ATTR, true),
								new LengthFieldBasedFrameDecoder(MAX_FRAME_SIZE_IN_BYTES,
								                                 0,
		                                                         3,
		                                                         0,
		                                                         3),
								new ProtobufDecoder(Protocol.BigPacket.getDefaultInstance(),
		                                            mExtensionRegistry),
								new LengthFieldPrepender(3),
								new ProtobufEncoder(),
                            mDecoder.get()) ;

        // A new encoder and decoder are taken from their providers on each apply; the encoder is
        // added last, so outbound messages reach it before the protobuf encoder and the length
        // prepender.
        thePipeline.addLast(aEventExecutor, mEncoder.get());
	}
}
