package com.selrobex.drasator.pack.protocols;

/**
 * Thrown for a request that a node of a suspended (or disabled) cluster does not serve. It is a
 * {@link com.selrobex.common.protocols.rpc.SuspendedException}, so the SNARL and HTTP encoders of
 * that exception send it to the client.
 */
public class SuspendedException extends com.selrobex.common.protocols.rpc.SuspendedException {

	private static final long serialVersionUID = 1L;

	public SuspendedException() {
		super("The cluster is suspended and cannot serve the request");
	}

	public SuspendedException(final String theMessage) {
		super(theMessage);
	}
}
