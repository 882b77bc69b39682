/*
 * Value object pairing a cluster node id with a TxState, both final and only read through getters.
 */
package com.selrobex.drasator.pack.replication.tx;

import com.selrobex.tx.api.TxState;

public class TxStateChangedEvent {

	private final String   mClusterNodeId;
	private final TxState mState;
	
	/**
	 * Stores both arguments as given, with no null checks.
	 */
	public TxStateChangedEvent(final String theClusterNodeId, final TxState theState) {
		mClusterNodeId = theClusterNodeId;
		mState    = theState;
	}
	
	public String getClusterNodeId() {
		return mClusterNodeId;
	}
	
	public TxState getState() {
		return mState;
	}
}
