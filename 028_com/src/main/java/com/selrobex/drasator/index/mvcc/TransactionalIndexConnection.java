package com.selrobex.drasator.index.mvcc;

import com.selrobex.mvcc.api.Txn;
import com.selrobex.drasator.index.IndexConnection;

/**
 * Index connection whose transaction is an MVCC Txn, reported through getTransaction.
 */
public interface TransactionalIndexConnection extends IndexConnection {

	/**
	 * @return true iff a txn is active on the connection
	 */
	@Override
	boolean isInTransaction();

	/**
	 * @return current txn object
	 */
	@Override
	Txn getTransaction();
}
