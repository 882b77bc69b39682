/*
 * Forwards the transaction lifecycle and write operations of a TransactionalConnectableConnection
 * to the connection given at construction, and relies on DelegatingConnectableConnection for every
 * other call. Each method finds its target through the narrowed delegate(), so a subclass can
 * override any single operation and leave the rest forwarded.
 */
package com.selrobex.drasator.db;

import com.selrobex.common.base.Change;
import com.selrobex.common.rdf.StatementSource;
import com.selrobex.drasator.CommitResult;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.db.tx.IndexChange;
import com.selrobex.drasator.db.tx.TxFormats;
import com.selrobex.drasator.security.DrasatorSecurityException;
import com.selrobex.tx.api.TransactionData;
import com.drasator.stark.Resource;

import java.util.UUID;

public class DelegatingTransactionalConnectableConnection extends DelegatingConnectableConnection implements TransactionalConnectableConnection {

	/**
	 * Accepting only the transactional type is what lets the cast in delegate() hold.
	 */
	public DelegatingTransactionalConnectableConnection(final TransactionalConnectableConnection theConn) {
		super(theConn);
	}

	@Override
	protected TransactionalConnectableConnection delegate() {
		return (TransactionalConnectableConnection) super.delegate();
	}

	@Override
	public boolean isTransactionActive() {
		return delegate().isTransactionActive();
	}

	@Override
	public void begin(final UUID theId) throws DrasatorException {
		delegate().begin(theId);
	}

	@Override
	public void begin() throws DrasatorException {
		delegate().begin();
	}

	@Override
	public void prepare() throws DrasatorException {
		delegate().prepare();
	}

	@Override
	public CommitResult commit() throws DrasatorException {
		return delegate().commit();
	}

	@Override
	public void rollback() throws DrasatorException {
		delegate().rollback();
	}

	@Override
	public void add(final StatementSource theSource) throws DatabaseException, DatabaseConsistencyException, DrasatorSecurityException {
		delegate().add(theSource);
	}

	@Override
	public void remove(final StatementSource theSource) throws DatabaseException, DatabaseConsistencyException, DrasatorSecurityException {
		delegate().remove(theSource);
	}

	@Override
	public void clearAll() throws DatabaseException, DatabaseConsistencyException, DrasatorSecurityException {
		delegate().clearAll();
	}

	@Override
	public void clearContext(final Resource theRes) throws DatabaseException, DatabaseConsistencyException, DrasatorSecurityException {
		delegate().clearContext(theRes);
	}

	@Override
	public void apply(final TransactionData<Change<IndexChange, StatementSource>, TxFormats.RDF> theData) throws DrasatorException {
		delegate().apply(theData);
	}
}
