/*
 * Connects a VersioningDb to the transaction framework. Each join creates a
 * VersioningResourceTransaction, which registers a versioning listener on the index connection's
 * writer and passes prepare, commit, rollback and close on to that listener. A close-event
 * callback clears the held resource transaction, so the next call to transaction() joins the
 * manager's active transaction again. The connection id is a fixed marker followed by the
 * configured name, and the recovery context registers this connection under that id. Closing only
 * sets a flag, which the public methods check.
 */
package com.selrobex.drasator.versioning;

import com.selrobex.common.base.Change;
import com.selrobex.common.base.Options;
import com.selrobex.common.rdf.StatementSource;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.db.ConnectionContext;
import com.selrobex.drasator.db.tx.IndexChange;
import com.selrobex.drasator.db.tx.TxFormats;
import com.selrobex.drasator.index.IndexConnection;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexListenerCollection;
import com.selrobex.drasator.index.Quad;
import com.selrobex.drasator.plan.optimizer.OptimizationPipeline;
import com.selrobex.drasator.server.UnknownTransactionException;
import com.selrobex.tx.api.BaseResourceTransaction;
import com.selrobex.tx.api.FatalException;
import com.selrobex.tx.api.HeuristicRollbackException;
import com.selrobex.tx.api.IllegalTransactionStateException;
import com.selrobex.tx.api.PrepareResult;
import com.selrobex.tx.api.ResourceTransactionException;
import com.selrobex.tx.api.ResourceTransactions;
import com.selrobex.tx.api.Transaction;
import com.selrobex.tx.api.TransactionData;
import com.selrobex.tx.api.TransactionManager;
import com.selrobex.tx.api.Transactional;
import com.selrobex.tx.api.TxState;
import com.selrobex.tx.api.event.ResourceTransactionCloseEvent;
import com.selrobex.tx.api.logging.recovery.DefaultRecoveryContext;
import com.selrobex.tx.api.logging.recovery.RecoveryContext;
import com.selrobex.tx.api.logging.recovery.RollbackFailurePolicy;
import com.google.common.base.Charsets;
import com.google.common.base.Preconditions;
import com.google.common.primitives.Bytes;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Versioning connection; mostly a lightweight wrapper around the VersioningDb class but designed to play
 * nice with the Connection APIs.
 */
final class ConnectableVersioningConnectionImpl implements ConnectableVersioningConnection {
    private static final Logger LOGGER = LoggerFactory.getLogger(ConnectableVersioningConnectionImpl.class);

    /**
     * Configured connection name; getId appends it to MARKER, so two connections with the same
     * name produce equal ids.
     */
    private final String mName;

    private final TransactionManager mTxMgr;
    /**
     * Index connection whose writer's listener collection receives each resource transaction's
     * versioning listener.
     */
    private final IndexConnection mDbConnection;

    private final VersioningDb mVersioningDb;

    /**
     * Set by close and never reset; isOpen is its negation, and most public methods fail their
     * state check once it is true.
     */
    private boolean mClosed = false;

    /**
     * Only one can be active at a time
     */
    private VersioningResourceTransaction mResTx;


    public ConnectableVersioningConnectionImpl(ConnectionContext theContext, VersioningDb theVersioningDb) {
        super();

        mName = theContext.require("name", String.class);

        mDbConnection = theContext.require(IndexConnection.class);

        mTxMgr = theContext.require(TransactionManager.class);

        mVersioningDb = theVersioningDb;
    }

    @Override
    public VersioningDb getVersioningDb() {
        return mVersioningDb;
    }

    /**
     * Returns the held resource transaction, joining the manager's current transaction first if
     * none is held; a missing transaction, or one whose state is not Active, raises a
     * DrasatorException wrapping UnknownTransactionException.
     */
    private VersioningResourceTransaction transaction() throws DrasatorException, FatalException, HeuristicRollbackException, IllegalTransactionStateException, ResourceTransactionException {
        if (mResTx == null) {
            Transaction tx = mTxMgr.getTransaction();

            if (tx == null || tx.getState() != TxState.Active) {
                throw new DrasatorException(new UnknownTransactionException("Cannot make changes outside of a transaction, start transaction first"));
            }

            join(tx);
        }

        return mResTx;
    }

