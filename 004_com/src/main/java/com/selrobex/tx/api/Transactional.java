package com.selrobex.tx.api;

/**
 * A resource whose changes take part in transactions: it joins a {@link Transaction} with a
 * resource transaction of its own, and it is what recovery redoes or undoes logged changes on.
 */
public interface Transactional {
	/**
	 * Join the given transaction, so that the changes made through this resource commit or roll back with it.
	 */
	void join(Transaction theTransaction) throws FatalException, HeuristicRollbackException, IllegalTransactionStateException, ResourceTransactionException;
}
