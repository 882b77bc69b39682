/*
 * Callback contract: implementers receive each transaction state change as one
 * TxStateChangedEvent.
 */
package com.selrobex.drasator.pack.replication.tx;

public interface TxStateChangeListener {
	
	void stateChanged(final TxStateChangedEvent theEvent);

}
