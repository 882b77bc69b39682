/*
 * Configures the server side of the SNARL protocol for a connection pipeline. The constructor
 * builds shared codec handlers and one ServerHandler from injected parts. is() and
 * numBytesToSniff() let a caller recognise SNARL traffic by its first two bytes, then apply() adds
 * framing, protobuf and packet codecs and the server handler. sendError() instead adds only the
 * outbound encoders, writes one error message and closes the channel.
 */
package com.selrobex.drasator.protocols.snarl.server;

import com.selrobex.barc.BigPacketDecoder;
import com.selrobex.barc.BigPacketEncoder;
import com.selrobex.barc.rdf.BARC;
import com.selrobex.common.base.Optionals;
import com.selrobex.common.base.Options;
import com.selrobex.common.inject.OptionalConstructorParam;
import com.selrobex.common.protocols.rpc.Message;
import com.selrobex.common.protocols.server.rpc.Protocol;
import com.selrobex.common.protocols.server.rpc.ServerFunction;
import com.selrobex.common.protocols.server.rpc.ServerHandler;
import com.selrobex.drasator.protocols.snarl.SNARL;
import com.selrobex.drasator.protocols.snarl.SNARLProtocolConstants;
import com.google.common.base.Optional;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.name.Named;
import com.google.protobuf.ExtensionRegistry;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.group.ChannelGroup;
import io.netty.handler.codec.ByteToMessageDecoder;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;
import io.netty.handler.codec.LengthFieldPrepender;
import io.netty.handler.codec.protobuf.ProtobufDecoder;
import io.netty.handler.codec.protobuf.ProtobufEncoder;
import io.netty.util.concurrent.EventExecutorGroup;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * <p>Protocol configuration for the SNARL protocol.</p>
 *
 */
public final class SNARLProtocol implements Protocol, SNARLProtocolConstants {

	private final BigPacketEncoder mEncoder;
	private final BigPacketDecoder mDecoder;

	private final Optional<Provider<EventExecutorGroup>> mServerExecutor;

	private final ProtobufDecoder mProtobufDecoder;
	private final LengthFieldPrepender mLengthFieldPrepender;
	private final ProtobufEncoder mProtobufEncoder;

	private final ServerHandler mServerHandler;

	/**
	 * Guice leaves the field null when nothing named Server-Channel-Group is bound, and asOptional
	 * turns that into absent.
	 */
	private static final class ChannelGroupConstructorArg {
		@Inject(optional = true) @Named("Server-Channel-Group")
		private ChannelGroup mChannelGroup;

		public Optional<ChannelGroup> asOptional() {
			return Optional.fromNullable(mChannelGroup);
		}
	}

    /**
     * Same pattern for the executor provider, so construction works without one and the check is
     * deferred to apply().
     */
    private static final class ServerExecutorConstructorArg {
        @Inject(optional = true) @Named("ServerExecutor")
        private Provider<EventExecutorGroup> mServerExecutor;

        public Optional<Provider<EventExecutorGroup>> asOptional() {
            return Optional.fromNullable(mServerExecutor);
        }
    }

	@Inject
	public SNARLProtocol(final ChannelGroupConstructorArg theChannelGroup,
						 final ExtensionRegistry theExtensionRegistry,
						 final OptionalConstructorParam<Set<ServerFunction>> theServerFunctions,
						 final Provider<BigPacketDecoder> theDecoderProvider,
						 final Provider<BigPacketEncoder> theEncoderProvider,
                         final ServerExecutorConstructorArg theServerExecutor) {
		// Extensions are registered before the ProtobufDecoder is created with this registry, so
		// extension fields of incoming packets are parsed.
		BARC.registerAllExtensions(theExtensionRegistry);
		SNARL.registerAllExtensions(theExtensionRegistry);

        mServerExecutor = theServerExecutor.asOptional();

		final ExtensionRegistry aExtensionRegistry = theExtensionRegistry;
		final Set<ServerFunction> aServerFunctions = theServerFunctions.or(Collections.<ServerFunction>emptySet());
		mDecoder = theDecoderProvider.get();
		mEncoder = theEncoderProvider.get();

		final Optional<ChannelGroup> aChannelGroup = theChannelGroup.asOptional();

		mServerHandler = new ServerHandler(aServerFunctions);
		// Optionals.require is handed the error text for the case where no group was bound, so the
		// group is checked at construction rather than per connection.
		mServerHandler.setChannelGroup(Optionals.require(aChannelGroup, "ChannelGroup was not specified for the server, cannot create connection Channel"));

		mProtobufDecoder = new ProtobufDecoder(com.selrobex.barc.Protocol.BigPacket.getDefaultInstance(), aExtensionRegistry);
		mLengthFieldPrepender = new LengthFieldPrepender(3);
		mProtobufEncoder = new ProtobufEncoder();
	}

	/**
	 * Outbound handlers run from the tail back, so a message passes mEncoder, then the protobuf
	 * encoder, then the length prepender; the CLOSE listener closes the channel once the write
	 * completes.
	 */
	public void sendError(final ChannelPipeline theChannelPipeline, final Throwable theException) {
		theChannelPipeline.addLast(mLengthFieldPrepender, mProtobufEncoder, mEncoder);
		theChannelPipeline.writeAndFlush(Message.create(UUID.randomUUID(), theException))
			   		      .addListener(ChannelFutureListener.CLOSE);
	}

