package com.selrobex.drasator.pack.replication;

import com.selrobex.drasator.DrasatorException;

/**
 * Thrown when a member is not in the cluster
 *
 */
public class NotInCluster extends DrasatorException {

	/**
	 * Private so every instance comes from create and carries the same message format.
	 */
	private NotInCluster(final String theMessage) {
		super(theMessage);
	}
	
	public static NotInCluster create(final String theNodeId) {
		return new NotInCluster(String.format("This server (%s) is not part of the cluster", theNodeId));
	}

}
