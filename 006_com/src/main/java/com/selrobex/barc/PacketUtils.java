package com.selrobex.barc;

import com.selrobex.common.protobuf.core.Core;
import com.selrobex.common.protocols.rpc.PrimitiveTypes;
import com.google.common.base.Preconditions;
import com.google.protobuf.ByteString;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.MessageLite;
import com.google.protobuf.Parser;

import java.io.IOException;
import java.io.InputStream;

/**
 * Builds protocol packets.
 *
 */
public final class PacketUtils {

    /**
     * Equal to the frame constant: 2^24 = 16,777,216 bytes.
     */
    public static final int MAX_PACKET_SIZE = ProtocolConstants.MAX_FRAME_SIZE_IN_BYTES;

    public static Protocol.BigPacket error(final Core.UID theId, final int theError, final String theMessage) {
        return error(theId, Protocol.ErrorMessage.newBuilder().setError(theError).setMessage(theMessage).build());
    }

    /**
     * Tells whether or not this packet is the last packet in a stream.  This method disambiguates between packets
     * which will be followed by additional packets which contain information related to this message, and packets
     * which are either fully self descriptive messages or are part of a group in order to reduce the overall message.
     *
     * @param theBigPacket The packet
     * @return {@code true} if the packet is self-contained (it does not have any packets following currently associated
     * to this message) or {@code false} if this packet is part of a group or stream intended to be logically encapsulated.
     */
    public static boolean isStreamComplete(final Protocol.BigPacket theBigPacket) {
        // An unset flag counts as not complete. Packets built by packet(..., theCommand) without
        // an end flag therefore report false.
        return theBigPacket.hasEndOfSequence() && theBigPacket.getEndOfSequence();
    }

    public static Protocol.BigPacket error(final Core.UID theId, final Protocol.ErrorMessage theMessage) {
        // Error packets are always single-packet and end the sequence. Both the message type and
        // the datatype are ErrorType.
        return Protocol.BigPacket.newBuilder()
                .setId(theId)
                .setMessageType(PrimitiveTypes.ErrorType.value())
                .setType(PrimitiveTypes.ErrorType.value())
                .setEndOfSequence(true)
                .setPayload(ByteString.copyFrom(encode(theMessage)))
                .build();
    }

    private static <T extends MessageLite> Protocol.BigPacket.Builder packetBuilder(final Core.UID theId, final Protocol.ConnectionContext theContext, final int theMessageType, final int theType, final T theCommand) {
        // A null command becomes an empty byte array, which then becomes ByteString.EMPTY.
        return packetBuilder(theId, theContext, theMessageType, theType, encode(theCommand));
    }

    private static Protocol.BigPacket.Builder packetBuilder(final Core.UID theId, final Protocol.ConnectionContext theContext, final int theMessageType, final int theType, final byte[] theBytes) {
        // Null and empty arrays share ByteString.EMPTY. Otherwise the bytes are copied, so later
        // changes to the array do not reach the packet.
        return packetBuilder(theId, theContext, theMessageType, theType, theBytes == null || theBytes.length == 0 ? ByteString.EMPTY : ByteString.copyFrom(theBytes));
    }

    private static Protocol.BigPacket.Builder packetBuilder(final Core.UID theId, final Protocol.ConnectionContext theContext, final int theMessageType, final int theType, final ByteString theBytes) {
        // The id is mandatory, while the context is optional and left unset when null.
        Preconditions.checkNotNull(theId);
        Protocol.BigPacket.Builder aBuilder = Protocol.BigPacket.newBuilder()
                                                                .setId(theId)
                                                                .setMessageType(theMessageType)
                                                                .setType(theType);

        // The payload is always set, because the protobuf setter rejects null.
        if (theBytes == null) {
            aBuilder.setPayload(ByteString.EMPTY);
        }
        else {
            aBuilder.setPayload(theBytes);
        }

        if (theContext != null) {
            aBuilder.setContext(theContext);
        }

        return aBuilder;
    }

    public static Protocol.BigPacket packet(final Core.UID theId, final int theMessageType, final int theDatatype, final Protocol.ConnectionContext theContext) {
        // Has an empty payload and leaves end-of-sequence unset.
        return packetBuilder(theId, theContext, theMessageType, theDatatype, (byte[]) null).build();
    }

    public static <T extends MessageLite> Protocol.BigPacket packet(final Core.UID theId, final int theMessageType, final int theDatatype, final Protocol.ConnectionContext theContext, final T theCommand) {
        // Leaves end-of-sequence unset, so isStreamComplete reports false for this packet.
        return packetBuilder(theId, theContext, theMessageType, theDatatype, theCommand).build();
    }

