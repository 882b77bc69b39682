/*
 * Joins integrity-constraint validation into the platform's transactions as a resource whose only
 * job is to veto at prepare time. The first transaction() call (through validate()) or an explicit
 * join creates an ICVResourceTransaction. That object is registered with the transaction and
 * cleared again by a close listener, and it records a validation entry. If a reasoner connection
 * is present, it is joined and run first. During prepare, the resource runs an optional reasoner
 * consistency check and then every constraint query, failing the transaction on the first problem.
 * Commit and rollback do nothing. The recovery context recognises only this connection's id and
 * replays redo and undo as a fresh validation.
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
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.primitives.Bytes;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Optional;

import org.openrdf.model.IRI;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class ConnectableICVConnectionImpl implements ConnectableICVConnection {

    private static final Logger LOGGER = LoggerFactory.getLogger(ICV.class);

    private final TransactionManager     mTxMgr;
    private final ConnectableConnection  mConnection;
    private final boolean                mCheckConsistency;
    private final Collection<IRI>        mActiveGraphs;

    private boolean mClosed = false;

    private final String mName;

    /**
     * The resource transaction of the currently joined transaction. It is null until a join and
     * again once that transaction's close event fires.
     */
    private ICVResourceTransaction mResTx;

    private final ConstraintDb mConstraintDb;

    public ConnectableICVConnectionImpl(final String theName,
                                        final ConnectableConnection theConn,
                                        final ConstraintDb theDb,
                                        final Collection<IRI> theActiveGraphs,
                                        final boolean theCheckConsistency,
                                        final TransactionManager theTxMgr) {
        mTxMgr = theTxMgr;
        mConnection = theConn;
        mName = theName;
        mActiveGraphs = theActiveGraphs;
        mCheckConsistency = theCheckConsistency;

        mConstraintDb = theDb;
    }

    /**
     * Retrieve the transaction, either as an explicit or implicit transaction.
     */
    ICVResourceTransaction transaction() throws DrasatorException, FatalException, HeuristicRollbackException, IllegalTransactionStateException, ResourceTransactionException {
        // Join the current transaction if not joined yet
        if (mResTx == null) {
            // A join happens only when no resource transaction is held. The transaction must exist
            // and be Active; otherwise the call fails with a DrasatorException wrapping
            // UnknownTransactionException.
            final Transaction tx = mTxMgr.getTransaction();

            if (tx != null && tx.getState() == TxState.Active) {
                join(tx);
            }
            // An active transaction is required to make changes
            else {
                throw new DrasatorException(new UnknownTransactionException("Cannot make changes outside of a transaction, start transaction first"));
            }
        }

        return mResTx;
    }

    @Override
    public void addConstraint(final Constraint theConstraint, final Constraint... theConstraints) throws DrasatorException {
        // The required first constraint and any extras are merged into one sequence. The change
        // goes straight to the constraint store and does not go through transaction().
        mConstraintDb.addConstraints(Iterables.concat(Collections.singleton(theConstraint), Lists.newArrayList(theConstraints)));
    }

    @Override
    public void removeConstraint(final Constraint theConstraint, final Constraint... theConstraints) throws DrasatorException {
        mConstraintDb.removeConstraints(Iterables.concat(Collections.singleton(theConstraint), Lists.newArrayList(theConstraints)));
    }

    public void join(final Transaction theTx) throws IllegalTransactionStateException, FatalException, HeuristicRollbackException, ResourceTransactionException {
        _join(theTx, true);
    }

    private void _join(final Transaction theTx, final boolean theJoinReasoner) throws IllegalTransactionStateException, FatalException, HeuristicRollbackException, ResourceTransactionException {
        Preconditions.checkState(isOpen(), "Cannot use a closed connection");
        // Each join builds a fresh resource transaction with this connection's id and replaces any
        // previous reference.
        mResTx = new ICVResourceTransaction(getId(), mConstraintDb, mConnection, mCheckConsistency, mActiveGraphs);

        // Clearing the field when the transaction closes makes the next transaction() call join
        // whatever transaction is then active.
        ResourceTransactions.listenFor(mResTx, ResourceTransactionCloseEvent.class, theEvent -> {
            mResTx = null;
        });

        final Optional<ConnectableReasonerConnection> aConn = mConnection.as(ConnectableReasonerConnection.class);

        // Normal joins also join the reasoner connection and run reasoning before validation is
        // registered. Recovery joins pass false and skip both steps.
        if (theJoinReasoner && aConn.isPresent()) {
            aConn.get().join(theTx);
            try {
                aConn.get().performReasoning();
            } catch(ReasoningException | DrasatorException e) {
                // The reference is dropped so a later call tries a fresh join. The outer
                // transaction has not yet been joined with this resource at this point.
                mResTx = null;
                throw new ResourceTransactionException("failed to initialize ICV in transaction", e);
            }
        }

        // The resource is registered with the transaction before validate() appends its
        // PerformValidation record.
        theTx.join(mResTx);
        mResTx.validate();
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> Optional<T> as(final Class<T> theType) {
        Preconditions.checkState(isOpen(), "Cannot use a closed connection");

        // Answers only for this object's own types and does not consult the wrapped connection.
        return theType.isInstance(this) ? Optional.of((T) this) : Optional.empty();
    }


    @Override
    public void validate() throws DrasatorException, HeuristicRollbackException, ResourceTransactionException, FatalException, IllegalTransactionStateException {
        Preconditions.checkState(isOpen(), "Cannot use a closed connection");

        // Goes through transaction(), so calling this outside an active transaction throws rather
        // than validating.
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
        if (!mClosed) {
            // The flag is set only after the wrapped connection closes, so if that close throws,
            // the connection still reports open and close can be tried again.
            mConnection.close();
            mClosed = true;
        }
    }

    @Override
    public boolean transformsQueryPlans() {
        Preconditions.checkState(isOpen(), "Cannot use a closed connection");

        return false;
    }

    @Override
    public void optimize(final OptimizationPipeline.OptimizationPipelineBuilder theOptimizationPipeline) {
        // Leaves the pipeline untouched, which matches transformsQueryPlans returning false. It
        // only checks its state and argument.
        Preconditions.checkState(isOpen(), "Cannot use a closed connection");
        Preconditions.checkNotNull(theOptimizationPipeline, "Cannot provide a null pipeline");
    }

    @Override
    public RecoveryContext createRecoveryContext() {
        // When a reasoner connection is present, recovery covers both this resource and the
        // reasoner through a composite context.
        final Optional<ConnectableReasonerConnection> aConn = mConnection.as(ConnectableReasonerConnection.class);

        if (aConn.isPresent()) {
            return new CompositeRecoveryContext(new ICVRecoveryContext(), aConn.get().createRecoveryContext());
        }
        else {
            return new ICVRecoveryContext();
        }
    }

    private class ICVRecoveryContext implements RecoveryContext {
        @Override
        public boolean hasResource(final byte[] theId) {
            // Ids are compared by content, for example the bytes of "icv" followed by the bytes of
            // the name.
            return Arrays.equals(getId(), theId);
        }

        @Override
        public void join(final byte[] theId, final Transaction theTransaction) throws RecoveryContextException, IllegalTransactionStateException, FatalException, HeuristicRollbackException {
            if (Arrays.equals(getId(), theId)) {
                try {
                    // Recovery joins skip the reasoner, which has its own recovery context in the
                    // composite.
                    _join(theTransaction, false);
                } catch (ResourceTransactionException e) {
                    throw new RecoveryContextException("There was an error joining the transaction for recovery", e);
                }
            }
            else {
                throw new RecoveryContextException("Unknown resource with id: " + new String(theId, Charsets.UTF_8));
            }
        }

        @Override
        public Optional<RollbackFailurePolicy> getRollbackPolicyForResource(final byte[] theId) {
            if (Arrays.equals(getId(), theId)) {
                // Rollback failures are ignored for this resource, whose rollback has no effect
                // anyway.
                return Optional.of(RollbackFailurePolicy.Ignore);
            }

            return Optional.empty();
        }

        @Override
        public void redo(final byte[] theId, final Iterable<TransactionData> theChanges) throws RecoveryContextException {
            if (Arrays.equals(getId(), theId)) {
                // Redo is validation here, use the validate method
                try {
                    // This resolves to the enclosing connection's validate(), so recovery needs an
                    // active transaction on the transaction manager.
                    validate();
                } catch (Exception e) {
                    throw new RecoveryContextException("There was an error performing validation during recovery.", e);
                }
            }
            else {
                throw new RecoveryContextException("Unknown resource with id: " + new String(theId, Charsets.UTF_8));
            }
        }

        @Override
        public void undo(final byte[] theId, final Iterable<TransactionData> theChanges) throws RecoveryContextException {
            if (Arrays.equals(getId(), theId)) {
                // Undo is validation here, use the validate method
                try {
                    validate();
                } catch (Exception e) {
                    throw new RecoveryContextException("There was an error performing validation during recovery.", e);
                }
            }
            else {
                throw new RecoveryContextException("Unknown resource with id: " + new String(theId, Charsets.UTF_8));
            }
        }
    }

    @Override
    public byte[] getId() {
        // The id is the "icv" marker bytes followed by the UTF-8 name, so a name of "people" gives
        // the bytes of "icvpeople". Recovery contexts match on exactly this value.
        return Bytes.concat(MARKER, mName.getBytes(Charsets.UTF_8));
    }

    public static final byte[] MARKER = "icv".getBytes(Charsets.UTF_8);


    static final class ICVResourceTransaction extends BaseResourceTransaction {
        private final ConnectableConnection mConnection;
        private final boolean               mCheckConsistency;
        private final Collection<IRI>       mActiveGraphs;
        private final ConstraintDb        mConstraintDb;

        private static final boolean INCLUDE_EXPLANATION = false;

        ICVResourceTransaction(final byte[] theId, final ConstraintDb theConstraintDb, final ConnectableConnection theConnection,
                                       final boolean theCheckConsistency,
                                       final Collection<IRI> theActiveGraphs) {
            super(theId, true);
            mConnection = theConnection;
            mConstraintDb = theConstraintDb;
            mActiveGraphs = theActiveGraphs;
            mCheckConsistency = theCheckConsistency;
        }

        /**
         * Append a validation request for logging, recording whether a reasoner is available.
         */
        @Override
        public void validate() {
            // Only records a log entry with a flag saying whether a reasoner connection is
            // present. The checking itself happens in prepare.
            boolean aReasoning = false;

            final Optional<ReasonerConnection> aConn = mConnection.as(ReasonerConnection.class);

            if (aConn.isPresent()) {
                aReasoning = true;
            }

            append(TransactionData.create(PerformValidation.Instance, aReasoning));
        }

        @Override
        protected PrepareResult prepare() throws ResourceTransactionException {
            // A new validator is built for each prepare, with queries issued through this
            // transaction's connection.
            final ICValidator aValidator = new ICValidatorIndex(mConstraintDb, new DefaultQueryFactory(mConnection));

            final Optional<ReasonerConnection> aConn = mConnection.as(ReasonerConnection.class);

            // The consistency check runs only with a reasoner and the automatic-consistency
            // option. An inconsistent result fails before any constraint query runs.
            if (aConn.isPresent() && mCheckConsistency) {
                if (!aConn.get().isConsistent(mActiveGraphs)) {
                    final String aFailureReason = "ICV validation failed, TBox is not consistent.";
                    return PrepareResult.failure(aFailureReason);
                }
            }

            try {
                // isValid stops at the first violating constraint, so the failure message does not
                // name which constraints were broken.
                if (!aValidator.isValid(mActiveGraphs)) {
                    final StringBuilder aMsg = new StringBuilder("ICV validation failed, one or more constraints have been violated.");
                    return PrepareResult.failure(aMsg.toString());
                }
            }
            catch (DrasatorException e) {
                LOGGER.error("An error occurred while attempting to validate a transaction.", e);
                // Only DrasatorException becomes a reasonless failure. Unchecked exceptions, such
                // as those wrapped by the validator's query function, propagate out of prepare.
                return PrepareResult.failure();
            }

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
