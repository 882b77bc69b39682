/*
 * Signals that the local server is not a member of the cluster.
 */
package com.selrobex.drasator.pack.replication;

import com.selrobex.drasator.DrasatorException;

public class NotInCluster extends DrasatorException {

	/**
	 * Constructor.
	 * 
	 * @param theMessage the description of the exception.
	 * 
	 */
	NotInCluster(final String theMessage) {
		super(theMessage);
	}

	/**
	 * Puts the node id into the message; the package-private constructor lets ClusterErrorCode
	 * rebuild the exception from a message.
	 */
	public static NotInCluster create(final String theNodeId) {
		return new NotInCluster(String.format("This server (%s) is not part of the cluster", theNodeId));
	}
}
