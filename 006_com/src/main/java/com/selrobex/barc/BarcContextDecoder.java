/*
 * Decodes a protocol ConnectionContext into a MessageContext of type C.
 */
package com.selrobex.barc;

import com.selrobex.common.protocols.Decoder;
import com.selrobex.common.protocols.rpc.MessageContext;

public interface BarcContextDecoder<C extends MessageContext> extends Decoder<Protocol.ConnectionContext, C> {
}
