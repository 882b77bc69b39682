/*
 * Translates between RPC messages and Pack protocol packets for two kinds only, Begin and Info.
 * Encoding turns the message context into a connection context and, for Begin, adds the payload as
 * a string. Decoding reverses both steps and parses that string back into a UUID. Failures inside
 * either direction surface as the codec's own checked exception.
 */
package com.selrobex.drasator.protocols.snarl.pack;

import com.selrobex.barc.PacketDatatypeCodec;
import com.selrobex.barc.PacketUtils;
import com.selrobex.barc.Protocol;
import com.selrobex.barc.data.DataStream;
import com.selrobex.barc.data.SingletonDataStream;
import com.selrobex.barc.message.MessageStreamGroupHandler;
import com.selrobex.common.protobuf.core.Cores;
import com.selrobex.common.protocols.DecodingException;
import com.selrobex.common.protocols.EncodingException;
import com.selrobex.common.protocols.rpc.Message;
import com.selrobex.drasator.protocols.SPECMessageContext;
import com.selrobex.drasator.protocols.snarl.SNARLConnectionContextCodec;

import java.io.IOException;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class PackPacketCodec implements PacketDatatypeCodec<SPECMessageContext> {

	private static final Logger LOGGER = LoggerFactory.getLogger(PackPacketCodec.class);

	PackPacketCodec() {
	}

	@Override
	public boolean canDecode(final Protocol.BigPacket theDatatype) {
		// Accepts the whole Pack range 1000 to 1013, which is wider than what decode builds, so a
		// packet of type 1003 passes this check and decode then rejects it.
		return PackPacketType.VALUE_RANGE.contains(theDatatype.getType());
	}

	@Override
	public boolean canEncode(final Message theMessage) {
		return PackPacketType.contains(theMessage.getDatatype());
	}

	@Override
	public DataStream encode(final Message<SPECMessageContext, ?> theRequest) throws EncodingException {
		final Protocol.ConnectionContext aContext = SNARLConnectionContextCodec.encode((SPECMessageContext) theRequest.getContext());

		try {
			// Only Begin (1000) and Info (1002) are built here; any other Pack kind, such as
			// SyncFull, reaches the default.
			switch (theRequest.getDatatype().value()) {
				case PackPacketType.Consts.BEGIN:
						// The Begin packet carries the payload's string form, which decodeUUID on
						// the receiving side parses back.
						return SingletonDataStream.of(PacketUtils.packet(Cores.uid(theRequest.getId()), PackPacketType.Consts.BEGIN,
																		 PackPacketType.Consts.BASE_ID, aContext, encodeUUID(theRequest) ));
				case PackPacketType.Consts.INFO:
						return SingletonDataStream.of(PacketUtils.packet(Cores.uid(theRequest.getId()), PackPacketType.Consts.INFO,
																		 PackPacketType.Consts.INFO, aContext));
				default:
					throw new EncodingException("Cannot transform, unsupported Pack packet type: " + theRequest.getDatatype());
			}
		}
		catch (Exception e) {
			throw new EncodingException(e);
		}

	}

	private static Protocol.StringMessage encodeUUID(final Message<SPECMessageContext, ?> theRequest) {
		// Relies on the payload's toString, so the receiving side succeeds only when that text is
		// a valid UUID.
		return Protocol.StringMessage.newBuilder().setValue(theRequest.getObject().toString()).build();
	}

	@Override
	public Message<SPECMessageContext, ?> decode(final Protocol.BigPacket theRequest, MessageStreamGroupHandler theGroup) throws DecodingException {
		try {
			final SPECMessageContext aContext = SNARLConnectionContextCodec.decode(theRequest.getContext());
			final Message<SPECMessageContext, ?> aRequest;
			switch (theRequest.getType()) {
				case PackPacketType.Consts.BEGIN:
					aRequest = Message.create(Cores.uuid(theRequest.getId()), PackPacketType.Begin,
											  PackPacketType.Begin, aContext, decodeUUID(theRequest));
					break;
				case PackPacketType.Consts.INFO:
					aRequest = Message.create(Cores.uuid(theRequest.getId()), PackPacketType.Info,
											  PackPacketType.Info, aContext);
					break;
				default:
					throw new DecodingException("Cannot transform, unsupported Pack packet type: " + theRequest.getType());
			}

			return aRequest;
		}
		catch (final RuntimeException e) {
			throw new DecodingException(e);
		}
		catch (final IOException e) {
			throw new DecodingException(e);
		}
	}

	private static UUID decodeUUID(final Protocol.BigPacket theRequest) throws IOException {
		final Protocol.StringMessage aMsg = (Protocol.StringMessage) PacketUtils.decode(theRequest, Protocol.StringMessage.PARSER);
		return UUID.fromString(aMsg.getValue());
	}


}
