/*
 * Configures Netty pipelines for SNARL connections: is() recognises a SNARL connection from its
 * first two bytes, then apply() installs a one-shot handler that records the request type byte.
 * That handler is followed by a length-field framer, protobuf codecs around the BigPacket message,
 * the BigPacket codec, and the server handler on its own executor group. The same codec instances,
 * built once in the constructor, go into every pipeline this object configures. The delimiter and
 * prefix decoders use the shared indexOf helpers to find byte patterns in unread input.
 */
package com.selrobex.drasator.protocols.snarl.server;

import com.selrobex.barc.BigPacketDecoder;
import com.selrobex.barc.BigPacketEncoder;
import com.selrobex.barc.rdf.BARC;
import com.selrobex.common.base.Options;
import com.selrobex.common.protocols.rpc.Message;
import com.selrobex.common.protocols.rpc.RPCConsts;
import com.selrobex.common.protocols.server.rpc.Protocol;
import com.selrobex.common.protocols.server.rpc.ServerHandler;
import com.selrobex.drasator.protocols.snarl.SNARL;
import com.selrobex.drasator.protocols.snarl.SNARLProtocolConstants;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.name.Named;
import com.google.protobuf.ExtensionRegistry;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPipeline;
import io.netty.handler.codec.ByteToMessageDecoder;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;
import io.netty.handler.codec.LengthFieldPrepender;
import io.netty.handler.codec.protobuf.ProtobufDecoder;
import io.netty.handler.codec.protobuf.ProtobufEncoder;
import io.netty.util.concurrent.EventExecutorGroup;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>SNARL protocol implementation.</p>
 */
public final class SNARLProtocol implements SNARLCoreProtocol, Protocol, SNARLProtocolConstants {

	private static final Logger LOGGER = LoggerFactory.getLogger(SNARLProtocol.class);

	private final BigPacketEncoder mEncoder;
	private final BigPacketDecoder mDecoder;
	private final Optional<Provider<EventExecutorGroup>> mServerExecutor;

	private final ProtobufDecoder mProtobufDecoder;
	private final LengthFieldPrepender mLengthFieldPrepender;
	private final ProtobufEncoder mProtobufEncoder;
	private final ServerHandler mServerHandler;

	/**
	 * Guice leaves the field null when no "ServerExecutor" binding exists, because the injection
	 * is optional, so asOptional() yields an empty Optional rather than failing construction.
	 */
	private static final class ServerExecutorConstructorArg {
		@Inject(optional = true)
		@Named("ServerExecutor")
		private Provider<EventExecutorGroup> mServerExecutor;

		public Optional<Provider<EventExecutorGroup>> asOptional() {
			return Optional.ofNullable(mServerExecutor);
		}
	}

	@Inject
	public SNARLProtocol(final ExtensionRegistry theExtensionRegistry,
	                     final Provider<BigPacketDecoder> theDecoderProvider,
	                     final Provider<BigPacketEncoder> theEncoderProvider,
	                     final SNARLProtocol.ServerExecutorConstructorArg theServerExecutor,
	                     final ServerHandler theServerHandler) {
		// Both extension sets must be registered before the registry is handed to the
		// ProtobufDecoder below, so that extension fields in incoming BigPackets are parsed.
		BARC.registerAllExtensions(theExtensionRegistry);
		SNARL.registerAllExtensions(theExtensionRegistry);

		mServerExecutor = theServerExecutor.asOptional();

		mDecoder = theDecoderProvider.get();
		mEncoder = theEncoderProvider.get();
		mServerHandler = theServerHandler;

		mProtobufDecoder = new ProtobufDecoder(com.selrobex.barc.Protocol.BigPacket.getDefaultInstance(), theExtensionRegistry);
		// Prepends a 3-byte length, matching the 3-byte length field the frame decoder reads in
		// applyRest.
		mLengthFieldPrepender = new LengthFieldPrepender(3);
		mProtobufEncoder = new ProtobufEncoder();
	}

