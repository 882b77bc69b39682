/*
 * Connection through which a database's local transactions enlist in pack replication. On join, a
 * commit listener records the committed transaction ID in the catalog metadata, and also in the
 * cluster state when this node is the coordinator. On the coordinator, a
 * ReplicationCoordinatorTransaction is also begun and joined, so the transaction's data is sent to
 * the other nodes. On other nodes, a transaction is accepted only when the authenticated user name
 * equals the coordinator's ID. The remaining methods check that the connection is open and return
 * fixed answers.
 */
package com.selrobex.drasator.pack.replication;

import com.selrobex.common.base.Options;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.db.ConnectableConnection;
import com.selrobex.drasator.db.ConnectableMetadata;
import com.selrobex.drasator.db.DatabaseOptions;
import com.selrobex.drasator.plan.optimizer.OptimizationPipeline;
import com.selrobex.drasator.security.DrasatorSecurityUtils;
import com.selrobex.tx.api.FatalException;
import com.selrobex.tx.api.HeuristicRollbackException;
import com.selrobex.tx.api.IllegalTransactionStateException;
import com.selrobex.tx.api.ResourceTransactionException;
import com.selrobex.tx.api.Transaction;
import com.selrobex.tx.api.Transactions;
import com.selrobex.tx.api.event.TransactionCommitEvent;
import com.selrobex.tx.api.logging.recovery.DefaultRecoveryContext;
import com.selrobex.tx.api.logging.recovery.RecoveryContext;
import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class ReplicationConnectableConnection implements ConnectableConnection {

	private static final Logger LOGGER = LoggerFactory.getLogger("com.selrobex.drasator.pack.replication.Replication");

	private final Pack mPack;

	private boolean mOpen = true;

	private final ConnectableMetadata mMetadata;

	public ReplicationConnectableConnection(Pack thePack, final ConnectableMetadata theMetadata) {
		mPack = thePack;
		mMetadata = theMetadata;
	}

	@Override
	public <T> Optional<T> as(final Class<T> theType) {
		// Returns this connection only when it is an instance of the requested type: asking for
		// ConnectableConnection yields it, and an unrelated class yields absent.
		return theType.isInstance(this) ? Optional.of((T) this) : Optional.<T>absent();
	}

	@Override
	public boolean isOpen() {
		return mOpen;
	}

	@Override
	public void close() throws Exception {
		// Closing is one-way and repeatable; afterwards every method guarded by checkState throws
		// IllegalStateException.
		if (mOpen) {
			mOpen = false;
		}
	}

	@Override
	public boolean supportsCaching() {
		Preconditions.checkState(isOpen(), "Cannot use a closed connection");

		return true;
	}

	@Override
	public void optimize(final OptimizationPipeline.OptimizationPipelineBuilder theOptimizationPipeline) {
		Preconditions.checkState(isOpen(), "Cannot use a closed connection");
		Preconditions.checkNotNull(theOptimizationPipeline);
		// noop
	}

	@Override
	public Options getConnectionProperties() {
		Preconditions.checkState(isOpen(), "Cannot use a closed connection");

		return Options.empty();
	}

	@Override
	public RecoveryContext createRecoveryContext() {
		Preconditions.checkState(isOpen(), "Cannot use a closed connection");

		return DefaultRecoveryContext.builder().build();
	}

	@Override
	public void join(final Transaction theTransaction) throws FatalException, HeuristicRollbackException, IllegalTransactionStateException, ResourceTransactionException {

		// With the pack disabled, join returns before any check, so the transaction runs without
		// replication and without last-committed bookkeeping.
		if (!mPack.isEnabled()) {
			LOGGER.debug("Pack disabled: " + mPack.getClusterState());
			return;
		}

		try {
			Preconditions.checkState(isOpen(), "Cannot use a closed connection");
			Preconditions.checkNotNull(theTransaction);

			final String aDatabaseName = mMetadata.get(DatabaseOptions.NAME);
			final ClusterState aState = mPack.getClusterState();
			final String aNode = aState.getParticipantID();
			final String aCoordinator = aState.getCoordinator().id();
			// This node is the coordinator when its participant ID equals the coordinator's ID.
			final boolean isCoordinator = aCoordinator.equals(aNode);

			if (!isCoordinator) {
				final String aAuthenticateUser = DrasatorSecurityUtils.getAuthenticatedUsername();
				// Any other user name raises a FatalException, which the outer catch below turns
				// into a failed join.
				if (!aAuthenticateUser.equals(aCoordinator)) {
					throw new FatalException("Nodes in Drasator Pack can not be updated directly by users: " + aAuthenticateUser);
				}
			}

			// The listener is registered before the coordinator resource joins. Failures to record
			// the ID are only logged, so they never undo a commit.
			Transactions.listenFor(theTransaction, TransactionCommitEvent.class, new Function<TransactionCommitEvent, Void>() {
				@Override
				public Void apply(final TransactionCommitEvent theEvent) {
					final String aTxId = theTransaction.getId().toString();
					if (isCoordinator) {
						try {
							aState.setLastTransaction(aDatabaseName, aTxId);
						} catch (Exception e) {
							LOGGER.error("Cannot store the last committed transaction ID in the cluster state", e);
						}
					}

					try {
						mMetadata.set(DatabaseOptions.LAST_COMMITTED_TX, aTxId);
					} catch (DrasatorException e) {
						LOGGER.error("Cannot store the last committed transaction ID in the system catalog", e);
					}

					return null;
				}
			});

			if (isCoordinator) {
				LOGGER.debug("Joining current transaction");
				ReplicationCoordinatorTransaction aReplicationTx = new ReplicationCoordinatorTransaction(theTransaction, aDatabaseName, mPack);
				// If begin or join fails, close releases the cluster write lock taken in the
				// ReplicationCoordinatorTransaction constructor before the exception goes to the
				// outer handler.
				try {
					aReplicationTx.begin();
					theTransaction.join(aReplicationTx);
				} catch (Exception e) {
					aReplicationTx.close();
					throw e;
				}
			}
		} catch (Exception e) {
			// The three listed exception types pass through unchanged. Any other exception is
			// rethrown as a ResourceTransactionException carrying only its message, without the
			// cause.
			LOGGER.warn("Cannot join transaction", e);
			Throwables.propagateIfInstanceOf(e, HeuristicRollbackException.class);
			Throwables.propagateIfInstanceOf(e, IllegalTransactionStateException.class);
			Throwables.propagateIfInstanceOf(e, ResourceTransactionException.class);
			throw new ResourceTransactionException(e.getMessage());
		}
	}
}
