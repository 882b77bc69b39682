package com.selrobex.common.protocols.rpc;

/**
 * Thrown for a request that a suspended server does not serve.
 */
public class SuspendedException extends Exception {

	private static final long serialVersionUID = 1L;

	public SuspendedException() {
		this("The server is suspended and cannot serve the request");
	}

	public SuspendedException(String theMessage) {
		super(theMessage);
	}
}
