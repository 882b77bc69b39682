/*
 * Routes each recovery call to the first child context, in iteration order, whose hasResource
 * accepts the id, so a duplicate id is served by whichever context comes first. join, redo and
 * undo check their arguments and look the context up through get. When none matches, they throw
 * RecoveryContextException naming the id. The policy lookup instead falls back to the default
 * policy. Every lookup walks the children anew.
 */
package com.selrobex.tx.api.logging.recovery;

import com.selrobex.tx.api.FatalException;
import com.selrobex.tx.api.HeuristicRollbackException;
import com.selrobex.tx.api.IllegalTransactionStateException;
import com.selrobex.tx.api.Transaction;
import com.selrobex.tx.api.TransactionData;
import com.google.common.base.Charsets;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.Optional;

/**
 * A composite RecoveryContext
 *
 */
public final class CompositeRecoveryContext implements RecoveryContext {
    private final Iterable<RecoveryContext> mRecoveryContexts;
    private final RollbackFailurePolicy mDefaultFailurePolicy;

    /**
     * Create a new CompositeRecoveryContext with the default RollbackFailurePolicy: MustRollback
     * @param theContext the first context
     * @param theRecoveryContexts the other contexts
     */
    public CompositeRecoveryContext(RecoveryContext theContext, RecoveryContext... theRecoveryContexts) {
        // The first context must be non-null. The varargs are copied into a list and concatenated
        // after it, so the composite holds at least that context.
        this(RollbackFailurePolicy.MustRollback, Iterables.concat(Collections.singleton(Preconditions.checkNotNull(theContext)),
                                                                  theRecoveryContexts.length == 0 ? Collections.emptyList() : Lists.newArrayList(theRecoveryContexts)));
    }

    /**
     * Create a new CompositeRecoveryContext with a supplied default RollbackFailurePolicy
     *
     * @param theDefaultFailurePolicy the default RollbackFailurePolicy
     * @param theContext the first context
     * @param theRecoveryContexts the other contexts
     */
    public CompositeRecoveryContext(RollbackFailurePolicy theDefaultFailurePolicy, RecoveryContext theContext, RecoveryContext... theRecoveryContexts) {
        this(theDefaultFailurePolicy, Iterables.concat(Collections.singleton(Preconditions.checkNotNull(theContext)),
                                                       theRecoveryContexts.length == 0 ? Collections.emptyList() : Lists.newArrayList(theRecoveryContexts)));
    }

    public CompositeRecoveryContext(Iterable<RecoveryContext> theRecoveryContexts) {
        this(RollbackFailurePolicy.MustRollback, theRecoveryContexts);
    }

    /**
     * The iterable is kept by reference and iterated on each call. Changes to a mutable iterable
     * show up in later lookups, and an empty one makes every id unknown.
     */
    public CompositeRecoveryContext(RollbackFailurePolicy theDefaultFailurePolicy, Iterable<RecoveryContext> theRecoveryContexts) {
        mRecoveryContexts = theRecoveryContexts;
        mDefaultFailurePolicy = theDefaultFailurePolicy;
    }

    /**
     * Returns null for an unknown id. join, redo and undo turn that into an exception, while
     * getRollbackPolicyForResource turns it into the default policy.
     */
    private RecoveryContext get(byte[] theId) {
        for (RecoveryContext aContext : mRecoveryContexts) {
            if (aContext.hasResource(theId)) {
                return aContext;
            }
        }

        return null;
    }

    @Override
    public boolean hasResource(byte[] theId) {
        // Same search as get, but it only reports whether a match exists.
        for (RecoveryContext aContext : mRecoveryContexts) {
            if (aContext.hasResource(theId)) {
                return true;
            }
        }

        return false;
    }

    @Override
    public void join(byte[] theId, Transaction theTransaction) throws RecoveryContextException, IllegalTransactionStateException, FatalException, HeuristicRollbackException {
        Preconditions.checkNotNull(theId, "Cannot have a null id");
        Preconditions.checkNotNull(theTransaction, "Transaction cannot be null");

        RecoveryContext aContext = get(theId);

        if (aContext == null) {
            // The id bytes are decoded as UTF-8 only to build the message. Bytes that are not
            // valid UTF-8 show as replacement characters.
            throw new RecoveryContextException("Unknown resource with id: " + new String(theId, Charsets.UTF_8));
        }

        aContext.join(theId, theTransaction);
    }

    @Override
    public Optional<RollbackFailurePolicy> getRollbackPolicyForResource(byte[] theId) {
        Preconditions.checkNotNull(theId, "Cannot have a null id");

        RecoveryContext aContext = get(theId);

        // An unmatched id yields the default policy. A matched id yields whatever its child
        // returns, which may be empty. Optional.of needs the default policy to be non-null on this
        // path.
        return aContext == null ? Optional.of(mDefaultFailurePolicy) : aContext.getRollbackPolicyForResource(theId);
    }

    @Override
    public void redo(byte[] theId, Iterable<TransactionData> theChanges) throws RecoveryContextException {
        Preconditions.checkNotNull(theId, "Cannot have a null id");
        Preconditions.checkNotNull(theChanges, "Cannot have null changes");

        RecoveryContext aContext = get(theId);

        if (aContext == null) {
            throw new RecoveryContextException("Unknown resource with id: " + new String(theId, Charsets.UTF_8));
        }

        // The changes pass to the child unchanged; the order they are applied in is up to the
        // child.
        aContext.redo(theId, theChanges);
    }

    @Override
    public void undo(byte[] theId, Iterable<TransactionData> theChanges) throws RecoveryContextException {
        Preconditions.checkNotNull(theId, "Cannot have a null id");
        Preconditions.checkNotNull(theChanges, "Cannot have null changes");

        RecoveryContext aContext = get(theId);

        if (aContext == null) {
            throw new RecoveryContextException("Unknown resource with id: " + new String(theId, Charsets.UTF_8));
        }

        // Same dispatch as redo; any reversal of the order is left to the child.
        aContext.undo(theId, theChanges);
    }
}
