package com.selrobex.barc;

import com.selrobex.common.protocols.DecodingException;
import com.selrobex.common.protocols.rpc.MessageType;

/**
 * Decodes an integer value to its message type value
 *
 */
public interface MessageTypeDecoder {

    /**
     * Lets callers pick a decoder before calling decode, which may throw.
     */
    boolean canDecode(final int theDatatype);

    MessageType decode(final int theDataValue) throws DecodingException;

}
