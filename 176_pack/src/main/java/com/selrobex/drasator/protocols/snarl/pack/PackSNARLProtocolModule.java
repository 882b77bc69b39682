/*
 * Adds the Pack codec and a matching type decoder to Guice set multibinders, where they join the
 * codecs and decoders that other modules contribute to the same sets.
 */
package com.selrobex.drasator.protocols.snarl.pack;

import com.selrobex.barc.MessageTypeDecoder;
import com.selrobex.barc.PacketDatatypeCodec;
import com.selrobex.common.protocols.DecodingException;
import com.selrobex.common.protocols.rpc.MessageType;
import com.google.inject.AbstractModule;
import com.google.inject.multibindings.Multibinder;

public final class PackSNARLProtocolModule extends AbstractModule {

	@Override
	protected void configure() {
		Multibinder.newSetBinder(binder(), PacketDatatypeCodec.class).addBinding().to(PackPacketCodec.class);

		Multibinder.newSetBinder(binder(), MessageTypeDecoder.class).addBinding().to(PackTypeDecoder.class);
	}

	/**
	 * Checks VALUE_RANGE before calling valueOf, so only codes 1000 to 1007 reach it, and
	 * out-of-range codes yield DecodingException rather than IllegalArgumentException.
	 */
	private static final class PackTypeDecoder implements MessageTypeDecoder {
		@Override
		public boolean canDecode(final int theMessageType) {
			return PackPacketType.VALUE_RANGE.contains(theMessageType);
		}

		@Override
		public MessageType decode(final int theValue) throws DecodingException {
			if (canDecode(theValue)) {
				return PackPacketType.valueOf(theValue);
			}
			else {
				throw new DecodingException("Unsupported datatype: " + theValue);
			}
		}
	}
}
