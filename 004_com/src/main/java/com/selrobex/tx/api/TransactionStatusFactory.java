package com.selrobex.tx.api;

import java.util.UUID;

/**
 * Creates the {@link TransactionStatus} objects that hold the ids and state of new transactions.
 */
public interface TransactionStatusFactory {
	/**
	 * @return the status of a new transaction with a new id
	 */
	TransactionStatus create();

	/**
	 * @param theId the id of the transaction
	 * @return the status of a new transaction with the given id
	 */
	TransactionStatus create(UUID theId);
}
