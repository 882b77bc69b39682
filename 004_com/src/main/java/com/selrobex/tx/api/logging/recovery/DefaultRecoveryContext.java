package com.selrobex.tx.api.logging.recovery;

import com.selrobex.tx.api.FatalException;
import com.selrobex.tx.api.HeuristicRollbackException;
import com.selrobex.tx.api.IllegalTransactionStateException;
import com.selrobex.tx.api.ResourceTransactionException;
import com.selrobex.tx.api.Transaction;
import com.selrobex.tx.api.TransactionData;
import com.selrobex.tx.api.Transactional;
import com.google.common.base.Charsets;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

/**
 * A default implementation of the RecoveryContext interface
 *
 */
public final class DefaultRecoveryContext implements RecoveryContext {

    private final RollbackFailurePolicy mDefaultPolicy;
    /**
     * All maps are keyed by ByteArray, so lookups compare id contents rather than array identity.
     */
    private final ImmutableMap<ByteArray, Supplier<? extends Transactional>> mResources;
    private final ImmutableMap<ByteArray, RollbackFailurePolicy> mRollbackPolicies;
    private final ImmutableMap<ByteArray, RecoveryAction> mRedoActions;
    private final ImmutableMap<ByteArray, RecoveryAction> mUndoActions;

    private DefaultRecoveryContext(RollbackFailurePolicy theDefaultPolicy,
                                   Map<ByteArray, Supplier<? extends Transactional>> theResources,
                                   Map<ByteArray, RollbackFailurePolicy> theRollbackPolicies,
                                   Map<ByteArray, RecoveryAction> theRedoActions,
                                   Map<ByteArray, RecoveryAction> theUndoActions) {
        mDefaultPolicy = theDefaultPolicy;
        // copyOf snapshots the builder's maps, so later builder calls do not change a built
        // context.
        mResources = ImmutableMap.copyOf(theResources);
        mRollbackPolicies = ImmutableMap.copyOf(theRollbackPolicies);
        mRedoActions = ImmutableMap.copyOf(theRedoActions);
        mUndoActions = ImmutableMap.copyOf(theUndoActions);
    }

    private Transactional get(byte[] theId) throws RecoveryContextException {
        // Runs the supplier on every call; nothing is cached here.
        Supplier<? extends Transactional> aSupplier = mResources.get(new ByteArray(theId));

        if (aSupplier == null) {
            throw new RecoveryContextException("Unknown resource with id: " + new String(theId, Charsets.UTF_8));
        }

        return aSupplier.get();
    }

    @Override
    public boolean hasResource(byte[] theId) {
        return mResources.containsKey(new ByteArray(theId));
    }

    @Override
    public void join(byte[] theId, Transaction theTransaction) throws RecoveryContextException, IllegalTransactionStateException, FatalException, HeuristicRollbackException {
        Preconditions.checkNotNull(theId, "Cannot have a null id");
        Preconditions.checkNotNull(theTransaction, "Transaction cannot be null");
        // Only ResourceTransactionException is wrapped. The declared transaction exceptions
        // propagate unchanged.
        try {
            get(theId).join(theTransaction);
        }
        catch (ResourceTransactionException e) {
            throw new RecoveryContextException("There was a resource specific error while joining the transaction", e);
        }
    }

    @Override
    public Optional<RollbackFailurePolicy> getRollbackPolicyForResource(byte[] theId) {
        Preconditions.checkNotNull(theId, "Cannot have a null id");

        // get is used only to test membership, yet it still runs the supplier. An unknown id
        // yields empty, not the default policy.
        try {
            get(theId);
        }
        catch (RecoveryContextException e) {
            return Optional.empty();
        }

        RollbackFailurePolicy aPolicy = mRollbackPolicies.get(new ByteArray(theId));

        // Resources added without a policy fall back to the builder's default, MustRollback unless
        // changed.
        return Optional.of(aPolicy == null ? mDefaultPolicy : aPolicy);
    }

    @Override
    public void redo(byte[] theId, Iterable<TransactionData> theChanges) throws RecoveryContextException {
        Preconditions.checkNotNull(theId, "Cannot have a null id");
        Preconditions.checkNotNull(theChanges, "Cannot have null changes");

        Transactional aObj = get(theId);

        RecoveryAction aRedoAction = mRedoActions.get(new ByteArray(theId));

        if (aRedoAction == null) {
            throw new RecoveryContextException("Cannot redo changes, there is no known way to perform the action for the given resource");
        }

        // Changes are applied in iteration order. The first failure stops the loop, leaving
        // earlier changes applied and later ones skipped.
        for (TransactionData aData : theChanges) {
            try {
                aRedoAction.execute(aObj, aData);
            }
            catch (Throwable e) {
                // Throwable is caught, so Errors raised by an action are wrapped too.
                throw new RecoveryContextException("Failed to redo action", e);
            }
        }
    }

    @Override
    public void undo(byte[] theId, Iterable<TransactionData> theChanges) throws RecoveryContextException {
        Preconditions.checkNotNull(theId, "Cannot have a null id");
        Preconditions.checkNotNull(theChanges, "Cannot have null changes");

        Transactional aObj = get(theId);
        RecoveryAction anUndoAction = mUndoActions.get(new ByteArray(theId));

        if (anUndoAction == null) {
            throw new RecoveryContextException("Cannot undo changes, there is no known way to perform the undo for the given resource");
        }

        // Execute undo in reverse order
        for (TransactionData aData : Lists.reverse(Lists.newArrayList(theChanges))) {
            // Stops at the first failure, as redo does. With changes A, B, C, a failure while
            // undoing B leaves C undone and A not.
            try {
                anUndoAction.execute(aObj, aData);
            }
            catch (Throwable e) {
                throw new RecoveryContextException("Failed to undo action", e);
            }
        }
    }

