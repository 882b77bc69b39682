/*
 * Contract for converting context-typed messages to and from packets. canEncode and canDecode let
 * a caller choose a codec before calling encode, which yields a DataStream, or decode, which also
 * takes the stream group handler.
 */
package com.selrobex.barc;

import com.selrobex.barc.data.DataStream;
import com.selrobex.barc.message.MessageStreamGroupHandler;
import com.selrobex.common.protocols.DecodingException;
import com.selrobex.common.protocols.EncodingException;
import com.selrobex.common.protocols.rpc.Message;
import com.selrobex.common.protocols.rpc.MessageContext;

public interface PacketDatatypeCodec<C extends MessageContext> {

    boolean canEncode(final Message<C, ?> theMessage);

    boolean canDecode(final Protocol.BigPacket thePacket);

    DataStream encode(final Message<C, ?> theMessage) throws EncodingException;

    Message<C, ?> decode(final Protocol.BigPacket thePacket, final MessageStreamGroupHandler theGroup) throws DecodingException;
}
