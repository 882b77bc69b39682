package com.selrobex.barc;

import com.selrobex.common.protocols.DecodingException;
import com.google.protobuf.MessageLite;

/**
 * Contract for parsing a packet's payload into a protobuf message, checked by canDecode first.
 */
public interface PayloadDecoder<Type extends MessageLite> {

    boolean canDecode(final Protocol.BigPacket thePacket);

    Type decode(final Protocol.BigPacket thePacket) throws DecodingException;
}
