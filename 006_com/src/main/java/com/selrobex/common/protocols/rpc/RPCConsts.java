package com.selrobex.common.protocols.rpc;

import com.selrobex.common.base.Option;

import io.netty.util.AttributeKey;

import java.util.UUID;

/**
 * <p>A place to store all shared rpc constants</p>
 *
 *
 */
public interface RPCConsts {

	/**
	 * A special message that indicates that the content associated with this message was streamed
	 */
	public static final Message DATA_STREAMED = null;
	/**
	 * Attribute used to store the id for the connection
	 */
	public static final AttributeKey<UUID> ATTR_ID = AttributeKey.valueOf("UUID");
	/**
	 * An attribute indicating that the connection is in a write state
	 */
	public static final AttributeKey<Boolean> IS_WRITE_ATTR = AttributeKey.valueOf("IS_WRITE");
	/**
	 * An attribute indicating that the connection is in a read state
	 */
	public static final AttributeKey<Boolean> IS_READ_ATTR = AttributeKey.valueOf("IS_READ");
	/**
	 * Option indicating that the message should be written
	 */
	public static final Option<Boolean> IS_WRITE_OPTION = Option.create("IS_WRITE");
	/**
	 * An attribute indicating the type of the attachment
	 */
	public static final AttributeKey<MessageType> ATTACHMENT_TYPE = AttributeKey.valueOf("ATTACHMENT_TYPE");
	/** The kind of a request: 'W' (write) or 'R' (read), as an option of its context and an attribute of its channel. */
	public static final Option<Byte> REQUEST_TYPE = Option.create("REQUEST_TYPE");
	public static final AttributeKey<Byte> REQUEST_TYPE_ATTR = AttributeKey.valueOf("REQUEST_TYPE");
}
