/*
 * Adds three entries to Guice set bindings: the Pack packet codec, a decoder from wire numbers to
 * Pack message kinds, and a codec for suspended-operation errors. Each joins whatever else is
 * bound to the same set. The two nested classes are used only for these bindings.
 */
package com.selrobex.drasator.protocols.snarl.pack;

import com.selrobex.barc.MessageTypeDecoder;
import com.selrobex.barc.PacketDatatypeCodec;
import com.selrobex.barc.Protocol;
import com.selrobex.barc.ThrowableCodec;
import com.selrobex.common.protocols.DecodingException;
import com.selrobex.common.protocols.EncodingException;
import com.selrobex.common.protocols.rpc.MessageType;
import com.selrobex.common.protocols.rpc.SuspendedException;
import com.google.inject.AbstractModule;
import com.google.inject.multibindings.Multibinder;

public final class PackSNARLProtocolModule extends AbstractModule {
	@Override
	protected void configure() {

		Multibinder.newSetBinder(binder(), PacketDatatypeCodec.class).addBinding().to(PackPacketCodec.class);
		Multibinder.newSetBinder(binder(), MessageTypeDecoder.class).addBinding().to(PackTypeDecoder.class);
		Multibinder.newSetBinder(binder(), ThrowableCodec.class).addBinding().to(SuspendedExceptionCodec.class);
	}

	private static final class PackTypeDecoder implements MessageTypeDecoder {

		@Override
		public boolean canDecode(final int theMessageType) {
			return PackPacketType.VALUE_RANGE.contains(theMessageType);
		}

		@Override
		public MessageType decode(final int theValue) throws DecodingException {
			// The range is checked before the lookup, so an out-of-range number such as 999
			// becomes a DecodingException rather than valueOf's IllegalArgumentException.
			if (canDecode(theValue)) {
				return PackPacketType.valueOf(theValue);
			}
			throw new DecodingException("Unsupported datatype: " + theValue);
		}
	}


	private static final class SuspendedExceptionCodec implements ThrowableCodec {

		/**
		 * Error code used in both directions: encode writes it, and canTransform(int) matches only
		 * this value.
		 */
		private static final int CODE = 200;

		@Override
		public boolean canTransform(final int theErrorCode) {
			return theErrorCode == CODE;
		}

		@Override
		public boolean canTransform(final Throwable theThrowable) {
			return theThrowable instanceof SuspendedException;
		}

		@Override
		public <T extends Throwable> T decode(final Protocol.ErrorMessage theMessage) throws DecodingException {
			// The transmitted message text is carried over into the rebuilt exception.
			return (T) new SuspendedException(theMessage.getMessage());
		}

		@Override
		public Protocol.ErrorMessage encode(final Throwable theException) throws EncodingException {

			// Paired with decode above, so an error sent with code 200 is rebuilt as a
			// SuspendedException on the receiving side.
			return Protocol.ErrorMessage.newBuilder()
					.setError(CODE)
					.setMessage(theException.getMessage())
					.build();
		}
	}
}
