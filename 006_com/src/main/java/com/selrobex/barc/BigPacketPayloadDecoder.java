/*
 * Maps a primitive packet's datatype to the protobuf parser of its payload and returns the parsed
 * message itself, not the Java value that BigPacketPayloadDecoders.toObject would give. Short and
 * Byte share the integer message, and File shares the string message, because the encoding side
 * widens them that way.
 */
package com.selrobex.barc;

import com.selrobex.common.protobuf.core.Core;
import com.selrobex.common.protocols.DecodingException;
import com.selrobex.common.protocols.rpc.PrimitiveTypes;
import com.google.protobuf.MessageLite;

import java.io.IOException;

/**
 * Reads the payload of a streamed packet whose datatype is a {@link PrimitiveTypes primitive type} (e.g. the
 * {@link Protocol.BinaryMessage} chunks of a file) as its message.
 */
public final class BigPacketPayloadDecoder implements PayloadDecoder<MessageLite> {

    @Override
    public boolean canDecode(final Protocol.BigPacket thePacket) {
        // None has no payload message to parse, so it is refused even though it lies in the
        // primitive range.
        return PrimitiveTypes.VALUE_RANGE.contains(thePacket.getType()) && thePacket.getType() != PrimitiveTypes.None.value();
    }

    @Override
    public MessageLite decode(final Protocol.BigPacket thePacket) throws DecodingException {
        try {
            switch (PrimitiveTypes.valueOf(thePacket.getType())) {
                case Long:
                    return PacketUtils.decode(thePacket, Protocol.LongMessage.PARSER);
                // All three types share the integer message on the wire; the caller decides how to
                // narrow the value.
                case Integer:
                case Short:
                case Byte:
                    return PacketUtils.decode(thePacket, Protocol.IntegerMessage.PARSER);
                case String:
                case File:
                    return PacketUtils.decode(thePacket, Protocol.StringMessage.PARSER);
                case Boolean:
                    return PacketUtils.decode(thePacket, Protocol.BoolMessage.PARSER);
                case Float:
                    return PacketUtils.decode(thePacket, Protocol.FloatMessage.PARSER);
                case Double:
                    return PacketUtils.decode(thePacket, Protocol.DoubleMessage.PARSER);
                case UUID:
                    return PacketUtils.decode(thePacket, Core.UID.PARSER);
                case ErrorType:
                    return PacketUtils.decode(thePacket, Protocol.ErrorMessage.PARSER);
                case ListStrings:
                    return PacketUtils.decode(thePacket, Core.ListOfStrings.PARSER);
                case Binary:
                    return PacketUtils.decode(thePacket, Protocol.BinaryMessage.PARSER);
                default:
                    // This is also reached for None when decode is called without first checking
                    // canDecode.
                    throw new DecodingException("Unsupported primitive type: " + thePacket.getType());
            }
        }
        catch (IOException e) {
            // An IOException from PacketUtils.decode is rethrown as a DecodingException, so
            // callers handle a single checked type.
            throw new DecodingException(e);
        }
    }
}
