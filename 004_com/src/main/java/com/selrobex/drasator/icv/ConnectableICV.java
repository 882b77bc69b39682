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
import com.google.common.base.Preconditions;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sets up the ICV transaction and maintains open connections for each new connection
 * acquired. Also implements life-cycle methods to initialize and close the ICV
 * database and mark it as closed so that no new connections can be acquired.
 */
final class ConnectableICV implements Connectable, Optimizable {

    private static final Logger LOGGER = LoggerFactory.getLogger(ConnectableICV.class);

    private final String mName;

    private final ConnectableMetadata mDbOptions;

    private final ConnectableReasoner mConnectableReasoner;

    private final ConstraintDb mConstraintDb;

    private boolean mClosed = false;

    private boolean mInitialized = false;

    /**
     * Creates the new ICV database with the given options and connectable reasoner.
     */
    ConnectableICV(final String theName, final ConnectableMetadata theDbOptions, final ConstraintDb theDb, final ConnectableReasoner theConnectableReasoner) {
        mName = theName;
        mDbOptions = theDbOptions;
        mConnectableReasoner = theConnectableReasoner;
        mConstraintDb = theDb;
    }

    /**
     * Once all components for this ICV DB are created this method initializes the ICV resources.
     */
    @Override
    public void initialize() throws Exception {
        // Calling this again is a no-op, and calling it after close fails.
        Preconditions.checkState(!mClosed, "Cannot initialize a closed icv database");
        if (!mInitialized) {
            mInitialized = true;
            // The reasoner is optional. It is null when the factory has no reasoner factory or
            // that factory produced nothing.
            if (mConnectableReasoner != null) {
                mConnectableReasoner.initialize();
            }
        }
    }

    /**
     * @see Optimizable
     */
    @Override
    public void optimize(final Metadata theOptions) {
        Preconditions.checkState(mInitialized, "Must be initialized");
        Preconditions.checkState(!mClosed, "Cannot use closed icv database");
        if (mConnectableReasoner != null) {
            mConnectableReasoner.optimize(theOptions);
        }
    }

    @Override
    public void close() throws Exception {
        // mClosed is set before anything is released, so a second close does nothing even if the
        // first one threw.
        if (!mClosed) {
            mClosed = true;

            try {
                // The finally block closes the constraint db even when closing the reasoner
                // throws.
                if (mConnectableReasoner != null) {
                    mConnectableReasoner.close();
                }
            } finally {
                mConstraintDb.close();
            }
        }
    }

    @Override
    public ConnectableICVConnection openConnection(final ConnectionContext theContext) throws DrasatorException {
        Preconditions.checkState(!mClosed, "Cannot use closed icv database");
        Preconditions.checkState(mInitialized, "Must be initialized");

        // Options are fetched on every open rather than once in the constructor.
        final Metadata aMetadata = mDbOptions.get();

        // The context must carry the transaction's IndexConnection. Otherwise require fails before
        // any reasoner connection is opened.
        final IndexConnection aConn = theContext.require(IndexConnection.class);

        ConnectableReasonerConnection aReasonerConnection = null;

        if (mConnectableReasoner != null) {
            // The context must contain "name", or IllegalArgumentException is thrown. The reasoner
            // connection's name gets "ICV" appended, so "db1" becomes "db1ICV". Reasoning is
            // switched on only by ICV_REASONING_ENABLED.
            final ConnectionContext.ConnectableContextBuilder aReasonerContextBuilder = ConnectionContext.builder()
                                                                        .put("name", theContext.get("name")
                                                                                               .orElseThrow(IllegalArgumentException::new) + "ICV")
                                                                        .put(IndexConnection.class, aConn)
                                                                        // the reasoner reads the index through the transaction's index connection
                                                                        .put(ConnectableIndexConnection.class, theContext.require(ConnectableIndexConnection.class))
                                                                        .put("reasoning", aMetadata.get(ICVOptions.ICV_REASONING_ENABLED));
            // the reasoner reasons with the schema in the context (the default one when ICV reasons), as the kernel's connections do
            if (aMetadata.get(ICVOptions.ICV_REASONING_ENABLED)) {
                aReasonerContextBuilder.put(ConnectionContext.REASONING_SCHEMA.getName(), com.selrobex.drasator.Schemas.DEFAULT);
            }
            final ConnectionContext aReasonerContext = aReasonerContextBuilder.build();
            aReasonerConnection = mConnectableReasoner.openConnection(aReasonerContext);
        }

        // this uses the _transaction_ connection so we don't auto-close it.
        final ConnectableIndexConnection aIndexConnection = ConnectableIndex.of(new UncloseableIndexConnection(aConn));

        // With a reasoner, the index and reasoner connections are bundled together, so
        // ICVResourceTransaction can find the reasoner through as(). Without one, only the index
        // connection is passed.
        return new ConnectableICVConnectionImpl(mName, aReasonerConnection != null ?
                                                       new ConnectableConnectionCollection(aIndexConnection, new ConnectableConnection[] { aReasonerConnection }) :
                                                       aIndexConnection, mConstraintDb, aMetadata);
    }
}
