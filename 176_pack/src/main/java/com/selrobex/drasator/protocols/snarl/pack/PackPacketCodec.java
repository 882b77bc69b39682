/*
 * Translates between Pack RPC messages and wire packets in both directions. canDecode and
 * canEncode let the framework pick this codec by type code. encode builds a single packet for
 * Begin and Info, or a binary packet stream for Backup, converting the connection context through
 * SNARLConnectionContextCodec. decode reverses this. For Backup, decode works with a
 * MessageStreamGroupHandler keyed by the message id, so a backup spread over many packets is
 * reassembled into one stream and only its first packet yields a Message.
 */
package com.selrobex.drasator.protocols.snarl.pack;

import com.selrobex.barc.PacketDatatypeCodec;
import com.selrobex.barc.PacketUtils;
import com.selrobex.barc.Protocol;
import com.selrobex.barc.data.BinaryDataStream;
import com.selrobex.barc.data.DataStream;
import com.selrobex.barc.data.SingletonDataStream;
import com.selrobex.barc.io.DefaultBigPacketFactory;
import com.selrobex.barc.message.MessageInputStream;
import com.selrobex.barc.message.MessageStream;
import com.selrobex.barc.message.MessageStreamGroupHandler;
import com.selrobex.common.protobuf.core.Cores;
import com.selrobex.common.protocols.DecodingException;
import com.selrobex.common.protocols.EncodingException;
import com.selrobex.common.protocols.rpc.Message;
import com.selrobex.common.protocols.rpc.RPCConsts;
import com.selrobex.drasator.protocols.SPECMessageContext;
import com.selrobex.drasator.protocols.snarl.SNARLConnectionContextCodec;
import com.selrobex.drasator.util.backup.Backups;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class PackPacketCodec implements PacketDatatypeCodec<SPECMessageContext> {

	private static final Logger LOGGER = LoggerFactory.getLogger(PackPacketCodec.class);

	PackPacketCodec() {}

	/**
	 * Claims any packet whose type code lies from 1000 through 1007 inclusive, so a code such as
	 * 1008 is left to other codecs.
	 */
	@Override
	public boolean canDecode(final Protocol.BigPacket thePacket) {
		return PackPacketType.VALUE_RANGE.contains(thePacket.getType());
	}

	/**
	 * Claims every PackPacketType datatype, but encode handles only Begin, Info and Backup; any
	 * other, such as Sync, reaches the default branch and throws EncodingException.
	 */
	@Override
	public boolean canEncode(final Message thePacket) {
		return PackPacketType.contains(thePacket.getDatatype());
	}

	@SuppressWarnings("unchecked")
	@Override
	public DataStream encode(final Message<SPECMessageContext, ?> thePacket) throws EncodingException {
		final Protocol.ConnectionContext aContext = SNARLConnectionContextCodec.encode(thePacket.getContext());

		try {
			switch (thePacket.getDatatype().value()) {
				// Begin puts the same constant in both type slots and carries its UUID payload as
				// text.
				case PackPacketType.Consts.BEGIN:
					return SingletonDataStream.of(
							PacketUtils.packet(Cores.uid(thePacket.getId()),
									           PackPacketType.Consts.BEGIN,
									           PackPacketType.Consts.BEGIN,
									           aContext,
									           encodeUUID((Message<SPECMessageContext, UUID>) thePacket)));
				case PackPacketType.Consts.INFO:
					return SingletonDataStream.of(PacketUtils.packet(Cores.uid(thePacket.getId()), PackPacketType.Consts.INFO, PackPacketType.Consts.INFO, aContext));
				// The object is cast to MessageInputStream, and BinaryDataStream reads from it.
				// The factory gets the message id, types and context for the packets it builds, so
				// the receiver can group them by that id.
				case PackPacketType.Consts.BACKUP:
					return BinaryDataStream.of((MessageInputStream) thePacket.getObject(),
							new DefaultBigPacketFactory(Cores.uid(thePacket.getId()), thePacket.getMessageType().value(), thePacket.getDatatype().value(), aContext));

				default:
					throw new EncodingException("Cannot transform, unsupported Pack packet type: " + thePacket.getDatatype());
			}
		} catch (IOException e) {
			throw new EncodingException(e);
		}
	}

	/**
	 * Sends the UUID in its canonical string form, e.g. 123e4567-e89b-12d3-a456-426614174000,
	 * which decodeUUID parses back with UUID.fromString.
	 */
	private static Protocol.StringMessage encodeUUID(final Message<SPECMessageContext, UUID> theMessage) {
		return Protocol.StringMessage.newBuilder().setValue(theMessage.getObject().toString()).build();
	}

	/**
	 * Routes on the packet's message type, whereas canDecode tested its type field.
	 */
	@Override
	public Message<SPECMessageContext, ?> decode(final Protocol.BigPacket thePacket, final MessageStreamGroupHandler theGroup) throws DecodingException {
		try {
			final SPECMessageContext aContext = SNARLConnectionContextCodec.decode(thePacket.getContext());

			final UUID aId;

			switch (thePacket.getMessageType()) {
				case PackPacketType.Consts.BEGIN:
					return Message.create(Cores.uuid(thePacket.getId()),
							PackPacketType.Begin,
							PackPacketType.Begin,
							aContext,
							decodeUUID(thePacket));
				case PackPacketType.Consts.INFO:
					return Message.create(Cores.uuid(thePacket.getId()),
							PackPacketType.Info,
							PackPacketType.Info,
							aContext);
				case PackPacketType.Consts.BACKUP:
					// The packet id is the stream key, so all packets of one backup must share it.
					aId = Cores.uuid(thePacket.getId());

					// If a stream is already open for this id, this is a follow-on packet: it is
					// appended, and DATA_STREAMED tells the caller that no new message exists yet.
					if (theGroup.containsStream(aId)) {

						theGroup.sendToStream(aId, thePacket);

						return RPCConsts.DATA_STREAMED;
					}

					else {

						// If for whatever reason this was the whole stream, then just process it
						if (PacketUtils.isStreamComplete(thePacket)) {
							// A packet already marked complete is parsed as one BinaryMessage, and
							// its bytes are read in memory without touching the stream group.
							return Message.create(aId,
									PackPacketType.Backup,
									PackPacketType.Backup,
									aContext,
									Backups.fromStream(new ByteArrayInputStream(PacketUtils.decode(thePacket, Protocol.BinaryMessage.PARSER).getBytes().toByteArray())));
						}

						else {
							// The stream is opened before sendToStream so that this first packet
							// has somewhere to go. The returned Backup reads from that stream,
							// which later packets feed through the branch above.
							final MessageStream aStream = theGroup.openStream(aId);

							theGroup.sendToStream(aId, thePacket);

							return Message.create(aId,
									PackPacketType.Backup,
									PackPacketType.Backup,
									aContext,
									Backups.fromStream(new MessageInputStream(aStream)));
						}
					}

				default:
					throw new DecodingException("Cannot transform, unsupported Pack packet type: " + thePacket.getType());
			}
		} catch (IOException e) {
			throw new DecodingException(e);
		} catch (RuntimeException e) {
			throw new DecodingException(e);
		}
	}

	private static UUID decodeUUID(final Protocol.BigPacket thePacket) throws IOException {
		final Protocol.StringMessage aMsg = PacketUtils.decode(thePacket, Protocol.StringMessage.PARSER);

		return UUID.fromString(aMsg.getValue());
	}
}
