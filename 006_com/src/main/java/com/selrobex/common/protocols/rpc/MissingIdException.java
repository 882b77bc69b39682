/*
 * A checked exception with a fixed message saying a payload reached the server without its command
 * id.
 */
package com.selrobex.common.protocols.rpc;

public final class MissingIdException extends Exception {

	public MissingIdException() {
		super("Missing required command id in payload provided to server");
	}

}
