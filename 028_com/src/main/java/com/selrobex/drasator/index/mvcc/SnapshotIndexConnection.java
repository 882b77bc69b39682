/*
 * Exposes one fixed transaction snapshot as a read-only index connection. The transaction given to
 * the constructor is what getTransaction returns, and the connection always reports being in a
 * transaction. Every write or transaction-control call (getWriter, begin, rollback, prepare,
 * commit) throws UnsupportedOperationException. These methods are final, so subclasses cannot turn
 * them back on.
 */
package com.selrobex.drasator.index.mvcc;

import com.selrobex.mvcc.api.Txn;
import com.selrobex.drasator.CommitResult;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexWriter;

/**
 * <p>Abstract index connection that allows only reading using a given transactional snapshot.</p>
 * 
 */
public abstract class SnapshotIndexConnection implements TransactionalIndexConnection {

	private final Txn snapshotTxn;

    public SnapshotIndexConnection(final Txn theSnapshotTxn) {
        snapshotTxn = theSnapshotTxn;
    }

    @Override
    public final IndexWriter getWriter() {
        throw new UnsupportedOperationException("Cannot write data when using a snapshot connection");
    }
    
    @Override
    public final void begin() throws IndexException {
        throw new UnsupportedOperationException("Cannot create new transaction when using a snapshot connection");
    }

    @Override
    public final void rollback() throws IndexException {
        throw new UnsupportedOperationException("Cannot terminate a  transaction when using a snapshot connection");
    }

    @Override
    public final void prepare() throws IndexException {
        throw new UnsupportedOperationException("Cannot terminate a  transaction when using a snapshot connection");
    }
        
    @Override
    public final CommitResult commit() throws IndexException {
        throw new UnsupportedOperationException("Cannot terminate a  transaction when using a snapshot connection");
    }

	@Override
	public final boolean isInTransaction() {
		// Returns true unconditionally because the snapshot transaction is treated as active for
		// the connection's whole life, and no begin or commit path exists here to change that.
		return true;
    }

	@Override
	public final Txn getTransaction() {
		return snapshotTxn;
    }
}
