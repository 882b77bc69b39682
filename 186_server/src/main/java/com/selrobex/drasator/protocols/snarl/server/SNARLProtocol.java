/*
 * Sets up a Netty pipeline for a SNARL connection once the two sniffed marker bytes match. Inbound
 * bytes are split into frames by a 3-byte length field that follows the header, parsed as protobuf
 * BigPacket messages, passed through the BigPacketDecoder and handed to the server handler on the
 * server executor group. Replies go back through the BigPacketEncoder, the protobuf encoder and a
 * 3-byte length prefix. applyRest does this wiring and takes the header size as a parameter, so a
 * protocol with other marker bytes can reuse it. sendError wires only the outbound half to write
 * one error. Two byte-level decoders and their pattern search helpers come with it.
 */
package com.selrobex.drasator.protocols.snarl.server;

import com.selrobex.barc.BigPacketDecoder;
import com.selrobex.barc.BigPacketEncoder;
import com.selrobex.barc.rdf.BARC;
import com.selrobex.common.base.Options;
import com.selrobex.common.protocols.rpc.Message;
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
import io.netty.channel.ChannelHandler;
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
 * The protocol creates a pipeline for encoding server messages, spawns the server, and decodes client messages.
 * The offset of the length field depends on the size of the protocol header that was sniffed.
 */
public final class SNARLProtocol implements SNARLCoreProtocol, Protocol, SNARLProtocolConstants {
    private static final Logger LOGGER = LoggerFactory.getLogger(SNARLProtocol.class);

    /**
     * Providers are called once per pipeline, so each connection gets its own encoder and decoder
     * instance.
     */
    private final Provider<BigPacketEncoder> mEncoder;

    private final Provider<BigPacketDecoder> mDecoder;

    private final Optional<Provider<EventExecutorGroup>> mServerExecutor;

    /**
     * This instance and the two below are built once in the constructor and added to every
     * pipeline this protocol sets up.
     */
    private final ProtobufDecoder mProtobufDecoder;

    private final LengthFieldPrepender mLengthFieldPrepender;

    private final ProtobufEncoder mProtobufEncoder;

    /**
     * The same handler instance goes into every pipeline.
     */
    private final ServerHandler mServerHandler;

    // Guice has a peculiar concept of optional: "I can handle nulls!"
    private static final class ServerExecutorConstructorArg {
        /**
         * When no "ServerExecutor" binding exists, Guice skips optional injection and leaves the
         * field null, which asOptional turns into an empty Optional.
         */
        @Inject(optional = true)
        @Named("ServerExecutor")
        private Provider<EventExecutorGroup> mServerExecutor;

        public Optional<Provider<EventExecutorGroup>> asOptional() {
            return Optional.ofNullable(mServerExecutor);
        }
    }

    /**
     * Both extension sets are registered in the shared registry before the ProtobufDecoder is
     * built with it, so BARC and SNARL extension fields on BigPacket are parsed rather than kept
     * as unknown fields.
     */
    @Inject
    public SNARLProtocol(ExtensionRegistry theExtensionRegistry, Provider<BigPacketDecoder> theDecoderProvider, Provider<BigPacketEncoder> theEncoderProvider, ServerExecutorConstructorArg theServerExecutor, ServerHandler theServerHandler) {
        BARC.registerAllExtensions(theExtensionRegistry);
        SNARL.registerAllExtensions(theExtensionRegistry);
        mServerExecutor = theServerExecutor.asOptional();
        mDecoder = theDecoderProvider;
        mEncoder = theEncoderProvider;
        mServerHandler = theServerHandler;

        mProtobufDecoder = new ProtobufDecoder(com.selrobex.barc.Protocol.BigPacket.getDefaultInstance(), theExtensionRegistry);
        // Three length bytes match the length field the inbound frame decoder reads, so outbound
        // frames can carry at most 16,777,215 bytes.
        mLengthFieldPrepender = new LengthFieldPrepender(3);
        mProtobufEncoder = new ProtobufEncoder();
    }

