/*
 * Tries each bound decoder in turn. canDecode is true if any one of them knows the value; decode
 * uses the first that does and throws when none does. The order is the injected set's iteration
 * order, copied once at construction.
 */
package com.selrobex.barc;

import com.selrobex.common.protocols.DecodingException;
import com.selrobex.common.protocols.rpc.MessageType;
import com.google.common.collect.ImmutableSet;
import com.google.inject.Inject;

import java.util.Set;

/**
 * Decodes a message type with the first of the bound {@link MessageTypeDecoder}s that knows it (RDF, primitive,
 * SNARL... types).
 */
public final class CompositeMessageTypeDecoder implements MessageTypeDecoder {

    private final Set<MessageTypeDecoder> mDecoders;

    @Inject
    public CompositeMessageTypeDecoder(final Set<MessageTypeDecoder> theDecoders) {
        mDecoders = ImmutableSet.copyOf(theDecoders);
    }

    @Override
    public boolean canDecode(final int theDatatype) {
        return mDecoders.stream().anyMatch(theDecoder -> theDecoder.canDecode(theDatatype));
    }

    @Override
    public MessageType decode(final int theValue) throws DecodingException {
        for (MessageTypeDecoder aDecoder : mDecoders) {
            if (aDecoder.canDecode(theValue)) {
                return aDecoder.decode(theValue);
            }
        }
        // Reached only when no bound decoder accepts the value.
        throw new DecodingException("Unsupported message type: " + theValue);
    }
}
