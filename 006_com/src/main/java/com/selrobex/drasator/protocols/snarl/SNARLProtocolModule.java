/*
 * Registers the SNARL protocol's codecs with Guice. The packet codec, the message-type decoder and
 * the throwable codec are each added to a multibound set, so they sit beside codecs that other
 * modules add to the same sets. The object returned by SNARLConnectionContextCodec.instance() is
 * bound as both the context decoder and the context encoder.
 */
package com.selrobex.drasator.protocols.snarl;

import com.selrobex.barc.BarcContextDecoder;
import com.selrobex.barc.BarcContextEncoder;
import com.selrobex.barc.MessageTypeDecoder;
import com.selrobex.barc.PacketDatatypeCodec;
import com.selrobex.barc.ThrowableCodec;
import com.selrobex.common.protocols.DecodingException;
import com.selrobex.common.protocols.rpc.MessageType;
import com.selrobex.drasator.protocols.SPECMessageTypes;
import com.google.inject.AbstractModule;
import com.google.inject.multibindings.Multibinder;

/**
 * <p>Guice module binding the SNARL protocol codecs.</p>
 */
public final class SNARLProtocolModule extends AbstractModule {

	@Override
	protected void configure() {
		Multibinder.newSetBinder(binder(), PacketDatatypeCodec.class).addBinding()
				.to(SNARLPacketCodec.class);

		Multibinder.newSetBinder(binder(), MessageTypeDecoder.class).addBinding()
				.to(SNARLDecoder.class);
        
        Multibinder.newSetBinder(binder(), ThrowableCodec.class).addBinding()
            .to(SNARLThrowableCodec.class);

        bind(BarcContextDecoder.class).toInstance(SNARLConnectionContextCodec.instance());
        bind(BarcContextEncoder.class).toInstance(SNARLConnectionContextCodec.instance());
	}

    /**
     * Maps an integer message type to a SPECMessageTypes constant, but only for values inside
     * SPECMessageTypes.VALUES_RANGE.
     */
    private static final class SNARLDecoder implements MessageTypeDecoder {
        @Override
        public boolean canDecode(final int theMessageType) {
            return SPECMessageTypes.VALUES_RANGE.contains(theMessageType);
        }

        @Override
        public MessageType decode(final int theValue) throws DecodingException {
            // The range is checked again here so that an out-of-range value ends in a
            // DecodingException that names the value, and never reaches valueOf.
            if (canDecode(theValue)) {
                return SPECMessageTypes.valueOf(theValue);
            }
            else {
                throw new DecodingException("Unsupported datatype: " + theValue);
            }
        }
    }
}
