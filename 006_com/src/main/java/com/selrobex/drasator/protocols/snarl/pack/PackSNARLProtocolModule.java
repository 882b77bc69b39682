/*
 * Guice module that registers the Pack packet codec and a decoder for Pack message type numbers in
 * set multibindings. Other protocol modules add to the same sets, and both the Pack client and
 * server modules install this module.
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

		Multibinder.newSetBinder(binder(), PacketDatatypeCodec.class).addBinding()
		           .to(PackPacketCodec.class);

		Multibinder.newSetBinder(binder(), MessageTypeDecoder.class).addBinding()
		           .to(PackTypeDecoder.class);
	}

	/**
	 * Maps raw message type numbers to PackPacketType constants for the shared decoder set.
	 */
	private static final class PackTypeDecoder implements MessageTypeDecoder {

		/**
		 * {@inheritDoc}
		 */
		@Override
		public boolean canDecode(final int theMessageType) {
			return PackPacketType.VALUE_RANGE.contains(theMessageType);
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public MessageType decode(final int theValue) throws DecodingException {

			// Checking the range first means a number outside the Pack range fails with a
			// DecodingException before valueOf is called.
			if (canDecode(theValue)) {
				return PackPacketType.valueOf(theValue);
			}
			else {
				throw new DecodingException("Unsupported datatype: " + theValue);
			}

		}
	}
}
