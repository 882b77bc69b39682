package com.selrobex.barc.io;

import com.selrobex.barc.Protocol;
import com.selrobex.common.protobuf.core.Core;
import com.google.protobuf.ByteString;
import com.google.protobuf.MessageLite;

/**
 * Makes the packets of one message: each has the message's id, message type, datatype and context (when given).
 */
public class DefaultBigPacketFactory {

	private final Core.UID mId;

	private final int mMessageType;

	private final int mType;

	private final Protocol.ConnectionContext mContext;

	public DefaultBigPacketFactory(final Core.UID theId, final int theMessageType, final int theType, final Protocol.ConnectionContext theContext) {
		mId = theId;
		mMessageType = theMessageType;
		mType = theType;
		mContext = theContext;
	}

	public Core.UID getId() {
		return mId;
	}

	public int getMessageType() {
		return mMessageType;
	}

	public int getType() {
		return mType;
	}

	/**
	 * A packet with the given payload bytes; {@code theEndOfSequence} marks the last packet of the message.
	 */
	public Protocol.BigPacket create(final ByteString thePayload, final boolean theEndOfSequence) {
		final Protocol.BigPacket.Builder aBuilder = Protocol.BigPacket.newBuilder()
		                                                              .setId(mId)
		                                                              .setMessageType(mMessageType)
		                                                              .setType(mType)
		                                                              .setPayload(thePayload)
		                                                              .setEndOfSequence(theEndOfSequence);
		if (mContext != null) {
			aBuilder.setContext(mContext);
		}
		return aBuilder.build();
	}

	/**
	 * A packet whose payload is the message.
	 */
	public Protocol.BigPacket create(final MessageLite theMessage, final boolean theEndOfSequence) {
		return create(theMessage.toByteString(), theEndOfSequence);
	}
}
