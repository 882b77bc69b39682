/*
 * Registers both reasoning codecs in Guice's shared PacketDatatypeCodec set binding and adds
 * ReasoningDecoder to the MessageTypeDecoder set.
 */
package com.selrobex.drasator.protocols.snarl.reasoning;

import com.selrobex.barc.MessageTypeDecoder;
import com.selrobex.barc.PacketDatatypeCodec;
import com.selrobex.common.protocols.DecodingException;
import com.selrobex.common.protocols.rpc.MessageType;
import com.selrobex.drasator.protocols.reasoning.ReasoningPacketTypes;
import com.google.inject.AbstractModule;
import com.google.inject.multibindings.Multibinder;

public final class SNARLReasoningProtocolModule extends AbstractModule {

    @Override
    protected void configure() {
        // Repeated newSetBinder calls for the same type contribute to one shared set, so each call
        // adds an entry instead of replacing earlier ones.
        Multibinder.newSetBinder(binder(), PacketDatatypeCodec.class).addBinding().to(ProofCodec.class);
        Multibinder.newSetBinder(binder(), PacketDatatypeCodec.class).addBinding().to(ReasoningCodec.class);
        Multibinder.newSetBinder(binder(), MessageTypeDecoder.class).addBinding().to(ReasoningDecoder.class);
    }

    /**
     * Maps integer message types in the reasoning range to ReasoningPacketTypes constants; decode
     * is meant for values canDecode has accepted.
     */
    private static final class ReasoningDecoder implements MessageTypeDecoder {

        @Override
        public boolean canDecode(final int theMessageType) {
            return ReasoningPacketTypes.VALUE_RANGE.contains(theMessageType);
        }

        @Override
        public MessageType decode(final int theMessageType) throws DecodingException {
            return ReasoningPacketTypes.valueOf(theMessageType);
        }
    }
}
