/*
 * Sets up each accepted SNARL connection's Netty pipeline, after its first two bytes are matched.
 * Inbound bytes pass through DecodeReadWrite, which records whether the connection reads or
 * writes. A frame decoder then splits frames on a 3-byte length, ProtobufDecoder parses each frame
 * as a BigPacket with the registered extensions, and mDecoder and mServerHandler follow. The
 * constructor builds the encoders, ProtobufDecoder and mServerHandler once, and every connection's
 * pipeline gets those same instances. applyRest is the common tail, so a caller with a different
 * header layout can pass its own offset.
 */
package com.selrobex.drasator.protocols.snarl.server;

import com.selrobex.barc.BigPacketDecoder;
import com.selrobex.barc.BigPacketEncoder;
import com.selrobex.barc.rdf.BARC;
import com.selrobex.common.base.Optionals;
import com.selrobex.common.base.Options;
import com.selrobex.common.inject.OptionalConstructorParam;
import com.selrobex.common.protocols.rpc.Message;
import com.selrobex.common.protocols.rpc.RPCConsts;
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
 * The Drasator Native Application RPC Protocol
 *
 */
public final class SNARLProtocol implements SNARLCoreProtocol, Protocol, SNARLProtocolConstants {

	/**
	 * Field injection is optional, so Guice leaves mChannelGroup null when nothing is bound under
	 * this name; asOptional turns that null into an absent Optional.
	 */
	private static final class ChannelGroupConstructorArg {
		@Inject(optional = true)
		@Named("Server-Channel-Group")
		private ChannelGroup mChannelGroup;

		public Optional<ChannelGroup> asOptional() {
			return Optional.fromNullable(mChannelGroup);
		}
	}

	/**
	 * Holds the executor provider the same way, so the constructor still runs without it;
	 * applyRest then requires it.
	 */
	private static final class ServerExecutorConstructorArg {
		@Inject(optional = true)
		@Named("ServerExecutor")
		private Provider<EventExecutorGroup> mServerExecutor;

		public Optional<Provider<EventExecutorGroup>> asOptional() {
			return Optional.fromNullable(mServerExecutor);
		}
	}

	private final BigPacketEncoder mEncoder;
	private final BigPacketDecoder mDecoder;

	private final Optional<Provider<EventExecutorGroup>> mServerExecutor;

	private final ProtobufDecoder mProtobufDecoder;
	private final LengthFieldPrepender mLengthFieldPrepender;
	private final ProtobufEncoder mProtobufEncoder;
	private final ServerHandler mServerHandler;

	@Inject
	public SNARLProtocol(final ChannelGroupConstructorArg theChannelGroup,
	                     final ExtensionRegistry theExtensionRegistry,
	                     final OptionalConstructorParam<Set<ServerFunction>> theServerFunctions,
	                     final Provider<BigPacketDecoder> theDecoderProvider,
	                     final Provider<BigPacketEncoder> theEncoderProvider,
	                     final ServerExecutorConstructorArg theServerExecutor,
	                     final org.apache.shiro.mgt.SecurityManager theSecurityManager
	                     ) {
		// Extensions are registered before mProtobufDecoder is built from this registry, so
		// extension fields on incoming BigPackets can be parsed.
		BARC.registerAllExtensions(theExtensionRegistry);
		SNARL.registerAllExtensions(theExtensionRegistry);

		mServerExecutor = theServerExecutor.asOptional();

		final ExtensionRegistry aExtensionRegistry = theExtensionRegistry;
        // With no server functions bound, the handler is given an empty set.
        final Set<ServerFunction> aServerFunctions = theServerFunctions.or(Collections.emptySet());

		mDecoder = theDecoderProvider.get();
		mEncoder = theEncoderProvider.get();

		final Optional<ChannelGroup> aChannelGroup = theChannelGroup.asOptional();

		mServerHandler = new ServerHandler(theSecurityManager, aServerFunctions);

		// The channel group is required at construction, so a missing binding shows up before any
		// connection is served.
		mServerHandler.setChannelGroup(Optionals.require(aChannelGroup, "ChannelGroup was not specified for the server, cannot create connection Channel"));

		mProtobufDecoder = new ProtobufDecoder(com.selrobex.barc.Protocol.BigPacket.getDefaultInstance(), aExtensionRegistry);

		// Outbound frames get a 3-byte length prefix, matching the length field width read on
		// inbound frames.
		mLengthFieldPrepender = new LengthFieldPrepender(3);
		mProtobufEncoder = new ProtobufEncoder();
	}

