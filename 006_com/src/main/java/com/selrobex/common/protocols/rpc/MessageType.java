package com.selrobex.common.protocols.rpc;

/**
 * <p>An interface to identify an RPC message</p>
 *
 *
 */
public interface MessageType {
	/**
	 * <p>Get the integer value for this message type</p>
	 *
	 * @return the integer value associated with the message
	 */
	int value();

	/**
	 * <p>Get the name of the message type</p>
	 *
	 * @return the name of the message type
	 */
	String name();
}
