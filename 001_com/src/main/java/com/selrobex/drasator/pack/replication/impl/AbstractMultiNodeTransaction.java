/*
 * Runs one phase of a distributed transaction against every participating remote database and
 * gathers the per-node failures. execute builds a latch over all participant ids and sets the
 * status to CallAwait. It then hands the coordinator listener a factory that turns a node id into
 * a DatabaseCall, waits on the latch up to the timeout, sets the status to CallDone and returns
 * the failures keyed by RemoteDatabase. Each DatabaseCall runs one remote method. On failure it
 * records the exception under its node id and cancels that node in the latch. Subclasses must set
 * mWorkersCache and mCoordinatorTxListener before calling execute.
 */
package com.selrobex.drasator.pack.replication.impl;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.pack.replication.RemoteDatabase;
import com.selrobex.drasator.pack.replication.RemoteDatabaseContainer;
import com.selrobex.drasator.pack.replication.ZKClient;
import com.selrobex.drasator.pack.replication.tx.CoordinatorCancellationException;
import com.selrobex.drasator.pack.replication.tx.CoordinatorTxListener;
import com.selrobex.drasator.pack.replication.tx.EnhancedTxState;
import com.selrobex.drasator.pack.replication.tx.MultiNodeExecutionResult;
import com.selrobex.drasator.pack.replication.tx.MultiNodeTransactionStatus;
import com.selrobex.drasator.pack.replication.tx.MultiTxStateLatch;
import com.selrobex.drasator.pack.replication.util.TxTimeouts;
import com.selrobex.tx.api.TransactionData;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.google.common.io.Closer;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Function;