	@Override
	public String name() {
		return "SNARL";
	}

	@Override
	public int numBytesToSniff() {
		// Two bytes suffice because is() reads only absolute indices 0 and 1, without moving the
		// reader index.
		return 2;
	}

	@Override
	public boolean is(final ByteBuf theBuf) {
		// A header should start with a $ character, which is 36 in decimal, followed by a 5
		return theBuf.getByte(0) == '$' && theBuf.getByte(1) == 0x5;
	}

	@Override
	public void apply(final ChannelPipeline thePipeline, final Options theOptions) {
		// The length field starts right after the header, so its offset is the header size, and
		// stripping 3 plus that size leaves only the payload: with a 4-byte header, bytes 4 to 6
		// hold the length and 7 bytes are dropped.
		final int aOffset = HEADER.capacity();

		// the length field is 3 bytes long and follows the header
		thePipeline.addLast(new LengthFieldBasedFrameDecoder(MAX_FRAME_SIZE_IN_BYTES, aOffset, 3, 0, 3 + aOffset),
						    mProtobufDecoder,
						    mLengthFieldPrepender,
						    mProtobufEncoder,
							mDecoder,
							mEncoder);

		// Options go onto the one handler this protocol holds; adding it with an executor group
		// runs its work off the channel's I/O thread, so apply() needs the ServerExecutor binding.
		mServerHandler.setOptions(theOptions);
		thePipeline.addLast(Optionals.require(mServerExecutor, "Server EventExecutorGroup is not available, cannot create connection Channel").get(), mServerHandler);
	}

	/**
	 * Delimiter based frame decoder which removes the delimiter as well.
	 */
	public static final class DelimitingProtocolDecoder extends ByteToMessageDecoder {

		private final ByteBuf mDelimiter;

		public DelimitingProtocolDecoder(final ByteBuf theDelimiter) {
			mDelimiter = theDelimiter;
		}

		@Override
		protected void decode(final ChannelHandlerContext ctx, final ByteBuf theIn, final List<Object> theOut) throws Exception {
			// Each pass emits the bytes before the next delimiter as a new buffer and then skips
			// the delimiter; an empty segment, as between two adjacent delimiters, yields nothing.
			int aIndex = indexOf(theIn, mDelimiter);

			while (aIndex != -1) {
				if (aIndex > 0) {
					final ByteBuf aFrame = ctx.alloc().buffer(aIndex, aIndex);
					theIn.readBytes(aFrame);
					theOut.add(aFrame);
				}

				theIn.skipBytes(mDelimiter.capacity());
				aIndex = indexOf(theIn, mDelimiter);
			}

			// the remainder is handled by the remaining decoders in the pipeline
			theOut.add(theIn.readBytes(theIn.readableBytes()));
		}
	}

	/**
	 * Scans the readable bytes of haystack for needle and returns its start as an offset from the
	 * reader index, or -1; for readable bytes ab$X and needle $X it returns 2.
	 */
	private static int indexOf(final ByteBuf haystack, final ByteBuf needle) {
		for (int i = haystack.readerIndex(); i < haystack.writerIndex(); i++) {
			int haystackIndex = i;
			int needleIndex;
			for (needleIndex = 0; needleIndex < needle.capacity() && haystack.getByte(haystackIndex) == needle.getByte(needleIndex); needleIndex++) {
				haystackIndex++;
				// When the match runs into the writer index before the last needle byte, the
				// search stops with -1 instead of trying later start positions.
				if (haystackIndex == haystack.writerIndex() && needleIndex != needle.capacity() - 1) {
					return -1;
				}
			}

			if (needleIndex == needle.capacity()) {
				// Found the needle ~ return
				return i - haystack.readerIndex();
			}
		}
		return -1;
	}

	/**
	 * A protocol handler for stripping away the protocol prefix.
	 */
	public static final class RemoveProtocolPrefix extends ByteToMessageDecoder {

		private final ByteBuf mHeader;

		public RemoveProtocolPrefix(final ByteBuf theHeader) {
			mHeader = theHeader;
		}

		@Override
		protected void decode(final ChannelHandlerContext ctx, final ByteBuf theIn, final List<Object> theOut) throws Exception {
			// Doesn't seem we have enough to actually be done with the prefix, wait for more data
			if (theIn.readableBytes() < 2) {
				return;
			}

			final int aIndex = indexOf(theIn, mHeader);

			// Any other index, including -1 when the header is not found in the data so far, leads
			// to the branch that drops the data and closes the channel.
			if (aIndex == 0) {
				theIn.skipBytes(mHeader.capacity()); // read and clear the prefix
				theOut.add(theIn.readBytes(theIn.readableBytes()));
				ctx.pipeline().remove(this); // the prefix only occurs once, so this handler is no longer needed
			}
			else {
				// have some data, which is junk. Clear our buffer since we're gonna close the connection
				theIn.clear();
				ctx.close();
			}
		}
	}
}