	@Override
	public void sendError(final ChannelPipeline theChannelPipeline, final Throwable theException) {
		// Sets up the encoders first so the error Message is encoded like any reply, leaving the
		// shared server handler and its options alone. The channel closes once the write completes.
		theChannelPipeline.addLast(mLengthFieldPrepender, mProtobufEncoder, mEncoder);
		// Outbound writes pass the handlers in reverse of addLast order: BigPacket encoder, then
		// protobuf encoder, then the length prefix.
		theChannelPipeline.writeAndFlush(Message.create(UUID.randomUUID(), theException))
		                  .addListener(ChannelFutureListener.CLOSE);
	}

	@Override
	public String name() {
		return "SNARL";
	}

	@Override
	public int numBytesToSniff() {
		return 2;
	}

	/**
	 * Return {@code true} if the first two bytes in the {@link ByteBuf} are the SNARL magic and version bytes.
	 */
	@Override
	public boolean is(final ByteBuf theBuf) {
		// Both bytes must match their fixed values; checking exactly two bytes agrees with
		// numBytesToSniff().
		if (theBuf.getByte(0) != 36) {
			return false;
		}
		else if (theBuf.getByte(1) != 7) {
            return false;
		}

		return true;
	}

	@Override
	public void apply(final ChannelPipeline thePipeline, final Options theOptions) {
		// The type byte sits right after the header; the post-increment passes HEADER.length to
		// DecodeReadWrite and HEADER.length + 1 to applyRest, where the length field starts.
		int aOffset = HEADER.length;

		// false keeps the type byte in the stream, so the frame decoder's offset still counts it.
		thePipeline.addLast(new DecodeReadWrite(false, aOffset++));

		applyRest(thePipeline, theOptions, aOffset);
	}

	@Override
	public void applyRest(final ChannelPipeline thePipeline, final Options theOptions, final int theOffset) {
		// The frame decoder reads a 3-byte length at theOffset and strips theOffset + 3 bytes, so
		// only the body reaches the protobuf decoder. For example, with a two-byte header the type
		// byte is at index 2, the length occupies 3 to 5, and 6 bytes are stripped.
		thePipeline.addLast(
				/* don't decode the initial byte */
				new LengthFieldBasedFrameDecoder(SNARLProtocol.MAX_FRAME_SIZE_IN_BYTES, theOffset, 3, 0, 3 + theOffset),
				mProtobufDecoder,
				mLengthFieldPrepender,
				mProtobufEncoder,
				mDecoder,
				mEncoder);


		// add the server handler
		mServerHandler.setOptions(theOptions);

		// Running the server handler on this executor group keeps its work off the channel's event
		// loop; without a bound group no connection pipeline can be completed.
		thePipeline.addLast(mServerExecutor.orElseThrow(() -> new IllegalArgumentException("Server EventExecutorGroup is not available, cannot create connection Channel")).get(),
										 mServerHandler);
	}

	/**
	 * Splits input at each delimiter occurrence and emits each non-empty segment as a new buffer,
	 * then emits whatever follows the last delimiter. For example, "ab||cd" with delimiter "|"
	 * yields "ab" and then "cd", since the empty segment between the delimiters is dropped.
	 */
	public static final class DelimitingProtocolDecoder extends ByteToMessageDecoder {

		private final ByteBuf mDelimiter;

		public DelimitingProtocolDecoder(final ByteBuf theDelimiter) {
			mDelimiter = theDelimiter;
		}

		@Override
		protected void decode(final ChannelHandlerContext theContext, final ByteBuf theInput, final List<Object> theOutput) throws Exception {
			int aIndex = indexOf(theInput, mDelimiter);

			while (aIndex != -1) {
				if (aIndex > 0) {
					ByteBuf aBuffer = theContext.alloc().buffer(aIndex, aIndex);

					theInput.readBytes(aBuffer);

					theOutput.add(aBuffer);
				}

				theInput.skipBytes(mDelimiter.capacity());

				aIndex = indexOf(theInput, mDelimiter);
			}

			theOutput.add(theInput.readBytes(theInput.readableBytes()));
		}
	}

