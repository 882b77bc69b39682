package com.selrobex.drasator.index.mvcc;

import com.selrobex.mvcc.api.Txn;
import com.selrobex.drasator.index.IndexData;
import com.selrobex.drasator.index.IndexException;

/**
 * <p>
 * Basic MVCC index data.  Needs to know the current transaction.  And can create writable updates.
 * </p>
 */
public interface MvccIndexData extends IndexData {
	/**
	 * @return the transaction of this data
	 */
	Txn getTxn();

	/**
	 * @return a new MvccIndexData set up to be written to during a transaction.
	 */
	MvccIndexData preWriteIndexData() throws IndexException;
}
