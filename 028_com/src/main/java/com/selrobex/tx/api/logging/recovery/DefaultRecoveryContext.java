package com.selrobex.tx.api.logging.recovery;

import com.selrobex.tx.api.FatalException;
import com.selrobex.tx.api.HeuristicRollbackException;
import com.selrobex.tx.api.IllegalTransactionStateException;
import com.selrobex.tx.api.ResourceTransactionException;
import com.selrobex.tx.api.Transaction;
import com.selrobex.tx.api.TransactionData;
import com.selrobex.tx.api.Transactional;
import com.google.common.base.Charsets;
import java.util.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Supplier;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.Map;

/**
 * <p>Default recovery context.  Resources can be registered with a redo and undo action.  Additionally, the
 * recovery context can have a default policy for its resources, and all managed resource can have their own policy.
 * The default policy is {@link com.selrobex.tx.api.logging.recovery.RollbackFailurePolicy#MustRollback}.</p>
 *
 */
public final class DefaultRecoveryContext implements RecoveryContext {

    /**
     * The default policy to use if no other has been used
     */
    private final RollbackFailurePolicy mDefaultPolicy;

    /**
     * Resources to manage
     */
    private final ImmutableMap<ByteArray, Supplier<? extends Transactional>> mResources;

    /**
     * A map of policies to use for rolling back a specific resource
     */
    private final ImmutableMap<ByteArray, RollbackFailurePolicy> mRollbackPolicies;

    /**
     * The actions to perform when resources are to be redone
     */
    private final ImmutableMap<ByteArray, RecoveryAction> mRedoActions;

    /**
     * The actions to perform when resources are to be undone
     */
    private final ImmutableMap<ByteArray, RecoveryAction> mUndoActions;

    /**
     * Create a new recovery context
     *
     * @param theDefaultPolicy the default policy to use when resources do not have a specific policy
     * @param theResources the resources managed
     * @param theRollbackPolicies the policies to use for each resource, if any
     * @param theUndoActions the undo actions
     * @param theRedoActions the redo actions
     */
    private DefaultRecoveryContext(RollbackFailurePolicy theDefaultPolicy,
                                   Map<ByteArray, Supplier<? extends Transactional>> theResources,
                                   Map<ByteArray, RollbackFailurePolicy> theRollbackPolicies,
                                   Map<ByteArray, RecoveryAction> theRedoActions,
                                   Map<ByteArray, RecoveryAction> theUndoActions) {
        mDefaultPolicy = theDefaultPolicy;
        // The builder's maps are copied, so later builder calls never change a built context.
        mResources = ImmutableMap.copyOf(theResources);
        mRollbackPolicies = ImmutableMap.copyOf(theRollbackPolicies);
        mRedoActions = ImmutableMap.copyOf(theRedoActions);
        mUndoActions = ImmutableMap.copyOf(theUndoActions);
    }

