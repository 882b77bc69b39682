/*
 * Guice module that adds three pack-specific entries to shared multibinder sets: a packet codec, a
 * message type decoder and an exception codec. The type decoder accepts wire codes inside
 * PackPacketType.VALUE_RANGE and resolves them with valueOf. The exception codec maps
 * SuspendedException to and from error code 200.
 */
package com.selrobex.drasator.protocols.snarl.pack;

import com.selrobex.barc.MessageTypeDecoder;
import com.selrobex.barc.PacketDatatypeCodec;
import com.selrobex.barc.Protocol;
import com.selrobex.barc.ThrowableCodec;
import com.selrobex.common.protocols.DecodingException;
import com.selrobex.common.protocols.EncodingException;
import com.selrobex.common.protocols.rpc.MessageType;
import com.selrobex.drasator.pack.protocols.SuspendedException;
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
			// Every code from 1000 to 1012 has a constant, so a code passing this check always
			// resolves in valueOf.
			return PackPacketType.VALUE_RANGE.contains(theMessageType);
		}

		@Override
		public MessageType decode(final int theValue) throws DecodingException {
			if (canDecode(theValue)) {
				return PackPacketType.valueOf(theValue);
			}
			else {
				// Example: 999 or 1013 lands here, giving a DecodingException instead of the
				// IllegalArgumentException valueOf would throw.
				throw new DecodingException("Unsupported datatype: " + theValue);
			}
		}
	}

	private static final class SuspendedExceptionCodec implements ThrowableCodec {

		/**
		 * Error code that marks a SuspendedException on the wire.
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
			// The message content is ignored; a fresh exception is built and cast unchecked to the
			// caller's type.
			return (T) new SuspendedException();
		}

		@Override
		public Protocol.ErrorMessage encode(final Throwable theException) throws EncodingException {
			// The throwable's message is carried with code 200, though decode does not restore it.
			return Protocol.ErrorMessage.newBuilder()
			                   .setError(CODE)
			                   .setMessage(theException.getMessage())
			                   .build();
		}
	}
}
