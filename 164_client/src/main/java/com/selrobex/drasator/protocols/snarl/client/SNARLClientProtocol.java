/*
 * Builds the Netty pipeline for a SNARL client channel. It adds a header prepender, 3-byte length
 * framing, a protobuf codec for BigPacket messages, and the injected big-packet decoder and
 * encoder. The constructor registers the SNARL protobuf extensions in the shared registry that the
 * pipeline's protobuf decoder later uses. The encoder runs on one static executor group shared by
 * every instance.
 */
package com.selrobex.drasator.protocols.snarl.client;

import com.selrobex.barc.BigPacketDecoder;
import com.selrobex.barc.BigPacketEncoder;
import com.selrobex.barc.Protocol;
import com.selrobex.common.netty.codec.ProtocolPrepender;
import com.selrobex.common.protocols.client.rpc.ClientProtocol;
import com.selrobex.drasator.protocols.snarl.SNARL;
import com.selrobex.drasator.protocols.snarl.SNARLProtocolConstants;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.protobuf.ExtensionRegistry;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelPipeline;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;
import io.netty.handler.codec.LengthFieldPrepender;
import io.netty.handler.codec.protobuf.ProtobufDecoder;
import io.netty.handler.codec.protobuf.ProtobufEncoder;
import io.netty.util.concurrent.DefaultEventExecutorGroup;
import io.netty.util.concurrent.DefaultThreadFactory;

/**
 * <p>The protocol to use with Snarl client connections</p>
 * 
 */
public final class SNARLClientProtocol implements ClientProtocol, SNARLProtocolConstants {

	/**
	 * The {@link com.selrobex.barc.BigPacketEncoder} which is used to encode packets
	 */
	private final Provider<BigPacketEncoder> mEncoder;

	/**
	 * The {@link com.selrobex.barc.BigPacketDecoder} which is used to decode packets
	 */
	private final Provider<BigPacketDecoder> mDecoder;

	/** The extension registry used when decoding packets */
	private final ExtensionRegistry mExtensionRegistry;

    /** The executor group the packet encoder runs on. */
    private final static DefaultEventExecutorGroup aEventExecutor = new DefaultEventExecutorGroup(Runtime.getRuntime().availableProcessors(), new DefaultThreadFactory("SPEC-Client", true));

	@Inject
	public SNARLClientProtocol(final ExtensionRegistry theExtensionRegistry,
	                           final Provider<BigPacketDecoder> theDecoderProvider,
	                           final Provider<BigPacketEncoder> theEncoderProvider) {
		mExtensionRegistry = theExtensionRegistry;
		mEncoder = theEncoderProvider;
		mDecoder = theDecoderProvider;

		// Registration must happen before apply, because the ProtobufDecoder built there parses
		// BigPacket extension fields through this registry.
		SNARL.registerAllExtensions(theExtensionRegistry);
	}

	@Override
	public void apply(final ChannelPipeline thePipeline) {

		// 3-byte length field framing, stripped on decode
		thePipeline.addLast(
			new ProtocolPrepender(HEADER, true),
                new LengthFieldBasedFrameDecoder(MAX_FRAME_SIZE_IN_BYTES, 0, 3, 0, 3),
                new ProtobufDecoder(Protocol.BigPacket.getDefaultInstance(), mExtensionRegistry),
                new LengthFieldPrepender(3),
                new ProtobufEncoder(),
                mDecoder.get()
		);

        // Added with the executor group, so encoding runs on those threads instead of the
        // channel's event loop.
        thePipeline.addLast(aEventExecutor,
		     mEncoder.get());
	}
}
