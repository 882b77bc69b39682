/*
 * Registers a decoder with Guice that turns integer message types into virtual graph packet types.
 * A caller checks a number with canDecode, then maps it to a MessageType with decode.
 */
package com.selrobex.drasator.protocols.snarl.virtual.shared;

import com.selrobex.barc.MessageTypeDecoder;
import com.selrobex.common.protocols.DecodingException;
import com.selrobex.common.protocols.rpc.MessageType;
import com.selrobex.drasator.protocols.virtual.VirtualGraphPacketType;
import com.google.inject.AbstractModule;
import com.google.inject.multibindings.Multibinder;

public final class SNARLVirtualGraphProtocolModule extends AbstractModule {

    /**
     * {@inheritDoc}
     */
    @Override
    protected void configure() {
        // A set binding lets other modules add their own decoders to the same set without
        // replacing this one.
        Multibinder.newSetBinder(binder(), MessageTypeDecoder.class).addBinding()
                                                          .to(R2RMLDecoder.class);
    }

    private static final class R2RMLDecoder implements MessageTypeDecoder {
        @Override
        public boolean canDecode(int theMessageType) {
            // Claims only numbers inside the virtual graph packet type range.
            return VirtualGraphPacketType.VALUE_RANGE.contains(theMessageType);
        }

        @Override
        public MessageType decode(int theMessageType) throws DecodingException {
            // Callers are expected to have passed canDecode first.
            return VirtualGraphPacketType.valueOf(theMessageType);
        }
    }
}