    public static <T extends MessageLite> Protocol.BigPacket packet(final Core.UID theId, final int theMessageType, final int theDatatype, final Protocol.ConnectionContext theContext, final boolean theEndOfStream, final T theCommand) {
        return packetBuilder(theId, theContext, theMessageType, theDatatype, theCommand).setEndOfSequence(theEndOfStream).build();
    }

    public static Protocol.BigPacket packet(final Core.UID theId, final int theMessageType, final int theDatatype, final Protocol.ConnectionContext theContext, final byte[] theCommand) {
        // Unlike the MessageLite overloads, this byte[] variant always marks the end of the
        // sequence.
        return packetBuilder(theId, theContext, theMessageType, theDatatype, theCommand).setEndOfSequence(true).build();
    }

    public static <T extends MessageLite> Protocol.BigPacket streamPacket(final Core.UID theId, final int theMessageType, final int theDatatype, final Protocol.ConnectionContext theContext, final T theCommand) {
        return packetBuilder(theId, theContext, theMessageType, theDatatype, theCommand).setEndOfSequence(false).build();
    }

    public static Protocol.BigPacket streamPacket(final Core.UID theId, final int theMessageType, final int theDatatype, final Protocol.ConnectionContext theContext, final byte[] theCommand) {
        return packetBuilder(theId, theContext, theMessageType, theDatatype, theCommand).setEndOfSequence(false).build();
    }

    /**
     * Creates a packet containing the payload.
     *
     * @param theId          The Packet ID
     * @param theMessageType The Packet MessageType
     * @param theDatatype    The Packet type
     * @param theContext     The Packet Context
     * @param thePayload     The Packet payload
     * @param theEndOfStream The flag indicating if the packet is the end of sequence.
     * @return The packet
     */
    public static Protocol.BigPacket packet(final Core.UID theId, final int theMessageType, final int theDatatype, final Protocol.ConnectionContext theContext, final byte[] thePayload, final boolean theEndOfStream) throws IOException {
        if (theEndOfStream) {
            return packet(theId, theMessageType, theDatatype, theContext, thePayload);
        }

        return streamPacket(theId, theMessageType, theDatatype, theContext, thePayload);
    }

    /**
     * Creates a packet containing the payload.
     *
     * @param theId          The Packet ID
     * @param theMessageType The Packet MessageType
     * @param theDatatype    The Packet type
     * @param theContext     The Packet Context
     * @param thePayload     The Packet payload
     * @param theEndOfStream The flag indicating if the packet is the end of sequence.
     * @return The packet
     */
    public static Protocol.BigPacket packet(final Core.UID theId, final int theMessageType, final int theDatatype, final Protocol.ConnectionContext theContext, final ByteString thePayload, final boolean theEndOfStream) throws IOException {
        return packetBuilder(theId, theContext, theMessageType, theDatatype, thePayload).setEndOfSequence(theEndOfStream).build();
    }

    private static byte[] encode(final MessageLite theMessage) {
        // Null, such as ProtocolConstants.NO_DATA, is sent as an empty payload.
        if (theMessage == null) {
            return new byte[0];
        }

        return theMessage.toByteArray();
    }


    public static InputStream createInputStream(final Protocol.BigPacket thePacket) throws IOException {
        return thePacket.getPayload().newInput();
    }

    public static <T extends MessageLite> T decode(final Protocol.BigPacket thePacket, final Parser<T> theParser) throws IOException {
        return decode(thePacket.getPayload(), theParser);
    }

    public static <T extends MessageLite> T decode(final ByteString thePayload, final Parser<T> theParser) throws IOException {
        // An empty payload parses to the parser's default instance, not to null.
        return theParser.parseFrom(thePayload);
    }

    public static <T extends MessageLite> T parseDelimitedFrom(final Protocol.BigPacket thePacket, final Parser<T> theParser) throws IOException {
        // The payload must be length-prefixed. The parser returns null if the stream is already at
        // its end.
        return theParser.parseDelimitedFrom(createInputStream(thePacket));
    }

    public static <T extends MessageLite> T parseDelimitedFrom(final Protocol.BigPacket thePacket, final Parser<T> theParser, final ExtensionRegistry theRegistry) throws IOException {
        return theParser.parseDelimitedFrom(createInputStream(thePacket), theRegistry);
    }
}
