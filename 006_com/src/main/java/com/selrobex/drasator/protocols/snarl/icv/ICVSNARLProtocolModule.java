/*
 * Registers ICV support with the packet layer. ICVPacketCodec is added to the multibound set of
 * PacketDatatypeCodec, and ICVDecoder to the multibound set of MessageTypeDecoder, so each sits
 * beside the codecs and decoders that other modules bind into those sets.
 */
package com.selrobex.drasator.protocols.snarl.icv;

import com.selrobex.barc.MessageTypeDecoder;
import com.selrobex.barc.PacketDatatypeCodec;
import com.selrobex.common.protocols.DecodingException;
import com.selrobex.common.protocols.rpc.MessageType;
import com.selrobex.drasator.protocols.icv.ICVPacketType;
import com.google.inject.AbstractModule;
import com.google.inject.multibindings.Multibinder;

public final class ICVSNARLProtocolModule extends AbstractModule {

	@Override
	protected void configure() {
		final Multibinder<PacketDatatypeCodec> aCodecs = Multibinder.newSetBinder(binder(), PacketDatatypeCodec.class);

		aCodecs.addBinding().to(ICVPacketCodec.class);

		final Multibinder<MessageTypeDecoder> aDecoders = Multibinder.newSetBinder(binder(), MessageTypeDecoder.class);

		aDecoders.addBinding().to(ICVDecoder.class);
	}

	/**
	 * Maps integer message types that fall within ICVPacketType.VALUE_RANGE to their ICVPacketType
	 * value. decode itself does no range check and relies on ICVPacketType.valueOf.
	 */
	private static final class ICVDecoder implements MessageTypeDecoder {
		public boolean canDecode(final int theMessageType) {
			return ICVPacketType.VALUE_RANGE.contains(theMessageType);
		}

		public MessageType decode(final int theMessageType) throws DecodingException {
			return ICVPacketType.valueOf(theMessageType);
		}
	}
}
