package com.selrobex.tx.api.logging;

import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;

import java.util.Iterator;
import java.util.UUID;

/**
 * <p>Utility for working with transactional logs</p> 
 */
public final class Logs {

    /**
     * Static utility; the constructor throws, so even a reflective call cannot create an instance.
     */
    private Logs() {
        throw new AssertionError();
    }

	/**
	 * Stateless and shared by hasRecoverableTransactions and getRecoverableTransactions.
	 */
	private static final Predicate<Log.MasterTx> TX_IS_RECOVERABLE = new Predicate<Log.MasterTx>() {
		public boolean apply(final Log.MasterTx theMasterTx) {
			return theMasterTx.isRecoverable();
		}
	};

	/**
	 * Return a predicate which will only return true if the transaction is the provided uuid
	 *
	 * @param theId the desired uuid
	 * @return a predicate which will return true for the provided transaction UUID
	 */
	public static Predicate<Log.MasterTx> uuid(final UUID theId) {
		return new Predicate<Log.MasterTx>() {
			@Override
			public boolean apply(final Log.MasterTx input) {
				// A null theId matches nothing, because equals(null) is false.
				return input.getId().equals(theId);
			}
		};
	}

	/**
	 * Return a predicate which will return true for transactions which have completed
	 * 
	 * @return a predicate which will return true for completed transactions
	 */
	public static Predicate<Log.Tx> complete() {
		return COMPLETE;
	}

	private static final Predicate<Log.Tx> COMPLETE = new Predicate<Log.Tx>() {
		@Override
		public boolean apply(final Log.Tx input) {
			return input.isComplete();
		}
	};

	/**
	 * Return true if this log has at least one recoverable transaction, false otherwise
	 * 
	 * @param theLog the log to check for recoverable transactions
	 * @return true if there are any recoverable transactions in the log
	 */
	public static boolean hasRecoverableTransactions(final Log theLog) {
		// Stops iterating at the first recoverable transaction.
		return Iterables.any(theLog, TX_IS_RECOVERABLE);
	}

	/**
	 * Return the recoverable transactions on the log
	 * 
	 * @param theLog the log to get the recoverable transactions from
	 * @return the iterable of recoverable transactions
	 */
	public static Iterable<Log.MasterTx> getRecoverableTransactions(final Log theLog) {
		// Lazy view: the predicate runs on every iteration of the result, not once here.
		return Iterables.filter(theLog, TX_IS_RECOVERABLE);
	}
	
	/**
	 * Shared instance with no transactions. filter returns the same instance, and close does
	 * nothing, so it can be closed any number of times.
	 */
	public static Log empty() {
		return EmptyLog.Instance;
	}

    /**
     * A single-element enum gives one instance per class loader.
     */
    private enum EmptyLog implements Log {
        Instance;

        public void close() {
        }

        public Optional<MasterTx> get(final UUID theId) {
            return Optional.absent();
        }

        public <T extends Tx> Optional<T> get(final long theId) {
            return Optional.absent();
        }

        public Log filter(final Predicate<MasterTx> thePredicate) {
            return Instance;
        }

        public Iterator<MasterTx> iterator() {
            return ImmutableSet.<MasterTx>of().iterator();
        }
    }
}
