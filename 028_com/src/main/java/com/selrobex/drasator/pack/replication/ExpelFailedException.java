/*
 * Signals that nodes could not be expelled from the cluster, and keeps the node names when it is
 * built from a collection.
 */
package com.selrobex.drasator.pack.replication;

import com.selrobex.drasator.DrasatorException;

import java.util.Collection;
import java.util.Collections;

public class ExpelFailedException extends DrasatorException {

	private final Collection<String> mFailedToExpelNodes;

	/**
	 * ClusterErrorCode.EXPEL_FAILED uses this to rebuild the exception from a message alone, so
	 * the node list is left empty.
	 */
	public ExpelFailedException(final String theStringifiedNodesMessage) {
		super(theStringifiedNodesMessage);
		mFailedToExpelNodes = Collections.emptySet();
	}

	public ExpelFailedException(final Collection<String> theFailedToExpelNodes) {
		super("Failed to expel node(s) from the cluster: " + theFailedToExpelNodes);
		mFailedToExpelNodes = theFailedToExpelNodes;
	}
}
