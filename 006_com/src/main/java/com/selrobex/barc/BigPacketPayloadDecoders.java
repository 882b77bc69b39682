/*
 * Turns the payload of a primitive packet back into the Java value that BigPacketCodec.encode
 * started from, undoing the widening of Short and Byte and rebuilding File, UUID and list values.
 * It is used by BigPacketCodec.decode, both for values and for the ErrorMessage of error packets.
 */
package com.selrobex.barc;

import com.selrobex.common.protobuf.core.Core;
import com.selrobex.common.protobuf.core.Cores;
import com.selrobex.common.protocols.DecodingException;
import com.selrobex.common.protocols.rpc.PrimitiveTypes;
import com.google.common.collect.ImmutableList;

import java.io.File;
import java.io.IOException;

/**
 * Reads the payloads of packets whose datatype is a {@link PrimitiveTypes primitive type}.
 */
public final class BigPacketPayloadDecoders {

    private BigPacketPayloadDecoders() {
        // Static-only holder; this constructor always throws.
        throw new AssertionError();
    }

    /**
     * The value the packet carries: a Long, Integer, String, Boolean, Float, Double, Short, Byte, UUID, list of
     * strings, File or byte array; the {@link Protocol.ErrorMessage} of an error packet; null for no value (type
     * None, or an empty payload).
     */
    public static Object toObject(final Protocol.BigPacket thePacket) throws DecodingException {
        // The range check comes first so that valueOf below only sees primitive type codes.
        if (!PrimitiveTypes.VALUE_RANGE.contains(thePacket.getType())) {
            throw new DecodingException("Not a primitive type: " + thePacket.getType());
        }

        final PrimitiveTypes aType = PrimitiveTypes.valueOf(thePacket.getType());

        // With an empty payload, numbers, booleans, UUIDs, lists and files give null; an Integer
        // packet with no payload gives null, not 0. String and Binary continue, so they give ""
        // and an empty array instead.
        if (aType == PrimitiveTypes.None || (thePacket.getPayload().isEmpty() && aType != PrimitiveTypes.String && aType != PrimitiveTypes.Binary)) {
            return null;
        }

        try {
            switch (aType) {
                case Long:
                    return PacketUtils.decode(thePacket, Protocol.LongMessage.PARSER).getValue();
                case Integer:
                    return PacketUtils.decode(thePacket, Protocol.IntegerMessage.PARSER).getValue();
                case Short:
                    // The narrowing cast wraps values outside the short range: 40000 comes back as
                    // -25536.
                    return (short) PacketUtils.decode(thePacket, Protocol.IntegerMessage.PARSER).getValue();
                case Byte:
                    // The narrowing cast wraps values outside the byte range: 200 comes back as
                    // -56.
                    return (byte) PacketUtils.decode(thePacket, Protocol.IntegerMessage.PARSER).getValue();
                case String:
                    return thePacket.getPayload().isEmpty() ? "" : PacketUtils.decode(thePacket, Protocol.StringMessage.PARSER).getValue();
                case Boolean:
                    return PacketUtils.decode(thePacket, Protocol.BoolMessage.PARSER).getValue();
                case Float:
                    return PacketUtils.decode(thePacket, Protocol.FloatMessage.PARSER).getValue();
                case Double:
                    return PacketUtils.decode(thePacket, Protocol.DoubleMessage.PARSER).getValue();
                case UUID:
                    return Cores.uuid(PacketUtils.decode(thePacket, Core.UID.PARSER));
                case ErrorType:
                    // An error packet yields its protobuf message unchanged; BigPacketCodec turns
                    // it into a Throwable.
                    return PacketUtils.decode(thePacket, Protocol.ErrorMessage.PARSER);
                case ListStrings:
                    // The decoded list is copied into an immutable list, so callers cannot modify
                    // it.
                    return ImmutableList.copyOf(PacketUtils.decode(thePacket, Core.ListOfStrings.PARSER).getStringsList());
                case File:
                    // Only the path travels; nothing checks that the file exists on this side.
                    return new File(PacketUtils.decode(thePacket, Protocol.StringMessage.PARSER).getValue());
                case Binary:
                    return thePacket.getPayload().isEmpty() ? new byte[0] : PacketUtils.decode(thePacket, Protocol.BinaryMessage.PARSER).getBytes().toByteArray();
                default:
                    throw new DecodingException("Unsupported primitive type: " + aType);
            }
        }
        catch (IOException e) {
            throw new DecodingException(e);
        }
    }
}
