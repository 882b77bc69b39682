package com.selrobex.drasator.db;

import com.selrobex.common.base.Change;
import com.selrobex.common.rdf.StatementSource;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.db.tx.IndexChange;
import com.selrobex.drasator.db.tx.TxFormats;
import com.selrobex.drasator.security.DrasatorSecurityException;
import com.selrobex.tx.api.TransactionData;
import com.drasator.stark.Resource;

/**
 * An implementation of {@link TransactionalConnectableRWConnection} that delegates to another to allow subclassing and override
 * only some of the methods or add functionality.
 */
public class DelegatingTransactionalConnectableRWConnection extends DelegatingTransactionalConnectableConnection implements TransactionalConnectableRWConnection {

    /**
     * Takes the read-write type, so the narrowed cast in delegate() below always succeeds.
     */
    public DelegatingTransactionalConnectableRWConnection(TransactionalConnectableRWConnection theConn) {
        super(theConn);
    }

    @Override
    protected TransactionalConnectableRWConnection delegate() {
        return (TransactionalConnectableRWConnection) super.delegate();
    }

    /**
     * These checked exceptions are narrower than the interface's DrasatorException. Callers typed
     * against this class can catch them directly.
     */
    @Override
    public void add(StatementSource theSource) throws DatabaseException, DatabaseConsistencyException, DrasatorSecurityException {
        delegate().add(theSource);
    }

    @Override
    public void remove(StatementSource theSource) throws DatabaseException, DatabaseConsistencyException, DrasatorSecurityException {
        delegate().remove(theSource);
    }

    @Override
    public void clearAll() throws DatabaseException, DatabaseConsistencyException, DrasatorSecurityException {
        delegate().clearAll();
    }

    @Override
    public void clearContext(Resource theRes) throws DatabaseException, DatabaseConsistencyException, DrasatorSecurityException {
        delegate().clearContext(theRes);
    }

    /**
     * Forwards through the read-write delegate(), which is the same wrapped instance the parent
     * class uses.
     */
    @Override
    public void apply(TransactionData<Change<IndexChange, StatementSource>, TxFormats.RDF> theData) throws DrasatorException {
        delegate().apply(theData);
    }
}