	@Override
    public void sendError(final ChannelPipeline theChannelPipeline, final Throwable theException) {
        // Only the encoders are installed so the error Message is encoded; the shared server handler
        // and its options are left alone. The channel closes once the write completes.
        theChannelPipeline.addLast(mLengthFieldPrepender, mProtobufEncoder, mEncoder);
        // The error message is keyed by a new random UUID.
        final Message aMessage = Message.create(UUID.randomUUID(), theException);
        theChannelPipeline.writeAndFlush(aMessage).addListener(ChannelFutureListener.CLOSE);
    }

    @Override
	public String name() {
		return "SNARL";
	}

	@Override
	public int numBytesToSniff() {
		return 2;
	}

	@Override
	public boolean is(final ByteBuf theBuf) {
		// Only the first two bytes are checked, matching numBytesToSniff.
		return theBuf.getByte(0) == 36 && theBuf.getByte(1) == 7;
	}

	@Override
	public void apply(final ChannelPipeline thePipeline, final Options theOptions) {
		int aOffset = HEADER.length;

		// aOffset++ passes the header length to DecodeReadWrite and then adds one. The read/write
		// byte is not removed, so the frame decoder must skip it too: with a 4-byte header, the
		// R/W byte sits at index 4 and the length field starts at 5.
		thePipeline.addLast(new DecodeReadWrite(false, aOffset++));

		applyRest(thePipeline, theOptions, aOffset);
	}

	@Override
	public void applyRest(ChannelPipeline thePipeline, Options theOptions, int theOffset) {
		// The length field is 3 bytes at theOffset, and the first 3 + theOffset bytes are
		// stripped. With offset 5, bytes 5 to 7 give the body length and bytes 0 to 7 are dropped.
		// Netty runs inbound handlers in list order, and outbound ones in reverse, so a reply goes
		// through mEncoder, then ProtobufEncoder, then the prepender.
		thePipeline.addLast(
		                           new LengthFieldBasedFrameDecoder(MAX_FRAME_SIZE_IN_BYTES, theOffset, 3, 0, 3 + theOffset),
		                           mProtobufDecoder,
		                           mLengthFieldPrepender,
		                           mProtobufEncoder,
		                           mDecoder,
		                           mEncoder
		);

		// mServerHandler is one instance shared by all pipelines, so each apply replaces the
		// options it holds.
		mServerHandler.setOptions(theOptions);

		// Added with an EventExecutorGroup, the handler's events run on that group rather than the
		// channel's I/O thread. The provider is asked for a group on each call.
		thePipeline.addLast(Optionals.require(mServerExecutor, "Server EventExecutorGroup is not available, cannot create connection Channel").get(),
		                           mServerHandler);
	}

