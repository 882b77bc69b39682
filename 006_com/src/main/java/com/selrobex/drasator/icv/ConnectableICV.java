/*
 * Builds the ICV database from a constraint store and an optional reasoner and hands out ICV
 * connections. Calls follow a lifecycle: initialize must come before optimize, backup or
 * openConnection, and none of these work after close. openConnection takes the index connection
 * and transaction manager from the caller's context, opens a reasoner connection on the same pair
 * when a reasoner exists, and reads the active graphs, the consistency flag and the reasoning type
 * from the database metadata. close shuts the reasoner and the constraint store, and the store is
 * closed even when closing the reasoner throws.
 */
package com.selrobex.drasator.icv;

import com.selrobex.common.base.Optionals;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.db.Connectable;
import com.selrobex.drasator.db.ConnectableConnectionCollection;
import com.selrobex.drasator.db.ConnectableMetadata;
import com.selrobex.drasator.db.ConnectionContext;
import com.selrobex.drasator.db.DatabaseOptions;
import com.selrobex.drasator.db.index.ConnectableIndex;
import com.selrobex.drasator.db.index.ConnectableIndexConnection;
import com.selrobex.drasator.index.IndexConnection;
import com.selrobex.drasator.index.impl.UncloseableIndexConnection;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.reasoning.ConnectableReasoner;
import com.selrobex.drasator.reasoning.ConnectableReasonerConnection;
import com.selrobex.drasator.reasoning.api.ReasoningType;
import com.selrobex.drasator.util.backup.Backup;
import com.selrobex.tx.api.TransactionManager;
import com.google.common.base.Preconditions;

import java.util.Collection;

import org.openrdf.model.URI;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class ConnectableICV implements Connectable {

    private static final Logger LOGGER = LoggerFactory.getLogger(ConnectableICV.class);

	private final String mName;

	private final ConnectableMetadata mDbOptions;

    private final ConnectableReasoner mConnectableReasoner;

	private final ConstraintDb mConstraintDb;

    private boolean mClosed = false;

    private boolean mInitialized = false;
	
	/**
	 * The reasoner may be null; each method checks for it before use.
	 */
	ConnectableICV(String theName, ConnectableMetadata theDbOptions,
			final ConstraintDb theDb, final ConnectableReasoner theConnectableReasoner) {
		mName = theName;
    	mDbOptions = theDbOptions;
    	mConnectableReasoner = theConnectableReasoner;
		mConstraintDb = theDb;
    }

    @Override
    public void initialize() throws Exception {
        Preconditions.checkState(!mClosed, "Cannot initialize a closed icv database");

        // Repeated calls do nothing. The flag is set before the reasoner is initialized, so if the
        // reasoner's initialize throws, a second call will not retry it.
        if (!mInitialized) {
            mInitialized = true;

            if (mConnectableReasoner != null) {
                mConnectableReasoner.initialize();
            }
        }
    }

    @Override
	public void optimize() {
        Preconditions.checkState(mInitialized, "Must be initialized");
        Preconditions.checkState(!mClosed, "Cannot use closed icv database");

        if (mConnectableReasoner != null) {
            mConnectableReasoner.optimize();
        }
	}

	@Override
	public void backup(final Backup.BackupSink theBackupSink) throws Exception {
        Preconditions.checkState(mInitialized, "Must be initialized");
        Preconditions.checkState(!mClosed, "Cannot use closed icv database");
        Preconditions.checkNotNull(theBackupSink, "Cannot backup to null");
	}

    @Override
    public void close() throws Exception {
        // A second close does nothing. The constraint store is closed in finally so that a failure
        // in the reasoner's close does not leave the store open.
        if (!mClosed) {
            mClosed = true;

            try {
                if (mConnectableReasoner != null) {
                    mConnectableReasoner.close();
                }
            }
            finally {
                mConstraintDb.close();
            }
        }
    }

    @Override
    public ConnectableICVConnection openConnection(final ConnectionContext theContext) throws DrasatorException {

        Preconditions.checkState(!mClosed, "Cannot use closed icv database");
        Preconditions.checkState(mInitialized, "Must be initialized");

        // Metadata is read on every open, so each connection sees the current values of the ICV
        // options.
        Metadata aMetadata = mDbOptions.get();

        IndexConnection aConn = theContext.require(IndexConnection.class);

        TransactionManager aTransactionManager = theContext.require(TransactionManager.class);

        // The reasoner connection reuses the caller's index connection and transaction manager, so
        // reasoning happens inside the same transaction as the ICV work. Its name is the caller's
        // name plus "ICV", so "db" becomes "dbICV".
        final ConnectableReasonerConnection aReasonerConnection = (mConnectableReasoner != null)
                ? mConnectableReasoner.openConnection(ConnectionContext.builder()
                                                                       .put("name", Optionals.require(theContext.get("name")) + "ICV")
                                                                       .put(IndexConnection.class, aConn)
                                                                       .put(TransactionManager.class, aTransactionManager)
                                                                       .put(ReasoningType.class, aMetadata.get(DatabaseOptions.ICV_REASONING_TYPE))
                                                                       .build()
        )
                : null;

        Collection<URI> aActiveGraphs = aMetadata.get(DatabaseOptions.ICV_ACTIVE_GRAPHS);
        boolean checkConsistency = aMetadata.get(DatabaseOptions.ICV_CONSISTENCY_AUTOMATIC);

        ConnectableIndexConnection aIndexConnection = ConnectableIndex.of(new UncloseableIndexConnection(aConn));

        // With a reasoner, the index and reasoner connections are combined into one connection
        // collection, and the ICV connection uses it to reach the reasoner. Without one, only the
        // index connection is passed.
        return new ConnectableICVConnectionImpl(mName,
                                                (aReasonerConnection != null)
                                                ? new ConnectableConnectionCollection(aIndexConnection,
                                                                                      aReasonerConnection)
                                                : aIndexConnection,
                                                mConstraintDb,
                                                aActiveGraphs,
                                                checkConsistency,
                                                aTransactionManager);
    }

}
