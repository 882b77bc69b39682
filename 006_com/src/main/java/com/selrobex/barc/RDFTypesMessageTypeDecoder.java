/*
 * Maps integer datatypes to RDFTypes message types, accepting only values inside
 * RDFTypes.VALUE_RANGE.
 */
package com.selrobex.barc;

import com.selrobex.common.protocols.DecodingException;
import com.selrobex.common.protocols.rpc.MessageType;
import com.selrobex.common.protocols.rpc.RDFTypes;

public final class RDFTypesMessageTypeDecoder implements MessageTypeDecoder {
    @Override
    public boolean canDecode(final int theDatatype) {
        return RDFTypes.VALUE_RANGE.contains( theDatatype );
    }

    @Override
    public MessageType decode(final int theDataValue) throws DecodingException {
        // The range check is repeated here, so callers that skip canDecode still get a
        // DecodingException for out-of-range values.
        if (RDFTypes.VALUE_RANGE.contains( theDataValue )) {
            return RDFTypes.valueOf( theDataValue );
        }

        throw new DecodingException( "Unsupported datatype " + theDataValue );
    }
}
