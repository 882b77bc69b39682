/*
 * Converts Pack protocol messages to and from wire packets for three message kinds: a transaction
 * begin that carries a UUID, an info request with no payload, and a backup that travels as a
 * binary stream. Encoding switches on the message's datatype value. Decoding switches on the
 * packet's message type. Backup packets that share one id are gathered through the stream group
 * handler, so a large backup can be read while later packets are still arriving. I/O and runtime
 * failures are rethrown as the protocol's encoding or decoding exceptions.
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

	PackPacketCodec() {

	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean canDecode(final Protocol.BigPacket thePacket) {
		// This tests the packet's raw type number against the Pack range, while decode switches on
		// getMessageType(), so both must fall in the range for a packet to be decoded.
		return PackPacketType.VALUE_RANGE.contains(thePacket.getType());
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean canEncode(final Message thePacket) {
		return PackPacketType.contains(thePacket.getDatatype());
	}

	@Override
	public DataStream encode(final Message<SPECMessageContext, ?> thePacket) throws EncodingException {

		// The connection context is encoded once here and is shared by every case below.
		Protocol.ConnectionContext aContext = SNARLConnectionContextCodec.encode(thePacket.getContext());

		try {

			// For 1000 the packet gets the message's UUID id, 1000 as both message type and
			// datatype, and a string body holding the transaction UUID; 1002 gets the same header
			// with no body.
			switch (thePacket.getDatatype().value()) {
				case 1000:
					return SingletonDataStream.of(PacketUtils.packet(Cores.uid(thePacket.getId()), 
					                                     1000,
														 1000,
					                                     aContext,
					                                     encodeUUID(thePacket)));
				case 1002:
					return SingletonDataStream.of(PacketUtils.packet(Cores.uid(thePacket.getId()), 
					                                     1002,
					                                     1002,
					                                     aContext));
				case 1004:
					// The payload must be a MessageInputStream. It is sent as binary data, and
					// packet headers come from the factory: the message id, its message type and
					// datatype values, and the encoded context.
					return BinaryDataStream.of((MessageInputStream) thePacket.getObject(), new DefaultBigPacketFactory(Cores.uid(thePacket.getId()),
					                                  thePacket.getMessageType().value(),
					                                  thePacket.getDatatype().value(),
					                                  aContext));
				default:
					throw new EncodingException("Cannot transform, unsupported Pack packet type: " + thePacket.getDatatype());
			}
			
		}
		catch (IOException e) {
			// Only IOException is wrapped here; runtime exceptions such as a failed payload cast
			// leave encode unchanged.
			throw new EncodingException(e);
		}

	}

	/**
	 * The payload must be a UUID; it is sent as its canonical string form, which decodeUUID parses
	 * back.
	 */
	private static Protocol.StringMessage encodeUUID(final Message<SPECMessageContext, ?> thePacket) {
		return Protocol.StringMessage.newBuilder().setValue(((UUID)thePacket.getObject()).toString()).build();
	}

	@Override
	public Message<SPECMessageContext, ?> decode(final Protocol.BigPacket thePacket, final MessageStreamGroupHandler theGroup) throws DecodingException {

		try {

			// Context decoding sits inside the try, so a runtime failure here also surfaces as a
			// DecodingException.
			SPECMessageContext aContext = SNARLConnectionContextCodec.decode(thePacket.getContext());

			Message<SPECMessageContext, ?> aMessage;

			switch (thePacket.getMessageType()) {
				case 1000:
					return Message.create(Cores.uuid(thePacket.getId()),
					                      PackPacketType.Begin,
					                      PackPacketType.Begin,
					                      aContext,
					                      decodeUUID(thePacket));
				case 1002:
					return com.selrobex.common.protocols.rpc.Message.create(Cores.uuid(thePacket.getId()), 
														 PackPacketType.Info,
														 PackPacketType.Info,
														 aContext);
				case 1004:
				{
					// Every packet of one backup carries the same id, and that id is the key of
					// its stream in the group.
					UUID aId = Cores.uuid(thePacket.getId());

					// A known id means this is a later packet of a backup that is already open.
					// The packet joins that stream, and the DATA_STREAMED marker tells the caller
					// that no new message was produced.
					if (theGroup.containsStream(aId)) {
						theGroup.sendToStream(aId, thePacket);

						return RPCConsts.DATA_STREAMED;
					}
					else {
						// A backup that fits in one complete packet is decoded fully in memory
						// from the BinaryMessage bytes, and no group stream is opened.
						if (PacketUtils.isStreamComplete(thePacket)) {
							aMessage = Message.create(aId, PackPacketType.Backup, PackPacketType.Backup, aContext,
							                          Backups.fromStream(new ByteArrayInputStream(PacketUtils.decode(thePacket, Protocol.BinaryMessage.PARSER).getBytes().toByteArray())));
						}
						else {
							// The stream must be opened before sendToStream, so this first packet
							// reaches it. Later packets with the same id then take the branch
							// above, while the returned Backup reads from the stream lazily.
							MessageStream aStream = theGroup.openStream(aId);

							theGroup.sendToStream(aId, thePacket);

							aMessage = Message.create(aId, PackPacketType.Backup, PackPacketType.Backup, aContext, Backups.fromStream(new MessageInputStream(aStream)));
						}
						
						return aMessage;
					}
				}
				default:
					throw new DecodingException("Cannot transform, unsupported Pack packet type: " + thePacket.getType());
			}
		}
		catch (IOException e) {
			throw new DecodingException(e);
		}
		catch (RuntimeException e) {
			throw new DecodingException(e);
		}
	}
	
	/**
	 * UUID.fromString throws IllegalArgumentException on a malformed value, and decode wraps that
	 * exception.
	 */
	private static UUID decodeUUID(final Protocol.BigPacket thePacket) throws IOException {
		Protocol.StringMessage aMsg = PacketUtils.decode(thePacket, Protocol.StringMessage.PARSER);
		return UUID.fromString(aMsg.getValue());
	}

}
