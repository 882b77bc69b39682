/*
 * Ties constraint validation into the transaction system. The first call to transaction() joins
 * the manager's active transaction: _join creates an ICVResourceTransaction, makes the reasoner
 * connection join and run its reasoning when there is one, enlists the resource, and queues a
 * validation record. At prepare time the resource transaction builds a validator over the
 * constraint store and fails the prepare if the TBox is inconsistent or a constraint is violated.
 * A close listener clears the cached resource transaction so the next call joins again. For
 * recovery, resources are matched by the id "icv" plus the database name, and redo or undo only
 * runs validation again.
 */
package com.selrobex.drasator.icv;

import com.selrobex.common.base.Options;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.db.ConnectableConnection;
import com.selrobex.drasator.plan.optimizer.OptimizationPipeline;
import com.selrobex.drasator.query.DefaultQueryFactory;
import com.selrobex.drasator.reasoning.ConnectableReasonerConnection;
import com.selrobex.drasator.reasoning.ReasonerConnection;
import com.selrobex.drasator.reasoning.ReasoningException;
import com.selrobex.drasator.reasoning.api.ReasoningType;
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
import com.selrobex.tx.api.TxState;
import com.selrobex.tx.api.event.ResourceTransactionCloseEvent;
import com.selrobex.tx.api.logging.recovery.CompositeRecoveryContext;
import com.selrobex.tx.api.logging.recovery.RecoveryContext;
import com.selrobex.tx.api.logging.recovery.RecoveryContextException;
import com.selrobex.tx.api.logging.recovery.RollbackFailurePolicy;
import com.google.common.base.Charsets;
import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.primitives.Bytes;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

