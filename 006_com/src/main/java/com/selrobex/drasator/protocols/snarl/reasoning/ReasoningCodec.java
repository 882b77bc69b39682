/*
 * Encodes and decodes reasoning requests keyed on message type. Explain-inference (400) and
 * explain-inconsistency (402) carry an ExplanationRequest, serialized by ProofCodec's static
 * helpers under datatype 6001. Is-consistent (401) carries a list of strings. On decode the
 * context is translated once before the switch, and the message type decides both the payload
 * parser and the resulting datatype.
 */
package com.selrobex.drasator.protocols.snarl.reasoning;

import com.selrobex.barc.PacketDatatypeCodec;
import com.selrobex.barc.PacketUtils;
import com.selrobex.barc.Protocol;
import com.selrobex.barc.data.DataStream;
import com.selrobex.barc.data.SingletonDataStream;
import com.selrobex.barc.message.MessageStreamGroupHandler;
import com.selrobex.common.protobuf.core.Core;
import com.selrobex.common.protobuf.core.Cores;
import com.selrobex.common.protocols.DecodingException;
import com.selrobex.common.protocols.EncodingException;
import com.selrobex.common.protocols.rpc.Message;
import com.selrobex.drasator.protocols.SPECMessageContext;
import com.selrobex.drasator.protocols.reasoning.ExplanationRequest;
import com.selrobex.drasator.protocols.reasoning.ProofPacketTypes;
import com.selrobex.drasator.protocols.reasoning.ReasoningPacketTypes;
import com.selrobex.drasator.protocols.snarl.SNARLConnectionContextCodec;

import java.io.IOException;
import java.util.List;

public final class ReasoningCodec implements PacketDatatypeCodec<SPECMessageContext>, ReasoningPacketTypes.Consts {

    public boolean canDecode(final Protocol.BigPacket thePacket) {
        return ReasoningPacketTypes.VALUE_RANGE.contains(thePacket.getType());
    }

    public boolean canEncode(final Message thePacket) {
        return ReasoningPacketTypes.contains(thePacket.getDatatype());
    }

    public DataStream encode(final Message<SPECMessageContext, ?> thePacket) throws EncodingException {
        final Protocol.ConnectionContext aContext = SNARLConnectionContextCodec.encode(thePacket.getContext());

        try {
            // Switches on message type, unlike ProofCodec, which switches on datatype. The
            // datatype written is fixed per case rather than taken from the message.
            switch (thePacket.getMessageType().value()) {
                case (400): {
                    return SingletonDataStream.of(PacketUtils.packet(Cores.uid(thePacket.getId()), 400, 6001, aContext, ProofCodec.toProtobuf((ExplanationRequest) thePacket.getObject())));
                }
                case (402): {
                    return SingletonDataStream.of(PacketUtils.packet(Cores.uid(thePacket.getId()), 402, 6001, aContext, ProofCodec.toProtobuf((ExplanationRequest) thePacket.getObject())));
                }
                case (401): {
                    // The cast to List<String> only checks for a List at runtime; the cast itself
                    // does not check element types.
                    return SingletonDataStream.of(PacketUtils.packet(Cores.uid(thePacket.getId()), 401, 401, aContext, Cores.toStringList((List<String>) thePacket.getObject())));
                }
                default: throw new EncodingException("Unknown or unsupported packet type in ReasoningTransformer: " + thePacket.getMessageType());
            }
        }
        catch (ClassCastException e) {
            // Payload casts are the expected failure here; wrapping them keeps EncodingException
            // as the only exception encode throws.
            throw new EncodingException(e);
        }
    }

    public Message<SPECMessageContext, ?> decode(final Protocol.BigPacket thePacket, final MessageStreamGroupHandler theGroup) throws DecodingException {
        try {
            final SPECMessageContext aContext = SNARLConnectionContextCodec.decode(thePacket.getContext());

            switch (thePacket.getMessageType()) {
                case (401): {
                    // IsConsistent is used as both message type and datatype, matching encode
                    // writing 401 into both fields.
                    final Message<SPECMessageContext, List<String>> aMessage = Message.create(
                        Cores.uuid(thePacket.getId()),
                        ReasoningPacketTypes.IsConsistent,
                        ReasoningPacketTypes.IsConsistent,
                        aContext,
                        PacketUtils.decode(thePacket, Core.ListOfStrings.PARSER).getStringsList());
                    return aMessage;
                }
                case (400):
                case (402): {
                    final Message<SPECMessageContext, ExplanationRequest> aMessage = Message.create(
                        Cores.uuid(thePacket.getId()),
                        thePacket.getMessageType() == 402 ? ReasoningPacketTypes.ExplainInconsistency : ReasoningPacketTypes.ExplainInference,
                        ProofPacketTypes.ExplanationRequest,
                        aContext,
                        ProofCodec.toExplanationRequest(PacketUtils.decode(thePacket, ProofProtocol.ExplanationRequest.PARSER)));
                    return aMessage;
                }
                default: throw new DecodingException("Unknown or unsupported packet type in ReasoningTransformer: " + thePacket.getType());
            }
        }
        catch (IOException e) {
            throw new DecodingException(e);
        }
    }
}