    /**
     * <p>Return the resource associated with the given identifier</p>
     *
     * @param theId the identifier
     * @return the resource
     * @throws RecoveryContextException if there is no resource for the given identifier
     */
    private Transactional get(byte[] theId) throws RecoveryContextException {
        // The id is wrapped so keys match by content rather than array identity. The supplier runs
        // on every lookup, so whether each call sees the same instance depends on the supplier.
        Supplier<? extends Transactional> aSupplier = mResources.get(new ByteArray(theId));

        if (aSupplier == null) {
            throw new RecoveryContextException("Unknown resource with id: " + new String(theId, Charsets.UTF_8));
        }

        return aSupplier.get();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean hasResource(byte[] theId) {
        // Matches by content, so a fresh array with the same bytes is found. A null id matches
        // nothing and yields false.
        return mResources.containsKey(new ByteArray(theId));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void join(byte[] theId, Transaction theTransaction) throws RecoveryContextException,
                                                                      IllegalTransactionStateException,
                                                                      FatalException,
                                                                      HeuristicRollbackException {
        Preconditions.checkNotNull(theId, "Cannot have a null id");
        Preconditions.checkNotNull(theTransaction, "Transaction cannot be null");
        // Only ResourceTransactionException is wrapped. The other declared exceptions propagate
        // unchanged.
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
        // Used only as a presence check, but it still invokes the resource's supplier. Returning
        // absent for unknown ids lets a composite apply its own default.
        try {
            get(theId);
        }
        catch (RecoveryContextException e) {
            // if we don't know the resource we will let a higher level handle this
            return Optional.empty();
        }

        RollbackFailurePolicy aPolicy = mRollbackPolicies.get(new ByteArray(theId));

        // A per-resource policy wins, otherwise the context default applies.
        return Optional.of(aPolicy == null ? mDefaultPolicy : aPolicy);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void redo(byte[] theId, Iterable<TransactionData> theChanges) throws RecoveryContextException {
        Preconditions.checkNotNull(theId, "Cannot have a null id");
        Preconditions.checkNotNull(theChanges, "Cannot have null changes");

        // The resource is looked up first, so an unknown id fails with the "Unknown resource"
        // message.
        Transactional aObj = get(theId);

        // addResource stores resource, redo and undo together with non-null values, so every known
        // id has an action here.
        RecoveryAction aRedoAction = mRedoActions.get(new ByteArray(theId));

        if (aRedoAction == null) {
            throw new RecoveryContextException("Cannot undo changes, there is no known way to perform the action for the given resource");
        }

        // Changes are applied in iteration order. The first failure stops the loop, leaving
        // earlier changes applied, and any Throwable, Errors included, is wrapped.
        for (TransactionData aData : theChanges) {
            try {
                aRedoAction.execute(aObj, aData);
            }
            catch (Throwable e) {
                throw new RecoveryContextException("Failed to redo action", e);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void undo(byte[] theId, Iterable<TransactionData> theChanges) throws RecoveryContextException {
        Preconditions.checkNotNull(theId, "Cannot have a null id");
        Preconditions.checkNotNull(theChanges, "Cannot have null changes");

        Transactional aObj = get(theId);

        RecoveryAction anUndoAction = mUndoActions.get(new ByteArray(theId));

        if (anUndoAction == null) {
            throw new RecoveryContextException("Cannot undo changes, there is no known way to perform the undo for the given resource");
        }

        // changes are undone in the reverse order in which they occurred for the resource
        for (TransactionData aData : Lists.reverse(Lists.newArrayList(theChanges))) {
            // The changes are copied into a list before reversing, so the iterable is read only
            // once. A failure stops undoing and leaves the later changes already undone.
            try {
                anUndoAction.execute(aObj, aData);
            }
            catch (Throwable e) {
                throw new RecoveryContextException("Failed to redo action", e);
            }
        }
    }


    /**
     * Create a new builder to use in creating a recovery context
     *
     * @return the new builder
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * <p>Builder for default recovery contexts</p>
     *
     */
    public static class Builder {

        /**
         * The default failure policy to use
         */
        private RollbackFailurePolicy mPolicy = RollbackFailurePolicy.MustRollback;

        /**
         * The resources to use
         */
        private final Map<ByteArray, Supplier<? extends Transactional>> mResources = Maps.newHashMap();

        /**
         * The rollback policies for the resources, if any provided
         */
        private final Map<ByteArray, RollbackFailurePolicy> mRollbackPolicies = Maps.newHashMap();

        /**
         * The redo actions for resources, if any provided
         */
        private final Map<ByteArray, RecoveryAction> mRedoActions = Maps.newHashMap();

        /**
         * The undo actions for resources, if any provided
         */
        private final Map<ByteArray, RecoveryAction> mUndoActions = Maps.newHashMap();

        /**
         * Use the given roll back failure policy as the default for all resources that do not have their own policy
         *
         * @param theRollbackFailurePolicy the policy
         * @return the builder
         * @throws NullPointerException if the policy is {@code null}
         */
        public Builder rollbackFailurePolicy(RollbackFailurePolicy theRollbackFailurePolicy) {
            // Null is rejected here, whereas a null per-resource policy in addResource means "use
            // this default".
            Preconditions.checkNotNull(theRollbackFailurePolicy);

            mPolicy = theRollbackFailurePolicy;

            return this;
        }

        /**
         * Add the resource, along with the actions necessary to redo or undo an action
         * @param theId the resource identifier
         * @param theResource the resource supplier
         * @param theRedo the action to use when we need to redo an action for the resource
         * @param theUndo  the action to use when we need to undo an action for the resource
         * @return the builder
         * @throws NullPointerException if any of the arguments are {@code null}
         */
        public Builder addResource(byte[] theId, Supplier<? extends Transactional> theResource, RecoveryAction theRedo, RecoveryAction theUndo) {
            // With no policy, the resource falls back to the context default at lookup time.
            return addResource(theId, theResource, theRedo, theUndo, null);
        }

        /**
         * Add the resource, along with the actions necessary to redo or undo an action and the rollback failure policy to use
         *
         * @param theId the resource identifier
         * @param theResource the resource supplier
         * @param theRedo the action to use when we need to redo an action for the resource
         * @param theUndo  the action to use when we need to undo an action for the resource
         * @param thePolicy the policy to use when the resource is rolled back its contents fail
         * @return the builder
         * @throws NullPointerException if any of the arguments are {@code null}, except policy which is allowed to be {@code null}
         */
        public Builder addResource(byte[] theId, Supplier<? extends Transactional> theResource, RecoveryAction theRedo, RecoveryAction theUndo, RollbackFailurePolicy thePolicy) {
            // The id array is kept by reference, so changing its bytes after adding alters its
            // hash and breaks lookup.
            Preconditions.checkNotNull(theId);
            Preconditions.checkNotNull(theResource);
            Preconditions.checkNotNull(theRedo);
            Preconditions.checkNotNull(theUndo);

            ByteArray aId = new ByteArray(theId);

            // Adding the same id again replaces the resource and both actions. An earlier
            // per-resource policy is kept when the new call passes null.
            mResources.put(aId, theResource);
            mUndoActions.put(aId, theUndo);
            mRedoActions.put(aId, theRedo);

            if (thePolicy != null) {
                mRollbackPolicies.put(aId, thePolicy);
            }

            return this;
        }

        /**
         * <p>Build the default recovery context</p>
         *
         * @return the recovery context
         */
        public RecoveryContext build() {
            // Each build copies the builder's current state, so the builder can keep being changed
            // and reused.
            return new DefaultRecoveryContext(mPolicy, mResources, mRollbackPolicies, mRedoActions, mUndoActions);
        }
    }

    /**
     * <p>Class used for correctly implementing {@link #equals(Object)} and {@link #hashCode()} for byte arrays</p>
     *
     */
    private static final class ByteArray {

        /**
         * The byte array referenced
         */
        private final byte[] mArray;

        /**
         * Create a new byte array reference
         *
         * @param theArray the array
         */
        ByteArray(byte[] theArray) {
            mArray = theArray;
        }

        /**
         * If we're referring to byte arrays with the same contents then we're the same
         *
         * @param theObj the object to test equality to
         * @return {@code true} if the objects are equal, otherwise {@code false}
         */
        @Override
        public boolean equals(Object theObj) {
            // Equal byte contents mean equal keys. This must stay consistent with hashCode.
            if (theObj == null) {
                return false;
            }

            if (theObj == this) {
                return true;
            }

            if (theObj instanceof ByteArray) {
                return Arrays.equals(mArray, ((ByteArray) theObj).mArray);
            }

            return false;
        }

        /**
         * We use the hashcode of the byte array
         * @return the hash code
         */
        @Override
        public int hashCode() {
            // Content-based, matching equals. Two arrays with the same bytes hash alike.
            return Arrays.hashCode(mArray);
        }
    }

    /**
     * <p>Describes an action to be performed when we want to undo or redo an action performed on resource managed
     * by the recovery context</p>
     *
     */
    public interface RecoveryAction {
        /**
         * Execute the given action on the given resource
         *
         * @param theResource the resource
         * @param theData the data about the action to perform
         * @throws com.selrobex.tx.api.ResourceTransactionException
         */
        void execute(Transactional theResource, TransactionData theData) throws ResourceTransactionException;
    }

    /**
     * Recovery action which simply successfully does nothing
     */
    private static final RecoveryAction NoOpAction = new RecoveryAction() {
        // Stateless, so one shared instance serves every resource.
        @Override
        public void execute(Transactional theResource, TransactionData theData) throws ResourceTransactionException {
            // nothing
        }
    };

    /**
     * <p>Return a recovery action which successfully does nothing.  Useful when there is no way to undo or redo an
     * action and you want to drop it silently.</p>
     *
     * @return the no op recovery action
     */
    public static RecoveryAction noOp() {
        // Returns the same instance on every call.
        return NoOpAction;
    }
}
