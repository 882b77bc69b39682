/*
 * Signals a transaction misuse as a DrasatorException that may carry the transaction's UUID; only
 * the UUID constructor sets it, so getTxId returns null for instances built any other way.
 */
package com.selrobex.drasator.server;

import com.selrobex.drasator.DrasatorException;

import java.util.UUID;

/**
 * 
 * An exception indicating a transaction is operated from another connection
 *
 */
public class IncorrectPrincipalTransactionException extends DrasatorException {

	private static final long serialVersionUID = 1L;
	private final UUID txId;

	public IncorrectPrincipalTransactionException() {
        super();
        this.txId = null;
    }

	public IncorrectPrincipalTransactionException(String theMessage) {
        super(theMessage);
        this.txId = null;
    }

	public IncorrectPrincipalTransactionException(String theMessage, Throwable theCause) {
        super(theMessage, theCause);
        this.txId = null;
    }

	/**
	 * Uses the cause's message, or its toString when that message is null; a null cause fails here
	 * with NullPointerException.
	 */
	public IncorrectPrincipalTransactionException(Throwable theCause) {
        super(theCause.getMessage() != null
              ? theCause.getMessage()
              : theCause.toString(), theCause);
        this.txId = null;
    }

	public IncorrectPrincipalTransactionException(UUID txId) {
        super("Transaction id: " + txId.toString());
        this.txId = txId;
    }
	
	public UUID getTxId() {
		return txId;
	}
}