import org.apache.curator.framework.recipes.cache.PathChildrenCache;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractMultiNodeTransaction {

	private static final Logger LOGGER = LoggerFactory.getLogger(AbstractMultiNodeTransaction.class);

	protected final UUID mTxId;	
	protected final MultiNodeTransactionStatus mTxStatus;
	protected final TxTimeouts mTxTimeouts;
	protected final ZKClient mZKClient;
	protected final RemoteDatabaseContainer mRemoteDatabases;
	/**
	 * The constructor registers the status and the database container here, so closing this closer
	 * closes both, last registered first.
	 */
	protected final Closer mCloser = Closer.create();
	/**
	 * Set to true only by execute, when a CancellationException escapes the wait; nothing in this
	 * class resets it.
	 */
	protected boolean mIsSuspended = false;

	/**
	 * Stays null until a subclass assigns it; execute refuses to run while either this or the
	 * listener is null.
	 */
	protected PathChildrenCache mWorkersCache = null;
	protected CoordinatorTxListener mCoordinatorTxListener = null;

	protected AbstractMultiNodeTransaction(final UUID theTxId, final MultiNodeTransactionStatus theTxStatus,
		final TxTimeouts theTxTimeouts,
		final ZKClient theZKClient,
		final RemoteDatabaseContainer theRemoteDatabases)
		throws Exception {
		mTxId = theTxId;
		mTxStatus = mCloser.register(theTxStatus);
		mTxTimeouts = theTxTimeouts;
		mZKClient = theZKClient;
		mRemoteDatabases = mCloser.register(theRemoteDatabases);
	}

	public boolean isSuspended() {
		return mIsSuspended;
	}

	protected <T> MultiNodeExecutionResult<RemoteDatabase, T> execute(final EnhancedTxState theExpectedState,
		final DatabaseCallType theType,
		final long theTimeout)
		throws DrasatorException {
		// Overload for phases with no transaction data; each DatabaseCall then holds null data,
		// which only REPLICATE passes on.
		return execute(theExpectedState, theType, theTimeout, Optional.empty());
	}

	protected <T> MultiNodeExecutionResult<RemoteDatabase, T> execute(final EnhancedTxState theExpectedState,
		final DatabaseCallType theType,
		final long theTimeout,
		final Optional<TransactionData<?, ?>> theData)
		throws DrasatorException {

		Preconditions.checkState(mCoordinatorTxListener != null, "coordinator listener hasn't been initialized!");
		Preconditions.checkState(mWorkersCache != null, "coordinator listener hasn't been initialized!");

		try {
			// The latch is built over every participant id, so await can name the nodes still
			// unfinished when time runs out.
			final MultiTxStateLatch aLatch = new MultiTxStateLatch(mRemoteDatabases.getIds());
			// Concurrent map keyed by node id, because each node's DatabaseCall writes its own
			// failure into it independently of the others.
			final ConcurrentMap<String, Exception> aExceptions = Maps.newConcurrentMap();
			mTxStatus.setState(EnhancedTxState.of(EnhancedTxState.OtherStates.CallAwait));
			// The factory resolves each node id to its RemoteDatabase and fails with a
			// NullPointerException for an id that is not a participant.
			mCoordinatorTxListener.dispatch(theExpectedState, aLatch, executionFn(theType, aExceptions, aLatch, theData));

			// On return the map holds the exceptions from failed calls, plus a TimeoutException
			// for each node still unfinished if the wait timed out.
			await(aLatch, theTimeout, aExceptions, theExpectedState, mTxId);

			mTxStatus.setState(EnhancedTxState.of(EnhancedTxState.OtherStates.CallDone));

			// If the map is empty, the returned result records no failures for any node.
			return new MultiNodeExecutionResult<>(toResult(aExceptions));
		}
		catch (Exception e) {
			// A DrasatorException is rethrown unchanged. Any CancellationException that reaches
			// here marks the transaction suspended before it is wrapped.
			Throwables.propagateIfInstanceOf(e, DrasatorException.class);
			if (e instanceof CancellationException) mIsSuspended = true;
			throw new DrasatorException(e);
		}
	}

	/**
	 * Converts node-id keys to RemoteDatabase keys through the container. ImmutableMap.Builder
	 * rejects null keys, so an id the container does not know throws here, and execute wraps that
	 * exception in a DrasatorException.
	 */
	private Map<RemoteDatabase, Exception> toResult(final Map<String, Exception> theExceptions) {
		ImmutableMap.Builder<RemoteDatabase, Exception> aExceptions = ImmutableMap.builder();
		for (final String aNodeId : theExceptions.keySet()) {
			aExceptions.put(mRemoteDatabases.get(aNodeId), theExceptions.get(aNodeId));
		}
		return aExceptions.build();
	}

	protected Function<String, Callable<?>> executionFn(final DatabaseCallType theType,
		final ConcurrentMap<String, Exception> theExceptions,
		final MultiTxStateLatch theLatch,
		final Optional<TransactionData<?, ?>> theData) {
		return theNodeId -> {
			final RemoteDatabase aDb = mRemoteDatabases.get(theNodeId);
			Preconditions.checkNotNull(aDb, "node " + theNodeId + " is not a participant member of the transaction: " + mTxId);
			return new DatabaseCall(theType, aDb, mTxId, theLatch, theExceptions, theData);
		};
	}

	/**
	 * Waits up to theTimeout milliseconds. For example, with participants a, b and c and only a
	 * finished when a 5000 ms wait elapses, b and c each get a TimeoutException carrying the same
	 * message. put replaces any exception already stored for those ids.
	 */
	private static void await(final MultiTxStateLatch theLatch, final long theTimeout, final Map<String, Exception> theExceptions, final EnhancedTxState theState, final UUID theTxId)
		throws Exception {
		try {
			boolean aIsDone = theLatch.await(theTimeout, TimeUnit.MILLISECONDS);
			if (!aIsDone) {
				String aMsg = String.format("Timed out tx %s while awaiting %s", theTxId, theState);
				for (String aNodeId : theLatch.getUnfinishedParticipants())
					theExceptions.put(aNodeId, new TimeoutException(aMsg));
			}
		}
		catch (final CancellationException e) {
			// Only a CoordinatorCancellationException is rethrown, reaching execute, which marks
			// the transaction suspended. Any other CancellationException is swallowed, so execute
			// goes on to CallDone with whatever failures were collected.
			Throwables.propagateIfInstanceOf(e, CoordinatorCancellationException.class);
		}
		finally {
			// Runs on every exit, whether the latch completed, timed out or was cancelled.
			theLatch.setTerminated();
		}
	}


	/**
	 * Chooses which RemoteDatabase method DatabaseCall.call invokes; each constant maps to exactly
	 * one method.
	 */
	protected enum DatabaseCallType {
		BEGIN,	
		REPLICATE,		
		PREPARE,
		COMMIT,
		ROLLBACK
	}

	/**
	 * One remote operation on one node. call never lets a remote failure escape. Every Throwable,
	 * Errors included, is recorded and reported to the latch instead.
	 */
	protected static class DatabaseCall implements Callable<Void> {

		private final DatabaseCallType mType;
		private final RemoteDatabase mDB;
		private final UUID mTxId;
		private final TransactionData mData;
		private final Map<String, Exception> mExceptions;
		private final MultiTxStateLatch mLatch;

		DatabaseCall(final DatabaseCallType theType, final RemoteDatabase theDB, final UUID theTxId, final MultiTxStateLatch theLatch,
			final ConcurrentMap<String, Exception> theExceptions,
			final Optional<TransactionData<?, ?>> theData) {
			mType = theType;
			mDB = theDB;
			mTxId = theTxId;
			mExceptions = theExceptions;
			// An empty Optional is stored as null; only the REPLICATE branch reads this field.
			mData = theData.orElse(null);
			mLatch = theLatch;
		}

		@Override
		public Void call()
			throws Exception {

			LOGGER.trace("calling {} for tx {} at {}", mType, mTxId, mDB);

			try {
				switch (mType) {
					case BEGIN:
						mDB.begin(mTxId);
						break;
					case REPLICATE:
						mDB.replicate(mTxId, mData);
						break;
					case COMMIT:
						mDB.commit(mTxId);
						break;
					case PREPARE:
						mDB.prepare(mTxId);
						break;
					case ROLLBACK:
						mDB.rollback(mTxId);
						break;
				}
			}
			catch (Throwable e) {
				LOGGER.debug("Exception in  remote db call.", e);
				String aNodeId = mDB.getNodeId();
				// Throwables that are not Exceptions are wrapped, so the shared map holds only
				// Exceptions. The key is the node id reported by the database itself.
				mExceptions.put(aNodeId, e instanceof Exception ? (Exception)e : new Exception(e));
				// Cancels only this node's entry in the latch, with the failure message; call then
				// returns normally.
				mLatch.cancel(aNodeId, e.getMessage());
			}
			return null;
		}
	}


}
