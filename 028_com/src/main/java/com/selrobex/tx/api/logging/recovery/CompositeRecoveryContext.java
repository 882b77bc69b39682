/*
 * Routes recovery calls to whichever of several contexts claims a resource id, checking them in
 * iteration order, so the first context that reports the id wins when more than one does. Join,
 * redo and undo reject null arguments and throw RecoveryContextException when no context claims
 * the id, while the rollback policy lookup falls back to the composite's default instead. The
 * contexts are held as the given iterable and walked again on every call.
 */
package com.selrobex.tx.api.logging.recovery;

import com.selrobex.tx.api.FatalException;
import com.selrobex.tx.api.HeuristicRollbackException;
import com.selrobex.tx.api.IllegalTransactionStateException;
import com.selrobex.tx.api.Transaction;
import com.selrobex.tx.api.TransactionData;
import com.google.common.base.Charsets;
import java.util.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.Collections;

/**
 * <p>Composite recovery context, a composite of {@link com.selrobex.tx.api.logging.recovery.RecoveryContext}s.
 * Resources used within a log entry must be within the one of the contexts used
 * to create the composite.</p>
 *
 */
public final class CompositeRecoveryContext implements RecoveryContext {

	/**
	 * Stored as given and iterated on every lookup; the varargs constructors pass a lazy
	 * concatenated view.
	 */
	private final Iterable<RecoveryContext> mRecoveryContexts;

	/**
	 * Used only when no context claims the id; the constructors without a policy set MustRollback.
	 */
	private final RollbackFailurePolicy mDefaultFailurePolicy;

	/**
	 * Create a new composite recovery context
	 *
	 * @param theContext the first recovery context to add
	 * @param theRecoveryContexts the other recovery context to add
	 */
	public CompositeRecoveryContext(RecoveryContext theContext, RecoveryContext... theRecoveryContexts) {
		// The first context is null-checked and placed ahead of the others, so it is asked first
		// in every lookup.
		this(RollbackFailurePolicy.MustRollback,
		     Iterables.concat(Collections.singleton(Preconditions.checkNotNull(theContext)),
		            theRecoveryContexts.length == 0 ? Collections.<RecoveryContext>emptyList() : Lists.newArrayList(theRecoveryContexts)));
	}

	public CompositeRecoveryContext(RollbackFailurePolicy theDefaultFailurePolicy, RecoveryContext theContext, RecoveryContext... theRecoveryContexts) {
		this(theDefaultFailurePolicy,
		     Iterables.concat(Collections.singleton(Preconditions.checkNotNull(theContext)),
		            theRecoveryContexts.length == 0 ? Collections.<RecoveryContext>emptyList() : Lists.newArrayList(theRecoveryContexts)));
	}

	/**
	 * Create a new composite recovery context
	 *
	 * @param theRecoveryContexts the recovery contexts
	 */
	public CompositeRecoveryContext(Iterable<RecoveryContext> theRecoveryContexts) {
		this(RollbackFailurePolicy.MustRollback, theRecoveryContexts);
	}

	public CompositeRecoveryContext(RollbackFailurePolicy theDefaultFailurePolicy, Iterable<RecoveryContext> theRecoveryContexts) {
		mRecoveryContexts = theRecoveryContexts;
		mDefaultFailurePolicy = theDefaultFailurePolicy;
	}

	/**
	 * Linear scan returning the first context that claims the id, or null when none does, which
	 * each caller checks.
	 */
	private RecoveryContext get(byte[] theId) {
		for (RecoveryContext aContext : mRecoveryContexts) {
			if (aContext.hasResource(theId)) {
				return aContext;
			}
		}

		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean hasResource(byte[] theId) {
		for (RecoveryContext aContext : mRecoveryContexts) {
			if (aContext.hasResource(theId)) {
				return true;
			}
		}

		// Also false when the iterable is empty.
		return false;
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

		RecoveryContext aContext = get(theId);

		if (aContext == null) {
			// The id bytes are decoded as UTF-8 only to build the error message.
			throw new RecoveryContextException("Unknown resource with id: " + new String(theId, Charsets.UTF_8));
		}

		aContext.join(theId, theTransaction);
	}

	@Override
	public Optional<RollbackFailurePolicy> getRollbackPolicyForResource(byte[] theId) {
		Preconditions.checkNotNull(theId, "Cannot have a null id");

		RecoveryContext aContext = get(theId);

		if (aContext == null) {
			// An unclaimed id gets the composite default wrapped in an Optional rather than an
			// error.
			return Optional.of(mDefaultFailurePolicy);
		}

		// A claimed id uses that context's own answer, which may itself be empty.
		return aContext.getRollbackPolicyForResource(theId);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void redo(byte[] theId, Iterable<TransactionData> theChanges) throws RecoveryContextException {
		Preconditions.checkNotNull(theId, "Cannot have a null id");
		Preconditions.checkNotNull(theChanges, "Cannot have null changes");

		RecoveryContext aContext = get(theId);

		if (aContext == null) {
			throw new RecoveryContextException("Unknown resource with id: " + new String(theId, Charsets.UTF_8));
		}

		aContext.redo(theId, theChanges);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void undo(byte[] theId, Iterable<TransactionData> theChanges) throws RecoveryContextException {
		Preconditions.checkNotNull(theId, "Cannot have a null id");
		Preconditions.checkNotNull(theChanges, "Cannot have null changes");

		RecoveryContext aContext = get(theId);

		if (aContext == null) {
			throw new RecoveryContextException("Unknown resource with id: " + new String(theId, Charsets.UTF_8));
		}

		aContext.undo(theId, theChanges);
	}
}
