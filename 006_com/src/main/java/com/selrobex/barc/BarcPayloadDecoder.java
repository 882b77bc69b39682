/*
 * Parses a BigPacket's payload into its protobuf message, choosing the parser from the packet's
 * integer type. canDecode accepts exactly the types in VALUE_RANGE, and decode has a case for each
 * of them. decode therefore throws only for types that canDecode rejects or when parsing fails
 * with an IOException.
 */
package com.selrobex.barc;

import com.selrobex.barc.rdf.BARC;
import com.selrobex.common.protocols.DecodingException;
import com.google.common.collect.ImmutableSet;
import com.google.protobuf.MessageLite;

import java.io.IOException;

public final class BarcPayloadDecoder implements PayloadDecoder {

    /**
     * Holds the same thirteen types as the switch in decode. Adding a type to only one of them
     * makes canDecode and decode disagree.
     */
    private ImmutableSet<Integer> VALUE_RANGE = ImmutableSet.of(54,
            50, 51,
            55,
            58,
            59,
            53,
            52,
            60,
            64,
            65,
            66,
            67);

    @Override
    public boolean canDecode(final Protocol.BigPacket theBigPacket) {
        return VALUE_RANGE.contains(theBigPacket.getType());
    }

    @Override
    public MessageLite decode(final Protocol.BigPacket thePacket) throws DecodingException {
        try {
            switch (thePacket.getType()) {
                case 54:
                    return PacketUtils.decode(thePacket, BARC.AskResult.PARSER);
                case 50:
                case 51:
                case 64:
                    // Graph, compressed-graph and tuple types go through
                    // PacketUtils.parseDelimitedFrom. Ask, select, dictionary, resource,
                    // file-reference and binary types go through PacketUtils.decode.
                    return PacketUtils.parseDelimitedFrom(thePacket, BARC.Graph.PARSER);
                case 58:
                    return PacketUtils.decode(thePacket, BARC.Dictionary.PARSER);
                case 52:
                case 60:
                    return PacketUtils.parseDelimitedFrom(thePacket, BARC.CompressedGraph.PARSER);
                case 53:
                    return PacketUtils.parseDelimitedFrom(thePacket, BARC.Tuples.PARSER);
                case 59:
                    return PacketUtils.parseDelimitedFrom(thePacket, BARC.CompressedTuples.PARSER);
                case 55:
                    return PacketUtils.decode(thePacket, BARC.SelectResult.PARSER);
                case 65:
                    return PacketUtils.decode(thePacket, BARC.Resource.PARSER);
                case 66:
                    return PacketUtils.decode(thePacket, BARC.RDFFileReference.PARSER);
                case 67:
                    return PacketUtils.decode(thePacket, Protocol.BinaryMessage.PARSER);
            }
            // Reached only for types outside VALUE_RANGE, since every listed type returns above.
            throw new DecodingException("Unknown or unsupported packet type: " + thePacket.getType());
        }
        catch (IOException e) {
            throw new DecodingException(e);

        }
    }
}