    /**
     * Create a new Builder
     *
     * @return the new Builder
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Interface for performing an action onto a resource during recovery
     */
    public interface RecoveryAction {

        /**
         * Apply the specified data to the resource
         *
         * @param theResource the transactional resource
         * @param theData     the data to apply
         */
        void execute(Transactional theResource, TransactionData theData) throws ResourceTransactionException;

    }

    /**
     * One shared instance. A no-op still counts as a registered action, so redo and undo succeed
     * without touching the resource.
     */
    private static final RecoveryAction NoOpAction = (theResource, theData) -> {
    };

    /**
     * @return a default no-op RecoveryAction
     */
    public static RecoveryAction noOp() {
        return NoOpAction;
    }

    /**
     * Builder for the DefaultRecoveryContext
     */
    public static class Builder {

        private RollbackFailurePolicy mPolicy = RollbackFailurePolicy.MustRollback;
        private final Map<ByteArray, Supplier<? extends Transactional>> mResources = Maps.newHashMap();
        private final Map<ByteArray, RollbackFailurePolicy> mRollbackPolicies = Maps.newHashMap();
        private final Map<ByteArray, RecoveryAction> mRedoActions = Maps.newHashMap();
        private final Map<ByteArray, RecoveryAction> mUndoActions = Maps.newHashMap();

        /**
         * Sets the default RollbackFailurePolicy of the new DefaultRecoveryContext. The default value is {@link RollbackFailurePolicy#MustRollback}
         *
         * @param theRollbackFailurePolicy the non-null RollbackFailurePolicy
         * @return this Builder
         */
        public Builder rollbackFailurePolicy(RollbackFailurePolicy theRollbackFailurePolicy) {
            Preconditions.checkNotNull(theRollbackFailurePolicy);
            mPolicy = theRollbackFailurePolicy;
            return this;
        }

        /**
         * Add a resource to be recovered.
         *
         * @param theId        the id of the resource
         * @param theResource  the transactional resource
         * @param theRedo      the RecoveryAction to perform when {@link DefaultRecoveryContext#redo(byte[], Iterable) redo()} is called
         * @param theUndo      the RecoveryAction to perform when {@link DefaultRecoveryContext#undo(byte[], Iterable) undo()} is called
         * @return this Builder
         */
        public Builder addResource(byte[] theId, Supplier<? extends Transactional> theResource, RecoveryAction theRedo, RecoveryAction theUndo) {
            return addResource(theId, theResource, theRedo, theUndo, null);
        }

        /**
         *
         * Add a resource to be recovered.
         *
         * @param theId        the id of the resource
         * @param theResource  the transactional resource
         * @param theRedo      the RecoveryAction to perform when {@link DefaultRecoveryContext#redo(byte[], Iterable) redo()} is called
         * @param theUndo      the RecoveryAction to perform when {@link DefaultRecoveryContext#undo(byte[], Iterable) undo()} is called
         * @param thePolicy    the nullable RollbackFailurePolicy to override the default setting.
         *
         * @return this Builder
         */
        public Builder addResource(byte[] theId, Supplier<? extends Transactional> theResource, RecoveryAction theRedo, RecoveryAction theUndo, RollbackFailurePolicy thePolicy) {

            Preconditions.checkNotNull(theId);
            Preconditions.checkNotNull(theResource);
            Preconditions.checkNotNull(theRedo);
            Preconditions.checkNotNull(theUndo);

            // The array is wrapped, not copied. Changing its contents after adding breaks lookups
            // for this id.
            ByteArray aId = new ByteArray(theId);
            // Re-adding an id replaces its supplier and actions. A policy set earlier stays unless
            // a new non-null one is given.
            mResources.put(aId, theResource);
            mUndoActions.put(aId, theUndo);
            mRedoActions.put(aId, theRedo);

            if (thePolicy != null) {
                mRollbackPolicies.put(aId, thePolicy);
            }

            return this;
        }

        /**
         * Build a new DefaultRecoveryContext
         *
         * @return the new DefaultRecoveryContext
         */
        public RecoveryContext build() {
            // build can be called more than once; each context copies the maps as they are at that
            // moment.
            return new DefaultRecoveryContext(mPolicy, mResources, mRollbackPolicies, mRedoActions, mUndoActions);
        }
    }

    /**
     * Special wrapper for holding a byte[] for usage in maps, etc
     */
    private static final class ByteArray {
        private final byte[] mArray;

        ByteArray(byte[] theArray) {
            mArray = theArray;
        }

        @Override
        public String toString() {
            // Uses the platform default charset, unlike the UTF-8 used in exception messages.
            return String.format("Context(%s)", new String(mArray));
        }

        @Override
        public boolean equals(Object theObj) {
            if (theObj == null) {
                return false;
            }
            else if (theObj == this) {
                return true;
            }
            else if (theObj instanceof ByteArray) {
                // Content equality, paired with Arrays.hashCode below, makes equal ids land on the
                // same map entry.
                return Arrays.equals(mArray, ((ByteArray) theObj).mArray);
            }

            return false;
        }

        @Override
        public int hashCode() {
            return Arrays.hashCode(mArray);
        }
    }
}