    @Override
    public void join(final Transaction theTx) throws IllegalTransactionStateException, FatalException, HeuristicRollbackException, ResourceTransactionException {
        Preconditions.checkState(isOpen(), "Cannot use a closed connection");

        try {
            // Each join builds a new resource transaction and replaces any held one; a failure
            // while creating or registering the listener surfaces as ResourceTransactionException,
            // and the transaction is then never joined.
            mResTx = new VersioningResourceTransaction(getId(), mDbConnection, mVersioningDb);
        }
        catch (Exception e) {
            throw new ResourceTransactionException("Cannot start versioning transaction", e);
        }

        // When the internal transaction has terminated then we should lose our references to it
        ResourceTransactions.listenFor(mResTx, ResourceTransactionCloseEvent.class, theEvent -> {
            // Clearing the field makes the next transaction() call create and join a fresh
            // resource transaction.
            mResTx = null;
        });

        // The close callback is attached before the resource is handed to the transaction, so it
        // is already in place whenever that resource closes.
        theTx.join(mResTx);
    }

    @Override
    public <T> Optional<T> as(final Class<T> theType) {
        Preconditions.checkState(isOpen(), "Cannot use a closed connection");

        // The unchecked cast is guarded by isInstance, so a type this object does not implement
        // yields empty instead of a ClassCastException.
        return theType.isInstance(this) ? Optional.of((T) this) : Optional.empty();
    }

    @Override
    public Options getConnectionProperties() {
        Preconditions.checkState(isOpen(), "Cannot use a closed connection");

        // no properties to expose
        return Options.empty();
    }

    @Override
    public boolean isOpen() {
        return !mClosed;
    }

    @Override
    public void close() throws Exception {
        // A second close is a no-op; neither the VersioningDb nor a held resource transaction is
        // closed here.
        if (!mClosed) {
            mClosed = true;
        }
    }

    @Override
    public boolean transformsQueryPlans() {
        Preconditions.checkState(isOpen(), "Cannot use a closed connection");
        // Reports that plans are not transformed; optimize below also adds no stages and only
        // validates its arguments.
        return false;
    }

    @Override
    public void optimize(final OptimizationPipeline.OptimizationPipelineBuilder theOptimizationPipeline) {
        Preconditions.checkState(isOpen(), "Cannot use a closed connection");
        Preconditions.checkNotNull(theOptimizationPipeline, "Cannot provide a null pipeline");
    }

    @Override
    public RecoveryContext createRecoveryContext() {

        // Registers this connection under getId with the commit and undo recovery actions; the
        // supplier always returns this same instance.
        return DefaultRecoveryContext.builder()
                                     .addResource(getId(),
                                                  () -> ConnectableVersioningConnectionImpl.this,
                                                  new VersioningRecoveryAction(),
                                                  new VersioningRecoveryUndoAction(),
                                                  RollbackFailurePolicy.Ignore)
                                     .build();
    }

    /**
     * Recovery action for committing an operation.
     */
    private static class VersioningRecoveryAction implements DefaultRecoveryContext.RecoveryAction {
        @Override
        public void execute(final Transactional theResource, final TransactionData theData) throws ResourceTransactionException {
            // Accepts only this connection type; any other resource fails the argument check with
            // IllegalArgumentException.
            Preconditions.checkArgument(theResource instanceof ConnectableVersioningConnectionImpl);

            ConnectableVersioningConnectionImpl aConn = (ConnectableVersioningConnectionImpl) theResource;
        }
    }

