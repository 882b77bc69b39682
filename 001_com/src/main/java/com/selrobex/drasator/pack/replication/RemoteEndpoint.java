package com.selrobex.drasator.pack.replication;

/**
 * <p>Endpoint for interacting with a remote client.</p>
 */
public interface RemoteEndpoint extends AutoCloseable {

	/**
	 * Return the node id of the node being remote accessed.
	 *
	 * @return the node id of the node being remote accessed
	 */
	String getNodeId();
}