	/**
	 * Returns the match position relative to readerIndex, or -1. For example, unread bytes "xyab"
	 * and needle "ab" give 2. It stops with -1 as soon as a partial match runs into writerIndex,
	 * because no later start could fit the needle either.
	 */
	private static int indexOf(final ByteBuf haystack, final ByteBuf needle) {
		for (int i = haystack.readerIndex(); i < haystack.writerIndex(); i++) {
			int haystackIndex = i;
			int needleIndex;
			for (needleIndex = 0; needleIndex < needle.capacity(); needleIndex++) {
				if (haystack.getByte(haystackIndex) == needle.getByte(needleIndex)) {
					haystackIndex++;
					if (haystackIndex == haystack.writerIndex() && needleIndex != needle.capacity() - 1) {
						return -1;
					}
				}
				else {
					break;
				}
			}

			if (needleIndex == needle.capacity()) {
				return i - haystack.readerIndex();
			}
		}
		return -1;
	}

	/**
	 * Same search as the ByteBuf overload, with the needle held as a byte array.
	 */
	private static int indexOf(final ByteBuf haystack, final byte[] needle) {
		for (int i = haystack.readerIndex(); i < haystack.writerIndex(); i++) {
			int haystackIndex = i;
			int needleIndex;
			for (needleIndex = 0; needleIndex < needle.length; needleIndex++) {
				if (haystack.getByte(haystackIndex) == needle[needleIndex]) {
					haystackIndex++;
					if (haystackIndex == haystack.writerIndex() && needleIndex != needle.length - 1) {
						return -1;
					}
				}
				else {
					break;
				}
			}

			if (needleIndex == needle.length) {
				return i - haystack.readerIndex();
			}
		}
		return -1;
	}

	static final private class DecodeReadWrite extends ByteToMessageDecoder {
		private final boolean mIsRemove;
		private final int mOffset;

		DecodeReadWrite(final boolean theIsRemove, final int theOffset) {
			mIsRemove = theIsRemove;
			mOffset = theOffset;
		}

		@Override
		protected void decode(final ChannelHandlerContext theContext, final ByteBuf theInput, final List<Object> theOutput) throws Exception {
			// the request type byte sits at mOffset, so it must already have been received
			if (theInput.readableBytes() <= mOffset){
				return;
			}

			byte aCallTypeByte = theInput.getByte(mOffset);
			// A byte not among the known request types drops all buffered input and closes the
			// connection.
			if (!REQUEST_TYPES.keySet().contains(aCallTypeByte)) {
				LOGGER.warn("Malformed request with request type byte {}", aCallTypeByte);
				theInput.clear();
				theContext.close();
				return;
			}
			if (mIsRemove) {
				theInput.skipBytes(1);
			}

			// Stores the type on the channel so handlers further down can read it after this
			// decoder is gone.
			theContext.channel().attr(RPCConsts.REQUEST_TYPE_ATTR).set(aCallTypeByte);

			theOutput.add(theInput.readBytes(theInput.readableBytes()));
			// Removing itself makes this check run once per connection; later bytes go straight to
			// the frame decoder.
			theContext.pipeline().remove(this);
		}
	}

	/**
	 * Strips a fixed header that must start the stream, then forwards the rest and removes itself.
	 */
	static final class RemoveProtocolPrefix extends ByteToMessageDecoder {

			private final byte[] mHeader;

			public RemoveProtocolPrefix(final byte[] theHeader) {
				mHeader = theHeader;
			}

			@Override
			protected void decode(final ChannelHandlerContext theContext, final ByteBuf theInput, final List<Object> theList) throws Exception {
				if (theInput.readableBytes() < 2) {
					return;
				}

				// Only a match at position 0 counts; any other result, including -1, closes the
				// connection.
				int i = indexOf(theInput, mHeader);
				if (0 == i) {
					theInput.skipBytes(mHeader.length);

					theList.add(theInput.readBytes(theInput.readableBytes()));
					theContext.pipeline().remove(this);
				}
				else {
					theInput.clear();
					theContext.close();
				}
			}
	}
}
