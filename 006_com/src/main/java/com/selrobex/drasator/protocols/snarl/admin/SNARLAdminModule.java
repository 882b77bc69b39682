/*
 * Registers the admin packet codec and an admin message type decoder into Guice set bindings, so
 * both join whatever other codecs and type decoders are bound to the same sets.
 */
package com.selrobex.drasator.protocols.snarl.admin;

import com.selrobex.barc.MessageTypeDecoder;
import com.selrobex.barc.PacketDatatypeCodec;
import com.selrobex.common.protocols.DecodingException;
import com.selrobex.common.protocols.rpc.MessageType;
import com.selrobex.drasator.protocols.admin.AdminPacketType;
import com.google.inject.AbstractModule;
import com.google.inject.multibindings.Multibinder;

/**
 * <p>Module to load the components for the prescribed SNARL Admin protocol.</p>
 *
 */
public final class SNARLAdminModule extends AbstractModule {

	@Override
	protected void configure() {
		Multibinder.newSetBinder(binder(), PacketDatatypeCodec.class).addBinding().to(AdminPacketCodec.class);
		Multibinder.newSetBinder(binder(), MessageTypeDecoder.class).addBinding().to(AdminTypeDecoder.class);
	}

	/**
	 * Maps numeric message type codes inside AdminPacketType's range to their enum constant.
	 */
	private static final class AdminTypeDecoder implements MessageTypeDecoder {

		@Override
		public boolean canDecode(final int theMessageType) {
			return AdminPacketType.VALUE_RANGE.contains(theMessageType);
		}

		@Override
		public MessageType decode(final int theValue) throws DecodingException {
			// Codes outside the range throw DecodingException instead of reaching
			// AdminPacketType.valueOf.
			if (canDecode(theValue)) {
				return AdminPacketType.valueOf(theValue);
			}
			else {
				throw new DecodingException("Unsupported datatype: " + theValue);
			}
		}
	}

}
