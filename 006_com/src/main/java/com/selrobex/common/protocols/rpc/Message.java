package com.selrobex.common.protocols.rpc;

import com.google.common.base.Objects;

import java.util.UUID;

/**
 * <p>A general RPC message that contains the message type and the type of the data.  A message is paired with an arbitrary
 * amount of content and optionally an id if the object originated from a user.</p>
 *
 *
 * @param <C> the type of the context of the message
 * @param <T> the type of the contained data
 */
public final class Message<C extends MessageContext, T> {

	/**
	 * A message ID constant for unknown or missing IDs
	 */
	public static final UUID UNKNOWN_ID = new UUID(0, 0);

	/**
	 * Random unless the caller supplies one; the error factory always takes it from the caller.
	 */
	private final UUID mId;
	/**
	 *  the data contained in the message
	 */
	private final T mObject;
	/**
	 * The message type
	 */
	private final MessageType mMessageType;
	/**
	 * The type of the data
	 */
	private final Datatype mDatatype;
	/**
	 * The context of the message
	 */
	private final C mContext;

	/**
	 * Either the explicit exception or a Throwable payload; null for ordinary messages.
	 */
	private final Throwable mException;

	private Message(final MessageType theMessageType, final Datatype theType, final C theContext) {
		this(theMessageType, theType, theContext, null);
	}

	private Message(final MessageType theMessageType, final Datatype theType, final C theContext, final T theObject) {
		// Every constructor without an explicit id lands here, so such messages get a fresh random
		// UUID.
		this(UUID.randomUUID(), theMessageType, theType, theContext, theObject, null);
	}

	private Message(final UUID theId, final MessageType theMessageType, final Datatype theType, final C theContext) {
		this(theId, theMessageType, theType, theContext, null);
	}

	private Message(final UUID theId, final MessageType theMessageType, final Datatype theType, final C theContext, final T theObject) {
		this(theId, theMessageType, theType, theContext, theObject, null);
	}

	private Message(final UUID theId, final Throwable theException) {
		// Error messages use ErrorType as both message and data type, with no context and no data.
		this(theId, PrimitiveTypes.ErrorType, PrimitiveTypes.ErrorType, null, null, theException);
	}

	private Message(final UUID theId, final MessageType theMessageType, final Datatype theType, final C theContext, final T theObject, final Throwable theException) {
		mId = theId;
		mMessageType = theMessageType;
		mDatatype = theType;
		mObject = theObject;
		mContext = theContext;

		// A Throwable payload doubles as the exception when none is given, so hasException() is
		// true for it; an explicit exception wins over the payload.
		if (theObject instanceof Throwable && theException == null) {
			mException = (Throwable)mObject;
		}
		else {
			mException = theException;
		}
	}

	/**
	 * <p>Create a new error message without data and with the associated id</p>
	 *
	 * @param theId the message's id
	 * @param theException the thrown exception
	 * @return the new message
	 */
	public static <C extends MessageContext> Message<C, Void> create(final UUID theId, final Throwable theException) {
		// The result carries no data, so its data type parameter is fixed to Void.
		return new Message<C, Void>(theId, theException);
	}

	/**
	 * <p>Create a new message without data and with the associated id</p>
	 *
	 * @param theId the message's id
	 * @param theMessageType the type of the message
	 * @param theType the type of the data
	 * @param theContext an optional context to go along with this message
	 * @return the new message
	 */
	public static <C extends MessageContext, T> Message<C, T> create(final UUID theId, final MessageType theMessageType, final Datatype theType, final C theContext) {
		return new Message<C, T>(theId, theMessageType, theType, theContext);
	}

	/**
	 * <p>Create a new message with data and with the associated id</p>
	 *
	 * @param theId the message's id
	 * @param theMessageType the type of the message
	 * @param theType the type of the data
	 * @param theContext an optional context to go along with this message
	 * @param theObject the data associated with the message
	 * @return the new message
	 */
	public static <C extends MessageContext, T> Message<C, T> create(final UUID theId, final MessageType theMessageType, final Datatype theType, final C theContext, final T theObject) {
		// A Throwable passed as theObject is also reported by getException().
		return new Message<C, T>(theId, theMessageType, theType, theContext, theObject);
	}

	/**
	 * <p>Create a new message with a generated id, data and an optional context</p>
	 *
	 * @param theMessageType the type of the message
	 * @param theType the type of the data
	 * @param theContext an optional context to go along with this message
	 * @param theObject the data associated with the message
	 * @return the new message
	 */
	public static <C extends MessageContext, T> Message<C, T> create(final MessageType theMessageType, final Datatype theType, final C theContext, final T theObject) {
		return new Message<C, T>(theMessageType, theType, theContext, theObject);
	}

	/**
	 * <p>Create a new message with a generated id, no data and an optional context</p>
	 *
	 * @param theMessageType the type of the message
	 * @param theType the type of the data
	 * @param theContext an optional context to go along with this message
	 * @return the new message
	 */
	public static <C extends MessageContext, T> Message<C, T> create(final MessageType theMessageType, final Datatype theType, final C theContext) {
		return new Message<C, T>(theMessageType, theType, theContext);
	}

	/**
	 * <p>Get the type of the message</p>
	 *
	 *
	 * @return the type of the message
	 */
	public MessageType getMessageType() {
		return mMessageType;
	}

	/**
	 * <p>Get the type of the data of the message</p>
	 *
	 *
	 * @return the type of the data of the message
	 */
	public Datatype getDatatype() {
		return mDatatype;
	}

	/**
	 * <p>Get the optional context associated with the message</p>
	 *
	 *
	 * @return the optional context
	 */
	public C getContext() {
		return mContext;
	}

	/**
	 * <p>Get the id for the message</p>
	 *
	 *
	 * @return the id for the message
	 */
	public UUID getId() {
		return mId;
	}

	/**
	 * <p>Get the data associated with the message</p>
	 *
	 *
	 * @return the data associated with the message
	 */
	public T getObject() {
		return mObject;
	}

	/**
	 * <p>Check if the message carries an exception payload</p>
	 *
	 *
	 * @return true if the message carries an exception payload; otherwise false
	 */
	public boolean hasException() {
		return mException != null;
	}

	/**
	 * <p>Get the exception carried by the message</p>
	 *
	 *
	 * @return the exception carried by the message
	 */
	public Throwable getException() {
		return mException;
	}

	@Override
	public String toString() {
		// Calls name() on both types, so a message built with a null type throws here.
		return com.google.common.base.MoreObjects.toStringHelper(Message.class)
					  .add("id",mId)
					  .add("message", mMessageType.name())
					  .add("datatype", mDatatype.name())
					  .add("error", hasException())
					  .add("data", mObject).toString();
	}

	@Override
	public boolean equals(final Object theObj) {
		if (theObj == null) {
			return false;
		}

		if (theObj == this) {
			return true;
		}

		if (theObj instanceof Message<?, ?>) {
			Message<?, ?> aMessage = (Message<?, ?>) theObj;
			// Types compare by identity, which holds for enum constants; PrimitiveTypes.Binary and
			// RDFTypes.Binary are never equal. The context takes no part in equality.
			return mMessageType == aMessage.mMessageType && mDatatype == aMessage.mDatatype && Objects.equal(mId, aMessage.mId) && Objects.equal(mObject, aMessage.mObject) && Objects.equal(mException, aMessage.mException);
		}

		return false;
	}

	@Override
	public int hashCode() {
		// Uses the same fields as equals, leaving out the context, so equal messages hash alike.
		return Objects.hashCode(mMessageType, mDatatype, mId, mObject, mException);
	}
}
