/*
 * Encodes a MessageContext of type C into a protocol ConnectionContext.
 */
package com.selrobex.barc;

import com.selrobex.common.protocols.Encoder;
import com.selrobex.common.protocols.rpc.MessageContext;

public interface BarcContextEncoder<C extends MessageContext> extends Encoder<C, Protocol.ConnectionContext> {
}
