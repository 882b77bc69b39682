package com.selrobex.common.protocols.rpc;

/**
 * <p>An interface to identify an RPC datatype</p>
 *
 *
 */
public interface Datatype {
	/**
	 * <p>Get the integer value associated with the payload type</p>
	 *
	 *
	 * @return the integer value associated with the payload type
	 */
	int value();

	/**
	 * <p>Get the string name of the payload</p>
	 *
	 *
	 * @return the string name of the payload
	 */
	String name();
}
