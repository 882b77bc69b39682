/*
 * Wraps a constraint store and an optional reasoner as one connectable database that hands out
 * integrity-validation connections. Its lifecycle runs as construct, then initialize, then any
 * number of openConnection calls, then close. Each step checks the two state flags. openConnection
 * takes the index connection and transaction manager from the caller's context and shares them
 * with a derived reasoner connection. It then bundles everything into a
 * ConnectableICVConnectionImpl, which does the checking. close shuts down the reasoner and then
 * the constraint store.
 */
package com.selrobex.drasator.icv;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.db.Connectable;
import com.selrobex.drasator.db.ConnectableConnection;
import com.selrobex.drasator.db.ConnectableConnectionCollection;
import com.selrobex.drasator.db.ConnectableMetadata;
import com.selrobex.drasator.db.ConnectionContext;
import com.selrobex.drasator.db.Optimizable;
import com.selrobex.drasator.db.index.ConnectableIndex;
import com.selrobex.drasator.db.index.ConnectableIndexConnection;
import com.selrobex.drasator.index.IndexConnection;
import com.selrobex.drasator.index.impl.UncloseableIndexConnection;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.reasoning.ConnectableReasoner;
import com.selrobex.drasator.reasoning.ConnectableReasonerConnection;
import com.selrobex.tx.api.TransactionManager;
import com.google.common.base.Preconditions;

import java.util.Collection;

import org.openrdf.model.IRI;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class ConnectableICV implements Connectable, Optimizable {

    private static final Logger LOGGER = LoggerFactory.getLogger(ConnectableICV.class);

    private final String mName;

    private final ConnectableMetadata mDbOptions;

    private final ConnectableReasoner mConnectableReasoner;
    private final ConstraintDb        mConstraintDb;

    /**
     * Both flags only ever move from false to true, so a closed instance can never be initialized
     * or used again.
     */
    private boolean mClosed      = false;
    private boolean mInitialized = false;

    /**
     * Create a new ICV database
     * @param theDb
     * @param theReasoner
     */
    ConnectableICV(String theName, ConnectableMetadata theDbOptions, ConstraintDb theDb, ConnectableReasoner theReasoner) {
        mName = theName;
        mDbOptions = theDbOptions;
        mConnectableReasoner = theReasoner;
        mConstraintDb = theDb;
    }

    /**
     * Initialize the icv database. This is separated from construction to allow for us to open the database on demand, etc
     *
     * @throws Exception
     */
    @Override
    public void initialize() throws Exception {
        Preconditions.checkState(!mClosed, "Cannot initialize a closed icv database");

        // Repeated calls do nothing. The flag is set before the reasoner is initialized, so if
        // that call throws, later calls will not retry it.
        if (!mInitialized) {
            mInitialized = true;

            if (mConnectableReasoner != null) {
                mConnectableReasoner.initialize();
            }
        }
    }

    @Override
    public void optimize() {
        // Unlike initialize, this requires a prior initialize as well as an open instance.
        Preconditions.checkState(mInitialized, "Must be initialized");
        Preconditions.checkState(!mClosed, "Cannot use closed icv database");
        if (mConnectableReasoner != null) {
            mConnectableReasoner.optimize();
        }
    }

    @Override
    public void close() throws Exception {
        if (!mClosed) {
            // Set first, so a second close after a failed one does nothing.
            mClosed = true;
            try {
                if (mConnectableReasoner != null) {
                    mConnectableReasoner.close();
                }
            }
            finally {
                // Runs even if the reasoner's close throws. The reasoner's exception still
                // propagates unless this call throws and replaces it.
                mConstraintDb.close();
            }
        }
    }

    /**
     * Open an ICV connection over the database using the currently available, open connections to the database and
     * underlying reasoning connection.  Both connections must be managed by remembering to close or live exclusively
     * inside of a transaction, if needed.
     */
    @Override
    public ConnectableICVConnection openConnection(final ConnectionContext theContext) throws DrasatorException {
        Preconditions.checkState(!mClosed, "Cannot use closed icv database");
        Preconditions.checkState(mInitialized, "Must be initialized");

        final Metadata aMetadata = mDbOptions.get();
        // The same index connection and transaction manager are handed on to the reasoner
        // connection, so both views work over one store and one transaction manager.
        final IndexConnection aConn = (IndexConnection) theContext.require(IndexConnection.class);
        final TransactionManager aTransactionManager = (TransactionManager) theContext.require(TransactionManager.class);

        final ConnectableReasonerConnection aReasonerConnection;
        if (mConnectableReasoner != null) {
            // The reasoner connection is named after the caller's connection with "ICV" appended,
            // so "main" becomes "mainICV". A context with no "name" entry throws
            // IllegalArgumentException.
            aReasonerConnection = mConnectableReasoner.openConnection(ConnectionContext.builder()
                    .put("name", theContext.get("name").orElseThrow(IllegalArgumentException::new) + "ICV")
                    .put(IndexConnection.class, aConn)
                    .put(TransactionManager.class, aTransactionManager).put("reasoning",
                            aMetadata.get(ICVOptions.ICV_REASONING_ENABLED))
                    .build());
        }
        else {
            aReasonerConnection = null;
        }

        final Collection<IRI> aActiveGraphs = aMetadata.get(ICVOptions.ICV_ACTIVE_GRAPHS);
        // Unboxed from the metadata value, so a null entry would throw NullPointerException here.
        final boolean checkConsistency = (Boolean) aMetadata.get(ICVOptions.ICV_CONSISTENCY_AUTOMATIC);

        final ConnectableIndexConnection aIndexConnection = ConnectableIndex.of(new UncloseableIndexConnection(aConn));
        // The connection given here is what the ICV connection later probes with
        // as(ConnectableReasonerConnection.class) and as(ReasonerConnection.class) to decide
        // whether reasoning and consistency steps run.
        return new ConnectableICVConnectionImpl(mName, aReasonerConnection != null ? new ConnectableConnectionCollection(aIndexConnection, aReasonerConnection) : aIndexConnection,
                                                mConstraintDb, aActiveGraphs, checkConsistency, aTransactionManager);
    }
}
