/*
 * Exception for an unknown transaction; the UUID constructor puts the id in the message and keeps
 * it for getTxId, while the message constructor leaves txId null.
 */
package com.selrobex.drasator.server;

import com.selrobex.drasator.DrasatorException;

import java.util.UUID;

/**
 * 
 * An exception indicating that wrong transaction parameter was used
 *
 */
public class UnknownTransactionException extends DrasatorException {

	private static final long serialVersionUID = 1L;
	private final UUID txId;

	public UnknownTransactionException(String theMessage) {
        super(theMessage);
        this.txId = null;
    }

	public UnknownTransactionException(UUID txId) {
        super("Transaction id: " + txId.toString());
        this.txId = txId;
    }
	
	public UUID getTxId() {
		return txId;
	}
}
