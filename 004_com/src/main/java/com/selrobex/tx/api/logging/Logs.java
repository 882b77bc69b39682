/*
 * Supplies shared predicates over log transactions and a stateless empty log; recoverable queries
 * go through the log's own filter, so callers get a filtered view rather than a copied list.
 */
package com.selrobex.tx.api.logging;

import com.google.common.collect.ImmutableSet;

import java.util.Iterator;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Predicate;

/**
 * Helper methods for {@link Log}s.
 *
 */
public final class Logs {

	private Logs() {
		throw new AssertionError();
	}

	/**
	 * Typed for MasterTx so it can be handed to Log.filter, which accepts only master predicates.
	 */
	private static final Predicate<Log.MasterTx> TX_IS_RECOVERABLE = Log.Tx::isRecoverable;

	private static final Predicate<Log.Tx> COMPLETE = Log.Tx::isComplete;

	public static Predicate<Log.MasterTx> uuid(final UUID theId) {
		return input -> input.getId().equals(theId);
	}

	public static Predicate<Log.Tx> complete() {
		return COMPLETE;
	}

    /**
     * True when the recoverable view yields at least one transaction; only the first element is
     * ever requested.
     */
    public static boolean hasRecoverableTransactions(final Log theLog) {
        return getRecoverableTransactions(theLog).iterator().hasNext();
    }

    public static Iterable<Log.MasterTx> getRecoverableTransactions(final Log theLog) {
		return theLog.filter(TX_IS_RECOVERABLE);
	}

	public static Log empty() {
		return EmptyLog.Instance;
	}

	/**
	 * The single constant makes the empty log a singleton; filtering returns itself, since no
	 * predicate can match a transaction there.
	 */
	private enum EmptyLog implements Log {
		Instance;

		@Override
		public void close() {
			// no op
		}

		@Override
		public Optional<MasterTx> get(final UUID theId) {
			return Optional.empty();
		}

		@Override
		public <T extends Tx> Optional<T> get(final long theId) {
			return Optional.empty();
		}

		@Override
		public Log filter(Predicate<MasterTx> thePredicate) {
			return Instance;
		}

		@Override
		public Iterator<MasterTx> iterator() {
			return ImmutableSet.<MasterTx>of().iterator();
		}
	}
}