    /**
     * Recovery undo action for committing an operation.
     */
    private static class VersioningRecoveryUndoAction implements DefaultRecoveryContext.RecoveryAction {
        @Override
        public void execute(final Transactional theResource, final TransactionData theData) throws ResourceTransactionException {
            Preconditions.checkArgument(theResource instanceof ConnectableVersioningConnectionImpl);

            ConnectableVersioningConnectionImpl aConn = (ConnectableVersioningConnectionImpl) theResource;

            try {
                // The recorded data must be a Change whose type is an IndexChange; a failing cast
                // is caught below and wrapped in ResourceTransactionException.
                IndexChange aChange = (IndexChange) ((Change) theData.getData()).getChangeType();

                TransactionData anUndoOperation;
                // Maps each change type to its inverse: Add becomes a Remove of the same
                // statements, while Remove, ClearAll and ClearContext become an Add of the
                // recorded statements; any other type gives null.
                switch (aChange) {
                    case Add: {
                        anUndoOperation = TransactionData.create(TxFormats.RDF.Format, Change.of(IndexChange.Remove, (StatementSource) ((Change) theData.getData()).getChange()));
                        break;
                    }
                    case Remove:
                    case ClearAll:
                    case ClearContext: {
                        anUndoOperation = TransactionData.create(TxFormats.RDF.Format, Change.of(IndexChange.Add, (StatementSource) ((Change) theData.getData()).getChange()));
                        break;
                    }
                    default: {
                        anUndoOperation = null;
                        break;
                    }
                }
            }
            catch (Exception anE) {
                throw new ResourceTransactionException("There was an error performing validation during recovery.", anE);
            }
        }
    }

    @Override
    public byte[] getId() {
        // MARKER bytes followed by the UTF-8 name; for example, name "db" gives the 10 marker
        // bytes followed by 2 name bytes, 12 in all.
        return Bytes.concat(MARKER, mName.getBytes(Charsets.UTF_8));
    }

    /**
     * The "marker" used to identify this connection through the server for recovery purposes
     */
    public static final byte[] MARKER = "versioning".getBytes(Charsets.UTF_8);

    /**
     * Wraps one versioning listener for the lifetime of a single transaction. The listener is
     * created from the versioning db for the index connection and added to the writer's listeners
     * on construction. Prepare, commit and rollback are delegated to it, and close removes it
     * again.
     */
    private static final class VersioningResourceTransaction extends BaseResourceTransaction {

        private final VersioningDb.VersioningIndexListener mListener;

        private final IndexListenerCollection<Quad> mListeners;

        VersioningResourceTransaction(final byte[] theId, final IndexConnection theDbConn, final VersioningDb theVersionDb) throws IndexException, DrasatorException {
            super(theId, true);

            // TODO Does this listener have to be INSIDE the transaction so that it is used while the transaction processes?
            //  I'm not sure this will work if we insert it as a listener on the Db bean and it was active outside the xa transaction
            mListener = theVersionDb.createListener(theDbConn);
            // The collection is kept so that close removes the listener from the same collection
            // it was added to.
            mListeners = theDbConn.getWriter().listeners();
            mListeners.add(mListener);
        }

        @Override
        protected PrepareResult prepare() throws ResourceTransactionException {
            try {
                // Prepare failures are logged and returned as a failure result carrying the
                // exception message, whereas commit and rollback failures are thrown as
                // ResourceTransactionException.
                mListener.prepare();
                return PrepareResult.success();
            }
            catch (Exception e) {
                LOGGER.error("Versioning database transaction failed", e);

                // TODO better error messages
                return PrepareResult.failure(e.getMessage());
            }
        }

        @Override
        protected void commit() throws ResourceTransactionException {
            try {
                mListener.commit();
            }
            catch (Exception e) {
                throw new ResourceTransactionException(e.getMessage(), e);
            }

        }

        @Override
        protected void rollback() throws ResourceTransactionException {
            try {
                mListener.rollback();
            }
            catch (Exception e) {
                throw new ResourceTransactionException(e.getMessage(), e);
            }
        }

        @Override
        public void close() {
            // The base close runs first; the listener is then unregistered before it is closed, so
            // the writer is never left holding a closed listener.
            super.close();
            mListeners.remove(mListener);
            mListener.close();
        }

    }
}
