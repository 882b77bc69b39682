/*
 * Holds two ready-made PayloadDecoder instances that turn the payload of a BigPacket into either
 * an AuthToken or a ConnectionContext protobuf message. Each decoder first checks the packet's
 * message type or type field against fixed codes. It then passes the payload bytes to
 * PacketUtils.decode with the target message's parser, and turns any IOException into a
 * DecodingException.
 */
package com.selrobex.drasator.protocols.snarl;

import com.selrobex.barc.PacketUtils;
import com.selrobex.barc.PayloadDecoder;
import com.selrobex.barc.Protocol;
import com.selrobex.common.protocols.DecodingException;
import com.google.protobuf.ByteString;

import java.io.IOException;

public final class SNARLPayloadDecoders {

	/**
	 * Only the static decoders are meant to be used; the constructor throws, so even a reflective
	 * call cannot create an instance.
	 */
	private SNARLPayloadDecoders() {
		throw new AssertionError();
	}
	
	/**
	 * Decodes payloads into {@link com.selrobex.barc.Protocol.AuthToken} packets
	 */
	public static final PayloadDecoder<Protocol.AuthToken> AUTH_TOKEN_DECODER = new PayloadDecoder<Protocol.AuthToken>() {
		@Override
		public boolean canDecode(final Protocol.BigPacket thePacket) {
			// A packet is accepted if its message type is 106, or its type is 106 or 252; any one
			// match is enough.
			return thePacket.getMessageType() == 106
				|| thePacket.getType() == 106
				|| thePacket.getType() == 252;
		}
		
		@Override
		public Protocol.AuthToken decode(final Protocol.BigPacket thePacket) throws DecodingException {
			// The check is repeated here so that a caller who skips canDecode gets a
			// DecodingException instead of the wrong message being parsed.
			if (canDecode(thePacket)) {
				return decode(thePacket.getPayload());
			}
			else {
				throw new DecodingException("Unknown or unsupported type");			
			}
		}
		
		// Parses the raw bytes with no type check, so the caller must already know that they hold
		// an AuthToken.
		public Protocol.AuthToken decode(final ByteString theByteString) throws DecodingException {
			try {
				return PacketUtils.decode(theByteString, Protocol.AuthToken.PARSER);
			}
			catch (IOException e) {
				throw new DecodingException(e);
			}
		}
	};

    /**
     * Decodes payloads into {@link com.selrobex.barc.Protocol.ConnectionContext} packets
     */
    public static final PayloadDecoder<Protocol.ConnectionContext> CONTEXT_DECODER = new PayloadDecoder<Protocol.ConnectionContext>() {
		@Override
		public boolean canDecode(final Protocol.BigPacket thePacket) {
			// Only code 100, in either field, selects this decoder.
			return thePacket.getMessageType() == 100
				|| thePacket.getType() == 100;
		}
		
		@Override
		public Protocol.ConnectionContext decode(final Protocol.BigPacket thePacket) throws DecodingException {
			if (canDecode(thePacket)) {
				return decode(thePacket.getPayload());
			}
			else {
				throw new DecodingException("Unknown or unsupported type");			
			}
		}
		
		public Protocol.ConnectionContext decode(final ByteString theByteString) throws DecodingException {
			try {
				return PacketUtils.decode(theByteString, Protocol.ConnectionContext.PARSER);
			}
			catch (IOException e) {
				throw new DecodingException(e);
			}
		}
	};

}
