/*
 * Callback specialized to Protocol.BigPacket and Core.UID type arguments.
 */
package com.selrobex.barc;

import com.selrobex.common.protobuf.core.Core;
import com.selrobex.common.protocols.rpc.Callback;

public interface BigPacketCallback extends Callback<Protocol.BigPacket, Core.UID> {
}
