package com.selrobex.barc;

import com.selrobex.barc.message.MessageStreamFactory;
import com.selrobex.barc.message.MessageStreamGroupHandler;
import com.selrobex.common.protobuf.core.Cores;
import com.selrobex.common.protocols.DecodingException;
import com.selrobex.common.protocols.rpc.Message;
import com.selrobex.common.protocols.rpc.PrimitiveTypes;
import com.google.common.collect.ImmutableSet;
import com.google.inject.Inject;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToMessageDecoder;

import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Reads incoming packets into {@link Message}s with the first {@link PacketDatatypeCodec} that decodes them. The
 * first packet of a streamed message gives a message whose content reads the rest of the stream as it arrives; the
 * following packets go to that stream (through the connection's {@link MessageStreamGroupHandler}) and give no
 * message of their own; an error packet for a message being streamed goes to its stream. One decoder per
 * connection.
 */
public final class BigPacketDecoder extends MessageToMessageDecoder<Protocol.BigPacket> {

    private final Set<PacketDatatypeCodec> mCodecs;

    private final MessageStreamGroupHandler mGroup;

    @Inject
    public BigPacketDecoder(final Set<PacketDatatypeCodec> theCodecs, final MessageStreamFactory theStreamFactory) {
        mCodecs = ImmutableSet.copyOf(theCodecs);
        mGroup = new MessageStreamGroupHandler(theStreamFactory);
    }

    @Override
    protected void decode(final ChannelHandlerContext theContext, final Protocol.BigPacket thePacket, final List<Object> theOut) throws Exception {
        // an error in the middle of a streamed message goes to its stream, whose reader then fails with it
        if (thePacket.getType() == PrimitiveTypes.ErrorType.value()) {
            final UUID aId = Cores.uuid(thePacket.getId());
            if (mGroup.containsStream(aId)) {
                mGroup.sendToStream(aId, thePacket);
                return;
            }
        }

        for (PacketDatatypeCodec aCodec : mCodecs) {
            if (aCodec.canDecode(thePacket)) {
                final Message aMessage = aCodec.decode(thePacket, mGroup);
                if (aMessage != null) {
                    theOut.add(aMessage);
                }
                return;
            }
        }

        throw new DecodingException("No codec decodes packets of type " + thePacket.getType());
    }

    /**
     * A closed connection ends the streams still open: their readers see the end.
     */
    @Override
    public void channelInactive(final ChannelHandlerContext theContext) throws Exception {
        mGroup.closeAll();
        super.channelInactive(theContext);
    }
}
