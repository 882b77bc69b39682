package com.selrobex.mvcc.api;

import java.io.IOException;

/**
 * An interface for a storage mechanism for transactions.
 *
 */
public interface TransactionStore {

	/**
	 * Return the transaction corresponding to this time stamp.
	 *
	 * @param   theTxnId    The transaction id for the transaction being queried for.
	 *
	 * @return  An object representing the transaction associated with the queried transaction id.
	 *
	 * @throws IOException  On failure.
	 */
	Txn getTransaction(long theTxnId) throws IOException;

}