	/**
	 * Splits input at each delimiter match and emits each non-empty segment as a new buffer.
	 * Back-to-back delimiters emit nothing between them. Bytes after the last match are emitted
	 * too: "ab|cd" with "|" gives "ab" and "cd".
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

				// The delimiter length is its buffer's capacity, not its readable bytes.
				theInput.skipBytes(mDelimiter.capacity());

				aIndex = indexOf(theInput, mDelimiter);
			}


			theOutput.add(theInput.readBytes(theInput.readableBytes()));
		}
	}

	/**
	 * Returns the match position relative to readerIndex, or -1. It reads with getByte only, so no
	 * indices move: needle "XY" in readable "abXYc" gives 2.
	 */
	private static int indexOf(final ByteBuf haystack, final ByteBuf needle) {
		for (int i = haystack.readerIndex(); i < haystack.writerIndex(); i++) {
			int haystackIndex = i;
			int needleIndex;
			for (needleIndex = 0; needleIndex < needle.capacity() && haystack.getByte(haystackIndex) == needle.getByte(needleIndex); needleIndex++) {
				haystackIndex++;
				if (haystackIndex == haystack.writerIndex() && needleIndex != needle.capacity() - 1) {
					return -1;
				}
			}

			if (needleIndex == needle.capacity()) {
				// Found the needle from the haystack!
				return i - haystack.readerIndex();
			}
		}
		return -1;
	}

	/**
	 * Same search as above, but the needle is a byte array.
	 */
	private static int indexOf(final ByteBuf haystack, final byte[] needle) {
		for (int i = haystack.readerIndex(); i < haystack.writerIndex(); i++) {
			int haystackIndex = i;
			int needleIndex;
			for (needleIndex = 0; needleIndex < needle.length && haystack.getByte(haystackIndex) == needle[needleIndex]; needleIndex++) {
				haystackIndex++;
				if (haystackIndex == haystack.writerIndex() && needleIndex != needle.length - 1) {
					return -1;
				}
			}

			if (needleIndex == needle.length) {
				// Found the needle from the haystack!
				return i - haystack.readerIndex();
			}
		}
		return -1;
	}

	/**
	 * Passes on the input only when it begins with mHeader, then removes itself so later bytes
	 * skip this check. A header found anywhere else, or not at all, closes the channel.
	 */
	static final class RemoveProtocolPrefix extends ByteToMessageDecoder {
		private final byte[] mHeader;

		public RemoveProtocolPrefix(final byte[] theHeader) {
			mHeader = theHeader;
		}

		@Override
		protected void decode(final ChannelHandlerContext theContext, final ByteBuf theInput, final List<Object> theOutput) throws Exception {
			if (theInput.readableBytes() < 2) {
				return;
			}

			// A match past index 0 still counts as a mismatch.
			int aIndex = indexOf(theInput, mHeader);

			if (aIndex == 0) {
				theInput.skipBytes(mHeader.length);

				theOutput.add(theInput.readBytes(theInput.readableBytes()));

				// remove this from the pipeline once it's done
				theContext.pipeline().remove(this);
			}
			else {
				// nope, not for me
				theInput.clear();
				theContext.close();
			}
		}
	}

	/**
	 * Reads the next byte in the buffer and determines if this is a read or write request
	 *
	 */
	private static final class DecodeReadWrite extends ByteToMessageDecoder {

		private final boolean mIsRemove;
		private final int mOffset;

		DecodeReadWrite(final boolean theIsRemove, final int theOffset) {
			mIsRemove = theIsRemove;
			mOffset = theOffset;
		}

		@Override
		protected void decode(final ChannelHandlerContext theContext, final ByteBuf theInput, final List<Object> theOutput) throws Exception {
			// wait until the read/write byte at mOffset has arrived
			if (theInput.readableBytes() <= mOffset) {
				return;
			}

			byte aRWByte = theInput.getByte(mOffset);

			// Only 'W' or 'R' is accepted. Any other byte discards the input and closes the
			// channel.
			boolean isWrite = aRWByte == 'W';
			if (!isWrite && aRWByte != 'R') {
				theInput.clear();
				theContext.close();
				return;
			}

			if (mIsRemove) {
				// Drops one byte from the front of the input.
				theInput.skipBytes(1);
			}

			// The read/write choice is stored on the channel for later handlers to read.
			theContext.channel().attr(RPCConsts.IS_WRITE_ATTR).set(isWrite);

			theOutput.add(theInput.readBytes(theInput.readableBytes()));

			// After its one decision the handler leaves the pipeline, and later bytes flow
			// straight to the frame decoder.
			theContext.pipeline().remove(this);
		}
	}
}