    /**
     * Outbound handlers run from last to first, so the error message is encoded by the
     * BigPacketEncoder, then serialized by protobuf, then length-prefixed. CLOSE shuts the channel
     * once that write completes.
     */
    @Override
    public void sendError(ChannelPipeline theChannelPipeline, Throwable theException) {
        //setup a pipeline with just the serialization stuff.. then write the exception directly.
        theChannelPipeline.addLast(mLengthFieldPrepender, mProtobufEncoder, mEncoder.get());

        theChannelPipeline.writeAndFlush(Message.create(UUID.randomUUID(), theException)).addListener(ChannelFutureListener.CLOSE);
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
     * getByte reads absolute indexes and does not move the reader index, so the marker bytes stay
     * in the buffer. The frame decoder skips them through its offset.
     */
    @Override
    public boolean is(ByteBuf theBuf) {
        return theBuf.getByte(0) == 36 && theBuf.getByte(1) == 7;
    }

    @Override
    public void apply(ChannelPipeline thePipeline, Options theOptions) {
        int aOffset = HEADER.length;
        applyRest(thePipeline, theOptions, aOffset);
    }

    /**
     * The frame decoder is created on each call because it keeps per-connection state. With an
     * offset of 2, it reads the length from bytes 2 to 4 and strips the first 5 bytes, so the
     * protobuf decoder sees only the payload.
     */
    @Override
    public void applyRest(ChannelPipeline thePipeline, Options theOptions, int theOffset) {
        // Add our message encoders/decodes
        thePipeline.addLast(new LengthFieldBasedFrameDecoder(MAX_FRAME_SIZE_IN_BYTES, theOffset, 3, 0, 3 + theOffset),
                            mProtobufDecoder,
                            mLengthFieldPrepender,
                            mProtobufEncoder,
                            mDecoder.get(),
                            mEncoder.get());

        // The options are set on the shared handler before it is added. If no executor group is
        // bound, orElseThrow fails after the codecs are already in the pipeline.
        mServerHandler.setOptions(theOptions);

        // The actual handling of the requests
        thePipeline.addLast(mServerExecutor.orElseThrow(() -> new IllegalArgumentException("Server EventExecutorGroup is not available, cannot create connection Channel")).get(), mServerHandler);
    }

    /**
     * A protocol decoder which delimits the input and fully reads all segments before forwarding to the next handler
     */
    public static final class DelimitingProtocolDecoder extends ByteToMessageDecoder {

        /**
         * The delimiter
         */
        private final ByteBuf mDelimiter;

        /**
         * The delimiter's full capacity is used as the pattern length, not its readable bytes.
         */
        public DelimitingProtocolDecoder(ByteBuf theDelimiter) {
            mDelimiter = theDelimiter;
        }

        @Override
        protected void decode(ChannelHandlerContext theContext, ByteBuf theInput, List<Object> theOutput) throws Exception {

            ByteBuf aBuffer;

            // Example with delimiter "|" and input "ab|cd": the index is 2, "ab" is emitted and
            // one byte is skipped. No further match is found, so "cd" is emitted.
            int aIndex = indexOf(theInput, mDelimiter);

            while (aIndex != -1) {
                // A delimiter at the very start or two delimiters in a row give index 0, and no
                // empty segment is emitted.
                if (aIndex > 0) {
                    aBuffer = theContext.alloc().buffer(aIndex, aIndex);
                    theInput.readBytes(aBuffer);

                    theOutput.add(aBuffer);
                }

                theInput.skipBytes(mDelimiter.capacity());

                aIndex = indexOf(theInput, mDelimiter);
            }

            // Each call ends by emitting everything after the last delimiter, so no partial
            // segment is held back for more input.
            theOutput.add(theInput.readBytes(theInput.readableBytes()));
        }
    }

    /**
     * Naive scan that returns the match position relative to readerIndex, or -1. Example: readable
     * "xab" with needle "abc" matches "ab" from i=1 and reaches writerIndex with j=1, so it
     * returns -1 early.
     */
    private static int indexOf(ByteBuf haystack, ByteBuf needle) {
        for (int i = haystack.readerIndex(); i < haystack.writerIndex(); i++) {
            int aIndex = i;
            int j = 0;

            while (j < needle.capacity() && haystack.getByte(aIndex) == needle.getByte(j)) {
                aIndex++;

                if (aIndex == haystack.writerIndex() && j != needle.capacity()-1) {
                    return -1;
                }

                j++;
            }

            if (j == needle.capacity()) {
                return i - haystack.readerIndex();
            }
        }

        return -1;
    }

    /**
     * Same search as above, with a byte array as the needle.
     */
    private static int indexOf(ByteBuf haystack, byte[] needle) {
        for (int i = haystack.readerIndex(); i < haystack.writerIndex(); i++) {
            int aIndex = i;
            int j = 0;

            while (j < needle.length && haystack.getByte(aIndex) == needle[j]) {
                aIndex++;

                if (aIndex == haystack.writerIndex() && j != needle.length-1) {
                    return -1;
                }

                j++;
            }

            if (j == needle.length) {
                return i - haystack.readerIndex();
            }
        }

        return -1;
    }

    /**
     * Removes the protocol magic from the request
     */
    static final class RemoveProtocolPrefix extends ByteToMessageDecoder {

        private final byte[] mHeader;

        public RemoveProtocolPrefix(byte[] theHeader) {
            mHeader = theHeader;
        }

        @Override
        protected void decode(ChannelHandlerContext theContext, ByteBuf theInput, List<Object> theOutput) throws Exception {
            // Returning with no output lets ByteToMessageDecoder keep the bytes and call again
            // when more arrive.
            if (theInput.readableBytes() < 2) {
                return;
            }

            int aIndex = indexOf(theInput, mHeader);

            // The header is accepted only at the start of the input. If it is found anywhere else
            // or not at all, the input is discarded and the connection closed.
            if (aIndex == 0) {
                theInput.skipBytes(mHeader.length);

                theOutput.add(theInput.readBytes(theInput.readableBytes()));

                // After the first match, the decoder removes itself so later bytes pass straight
                // through.
                theContext.pipeline().remove(this);
            }
            else {
                theInput.clear();
                theContext.close();
            }
        }
    }
}
