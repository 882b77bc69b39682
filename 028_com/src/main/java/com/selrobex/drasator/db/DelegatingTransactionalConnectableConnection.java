/*
 * Adds the transaction calls (begin, prepare, commit, rollback, apply) to the plain forwarding
 * connection, and sends each one through delegate(). delegate() casts the stored connection back
 * to TransactionalConnectableConnection. The no-argument begin() is forwarded as is instead of
 * using the interface default, so the wrapped connection decides how the transaction id is chosen.
 */
package com.selrobex.drasator.db;

import com.selrobex.common.base.Change;
import com.selrobex.common.rdf.StatementSource;
import com.selrobex.drasator.CommitResult;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.db.tx.IndexChange;
import com.selrobex.drasator.db.tx.TxFormats;
import com.selrobex.tx.api.TransactionData;

import java.util.UUID;

/**
 * An implementation of {@link TransactionalConnectableConnection} that delegates to an underlying {@link TransactionalConnectableConnection} to allow subclassing and override only some of the methods or add functionality.
 *
 */
public class DelegatingTransactionalConnectableConnection extends DelegatingConnectableConnection implements TransactionalConnectableConnection {
    public DelegatingTransactionalConnectableConnection(TransactionalConnectableConnection theConn) {
        super(theConn);
    }

    @Override
    protected TransactionalConnectableConnection delegate() {
        // The cast cannot fail for instances built through this class, because its constructor
        // only accepts a TransactionalConnectableConnection and passes it to super.
        return (TransactionalConnectableConnection) super.delegate();
    }

    @Override
    public boolean isTransactionActive() {
        return delegate().isTransactionActive();
    }

    @Override
    public void begin(UUID theId) throws DrasatorException {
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
        // The wrapped connection's CommitResult is returned unchanged.
        return delegate().commit();
    }

    @Override
    public void rollback() throws DrasatorException {
        delegate().rollback();
    }

    @Override
    public void apply(TransactionData<Change<IndexChange, StatementSource>, TxFormats.RDF> theData) throws DrasatorException {
        delegate().apply(theData);
    }
}
