/*
 * A Guice module that adds ICVPacketCodec to the multibound set of PacketDatatypeCodec instances
 * and ICVDecoder to the set of MessageTypeDecoder instances. ICV handling then sits alongside any
 * other codecs contributed to those sets.
 */
package com.selrobex.drasator.protocols.snarl.icv;

import com.selrobex.barc.MessageTypeDecoder;
import com.selrobex.barc.PacketDatatypeCodec;
import com.selrobex.common.protocols.DecodingException;
import com.selrobex.common.protocols.rpc.MessageType;
import com.selrobex.drasator.protocols.icv.ICVPacketType;
import com.google.inject.AbstractModule;
import com.google.inject.multibindings.Multibinder;

/**
 * <p>
 * Registers the SNARL packet codec and message type decoder for ICV.
 * </p>
 */
public final class ICVSNARLProtocolModule extends AbstractModule {

	@Override
	protected void configure() {
		Multibinder.newSetBinder(binder(), PacketDatatypeCodec.class).addBinding().to(ICVPacketCodec.class);
		Multibinder.newSetBinder(binder(), MessageTypeDecoder.class).addBinding().to(ICVDecoder.class);
	}

	/**
	 * Maps integer message types within ICVPacketType's value range to their ICVPacketType
	 * constants.
	 */
	private static final class ICVDecoder implements MessageTypeDecoder {

		@Override
		public boolean canDecode(int theMessageType) {
			return ICVPacketType.VALUE_RANGE.contains(theMessageType);
		}

		@Override
		public MessageType decode(int theMessageType) throws DecodingException {
			return ICVPacketType.valueOf(theMessageType);
		}
	}

}