import org.openrdf.model.URI;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class ConnectableICVConnectionImpl implements ConnectableICVConnection {
    private static final Logger LOGGER = LoggerFactory.getLogger(ICV.class);

    /**
     * The transaction manager
     */
    private final TransactionManager mTxMgr;

    /**
     * The datastore connection
     */
    private final ConnectableConnection mConnection;

    /**
     * Whether or not consistency checking is performed automatically.
     */
    private final boolean mCheckConsistency;

    /**
     * The graphs to be checked for consistency
     */
    private final Collection<URI> mActiveGraphs;

    /**
     * Closed flag
     */
    private boolean mClosed = false;

    /**
     * The name for this ICV database
     */
    private final String mName;

    /**
     * The connection resource transaction
     */
    private ICVResourceTransaction mResTx;

	/**
	 * The constraint database
	 */
	private final ConstraintDb mConstraintDb;

    /**
     * Stores every argument as given; none of them is checked here.
     */
    public ConnectableICVConnectionImpl(String theName,
                                        ConnectableConnection theConn,
                                        final ConstraintDb theDb,
                                        Collection<URI> theActiveGraphs,
                                        boolean theCheckConsistency,
                                        TransactionManager theTxMgr) {
        mTxMgr = theTxMgr;
        mConnection = theConn;
        mName = theName;
        mActiveGraphs = theActiveGraphs;
        mCheckConsistency = theCheckConsistency;
        mConstraintDb = theDb;
    }

    /**
     * On first use this joins the manager's current transaction, which must exist and be Active.
     * Otherwise a DrasatorException wrapping UnknownTransactionException is thrown. Once the
     * resource transaction closes, mResTx is cleared and the next call joins afresh.
     */
    ICVResourceTransaction transaction() throws DrasatorException, FatalException, HeuristicRollbackException, IllegalTransactionStateException, ResourceTransactionException {
        // mResTx is null before the first join and again after the close listener registered in
        // _join fires.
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
	public void addConstraint(final Constraint theConstraint, final Constraint... theConstraints) throws DrasatorException {
    	// The first constraint and the varargs are joined into one iterable and passed straight to
    	// the constraint store. This does not go through transaction(), so no active transaction
    	// is needed.
    	mConstraintDb.addConstraints(Iterables.concat(Collections.singleton(theConstraint), Lists.newArrayList(theConstraints)));
    }

    @Override
    public void removeConstraint(final Constraint theConstraint, final Constraint... theConstraints) throws DrasatorException {
    	mConstraintDb.removeConstraints(Iterables.concat(Collections.singleton(theConstraint), Lists.newArrayList(theConstraints)));
    }
    
    @Override
    public void join(Transaction theTx) throws IllegalTransactionStateException, FatalException, HeuristicRollbackException, ResourceTransactionException {
        _join(theTx, true);
    }

    /**
     * theJoinReasoner is false only for the recovery join, where reasoning has already been done.
     */
    private void _join(Transaction theTx, boolean theJoinReasoner) throws IllegalTransactionStateException, FatalException, HeuristicRollbackException, ResourceTransactionException {

        Preconditions.checkState(isOpen(), "Cannot use a closed connection");

        // A new resource transaction is made for each join, identified by getId(), so each join
        // has its own validation state.
        ICVResourceTransaction aResTx = new ICVResourceTransaction(getId(), mConstraintDb, mConnection, mCheckConsistency, mActiveGraphs);

        // Clearing mResTx on close makes the next transaction() call join whatever transaction is
        // current at that point.
        ResourceTransactions.listenFor(aResTx, ResourceTransactionCloseEvent.class, new Function<ResourceTransactionCloseEvent, Void>() {
            @Override
            public Void apply(ResourceTransactionCloseEvent theEvent) {
                mResTx = null;
                return null;
            }
        });

        Optional<ConnectableReasonerConnection> aConn = mConnection.as(ConnectableReasonerConnection.class);

        if (theJoinReasoner && aConn.isPresent()) {
            // The reasoner joins theTx and runs its reasoning before the ICV resource is enlisted,
            // so its changes are in place when validation later runs.
            aConn.get().join(theTx);

            // this 'replays' the transaction so the reasoner's changes are brought up to date
            try {
                aConn.get().performReasoning();
            }
            catch (ReasoningException e) {
                // Both reasoning and Drasator failures surface as the same
                // ResourceTransactionException, so the join fails.
                throw new ResourceTransactionException("failed to initialize ICV in transaction", e);
            }
            catch (DrasatorException e) {
                throw new ResourceTransactionException("failed to initialize ICV in transaction", e);
            }
        }

        // mResTx is assigned only after the transaction accepts the resource; if join throws, the
        // previous value stays.
        theTx.join(aResTx);

        mResTx = aResTx;

        // Every join queues one validation record right away, so a joined transaction is always
        // checked at prepare.
        mResTx.validate();
    }

    @Override
    public <T> Optional<T> as(Class<T> theType) {
        Preconditions.checkState(isOpen(), "Cannot use a closed connection");

        // Returns this connection cast to the type when it is an instance of it; nothing is
        // delegated to the wrapped connection.
        return theType.isInstance(this)
               ? Optional.of((T) this)
               : Optional.<T>absent();
    }

    @Override
    public void validate() throws DrasatorException, HeuristicRollbackException, ResourceTransactionException, FatalException, IllegalTransactionStateException {
        Preconditions.checkState(isOpen(), "Cannot use a closed connection");

        // if the transaction is currently making some changes then when we actually make
        // the call to validate, it'll be delayed until the enclosing transaction has been
        // applied
        transaction().validate();
    }

    @Override
    public Options getConnectionProperties() {
        Preconditions.checkState(isOpen(), "Cannot use a closed connection");

        return Options.empty();
    }

    @Override
    public boolean isOpen() {
        return !mClosed;
    }

    @Override
    public void close() throws Exception {
        // The underlying connection is closed first and the flag is set afterwards, so if that
        // close throws, isOpen still reports true.
        if (!mClosed) {
            mConnection.close();

            mClosed = true;
        }
    }

    @Override
    public boolean supportsCaching() {
        Preconditions.checkState(isOpen(), "Cannot use a closed connection");

        return true;
    }

    @Override
    public void optimize(OptimizationPipeline.OptimizationPipelineBuilder theOptimizationPipeline) {
        Preconditions.checkState(isOpen(), "Cannot use a closed connection");
        Preconditions.checkNotNull(theOptimizationPipeline, "Cannot provide a null pipeline");
    }

    @Override
    public RecoveryContext createRecoveryContext() {
        // With a reasoner, its recovery context is combined with the ICV one so each recovers its
        // own resource id.
        Optional<ConnectableReasonerConnection> aConn = mConnection.as(ConnectableReasonerConnection.class);

        if (aConn.isPresent()) {
            return new CompositeRecoveryContext(new ICVRecoveryContext(), aConn.get().createRecoveryContext());

        }
        else {
            return new ICVRecoveryContext();
        }
    }

    private class ICVRecoveryContext implements RecoveryContext {
        @Override
        public boolean hasResource(byte[] theId) {
            // Ids are compared byte by byte against getId(), so only this database name matches.
            return Arrays.equals(getId(), theId);
        }

        @Override
        public void join(byte[] theId, Transaction theTransaction) throws RecoveryContextException, IllegalTransactionStateException, FatalException, HeuristicRollbackException {
            // we need a special join method here to tell the connection that we don't
            // want or need it to perform reasoning during this transaction.  It has already
            // been performed.
            if (Arrays.equals(getId(), theId)) {
                try {
                    _join(theTransaction, false);
                }
                catch (ResourceTransactionException e) {
                    throw new RecoveryContextException("There was an error joining the transaction for recovery", e);
                }
            }
            else {
                throw new RecoveryContextException("Unknown resource with id: " + new String(theId, Charsets.UTF_8));
            }

        }

        @Override
        public Optional<RollbackFailurePolicy> getRollbackPolicyForResource(byte[] theId) {
            if (Arrays.equals(getId(), theId)) {
                // A rollback failure for this resource is ignored, since rollback does nothing.
                return Optional.of(RollbackFailurePolicy.Ignore);
            }
            else {
                return Optional.absent();
            }

        }

        @Override
        public void redo(byte[] theId, Iterable<TransactionData> theChanges) throws RecoveryContextException {
            if (Arrays.equals(getId(), theId)) {
                try {
                    // Redo and undo both ignore the changes and only queue a new validation. This
                    // goes through transaction(), so a missing or inactive transaction shows up
                    // here as a RecoveryContextException.
                    validate();
                }
                catch (Exception e) {
                    throw new RecoveryContextException("There was an error performing validation during recovery.", e);
                }
            }
            else {
                throw new RecoveryContextException("Unknown resource with id: " + new String(theId, Charsets.UTF_8));
            }
        }

        @Override
        public void undo(byte[] theId, Iterable<TransactionData> theChanges) throws RecoveryContextException {
            if (Arrays.equals(getId(), theId)) {
                try {
                    validate();
                }
                catch (Exception e) {
                    throw new RecoveryContextException("There was an error performing validation during recovery.", e);
                }
            }
            else {
                throw new RecoveryContextException("Unknown resource with id: " + new String(theId, Charsets.UTF_8));
            }
        }
    }

    public byte[] getId() {
        // The id is the marker bytes followed by the UTF-8 name; for the name "db" this gives the
        // five bytes of "icvdb".
        return Bytes.concat(MARKER, mName.getBytes(Charsets.UTF_8));
    }

    public static final byte[] MARKER = "icv".getBytes(Charsets.UTF_8);

    /**
     * A {@link com.selrobex.tx.api.ResourceTransaction} implementation for ICV connections.
     */
    static final class ICVResourceTransaction extends BaseResourceTransaction {
        /**
         * The connection
         */
        private final ConnectableConnection mConnection;

        /**
         * Whether or not to check consistency
         */
        private final boolean mCheckConsistency;

        /**
         * The graphs to check for consistency
         */
        private final Collection<URI> mActiveGraphs;

		/**
		 * The constraint database
		 */
		private final ConstraintDb mConstraintDb;

        /**
         * Whether to include explanations in validation failure messages
         */
        private static final boolean INCLUDE_EXPLANATION = false;

        ICVResourceTransaction(byte[] theId,
                               ConstraintDb theConstraintDb,
		                       ConnectableConnection theConnection,
		                       boolean theCheckConsistency,
		                       Collection<URI> theActiveGraphs) {
            super(theId, true);

		    mConnection = theConnection;

			mConstraintDb = theConstraintDb;

		    mActiveGraphs = theActiveGraphs;

		    mCheckConsistency = theCheckConsistency;
	    }

	    public void validate() {
		    // Without a reasoner connection the validation record carries NONE.
		    ReasoningType aReasoning = ReasoningType.NONE;

		    Optional<ReasonerConnection> aConn = mConnection.as(ReasonerConnection.class);

		    if (aConn.isPresent()) {
			    aReasoning = aConn.get().getReasoningType();
		    }

		    // we're appending a resource commit/rollback here so that the complete validation
            // wont happen until the enclosing transaction has finished
		    append(TransactionData.create(PerformValidation.Instance, aReasoning));
	    }

	    @Override
	    protected PrepareResult prepare() throws ResourceTransactionException {
		    // A new validator is built at each prepare and queries the data through this
		    // transaction's connection.
		    ICValidator aValidator = new ICValidatorIndex(mConstraintDb, new DefaultQueryFactory(mConnection));

            Optional<ReasonerConnection> aConn = mConnection.as(ReasonerConnection.class);

            // The consistency check runs only when a reasoner is present and automatic checking is
            // on. It runs before the constraint check, so an inconsistent TBox fails without any
            // constraint queries being run.
            if (aConn.isPresent() && mCheckConsistency) {
			    if (!aConn.get().isConsistent(mActiveGraphs)) {
					String aFailureReason = "ICV validation failed, TBox is not consistent.";

				    return PrepareResult.failure("ICV validation failed, TBox is not consistent.");
			    }
		    }

            try {
                // Only the active graphs are validated; a violation fails the prepare with a
                // generic message, and no explanation is included.
                if (!aValidator.isValid(mActiveGraphs)) {
                    StringBuilder aMsg = new StringBuilder("ICV validation failed, one or more constraints have been violated.");

                    return PrepareResult.failure(aMsg.toString());
                }
            }
            catch (DrasatorException e) {
                // A DrasatorException is logged and turned into a failure with no message. Other
                // runtime exceptions propagate.
                LOGGER.error("An error occurred while attempting to validate a transaction.", e);

                return PrepareResult.failure();
            }

            // Reached only when both checks pass or were skipped.
            return PrepareResult.success();
        }

        @Override
        protected void commit() throws ResourceTransactionException {
        }

        @Override
        protected void rollback() throws ResourceTransactionException {
        }
    }
}
