/*
 * Registers, through Guice, a message-type decoder for versioning packets: it accepts integer
 * types within the range of VersioningPacketType and maps each one to its packet type.
 */
package com.selrobex.drasator.protocols.snarl.versioning.shared;

import com.selrobex.barc.MessageTypeDecoder;
import com.selrobex.common.protocols.DecodingException;
import com.selrobex.common.protocols.rpc.MessageType;
import com.selrobex.drasator.protocols.versioning.VersioningPacketType;
import com.google.inject.AbstractModule;
import com.google.inject.multibindings.Multibinder;

public final class VersioningSNARLProtocolModule extends AbstractModule {

	@Override
	protected void configure() {
		// The set binder collects contributions into one shared set, so other modules' decoders
		// are bound alongside this one.
		Multibinder.newSetBinder(binder(), MessageTypeDecoder.class)
		           .addBinding().to(VersioningDecoder.class);
	}

	private static final class VersioningDecoder implements MessageTypeDecoder {

		@Override
		public boolean canDecode(final int theMessageType) {
			// Only membership in VALUE_RANGE decides whether this decoder claims a type.
			return VersioningPacketType.VALUE_RANGE.contains(theMessageType);
		}

		@Override
		public MessageType decode(final int theMessageType) throws DecodingException {
			// Any DecodingException comes from valueOf.
			return VersioningPacketType.valueOf(theMessageType);
		}
	}
}
