package com.selrobex.drasator.pack.replication.impl;

import com.selrobex.common.base.AutoCloseables;
import com.selrobex.common.base.Change;
import com.selrobex.common.base.Duration;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.pack.replication.ClusterNode;
import com.selrobex.drasator.pack.replication.ClusterOptions;
import com.selrobex.drasator.pack.replication.ClusterState;
import com.selrobex.drasator.pack.replication.RemoteDatabase;
import com.selrobex.drasator.pack.replication.tx.ExpelFailedException;
import com.selrobex.drasator.pack.replication.tx.MultiNodeExecutionResult;
import com.selrobex.drasator.pack.replication.tx.MultiNodeTransaction;
import com.selrobex.drasator.pack.replication.util.TxTimeouts;
import com.selrobex.drasator.server.UnknownDatabaseException;
import com.selrobex.drasator.server.UnknownTransactionException;
import com.selrobex.tx.api.TransactionData;
import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>Default implementation of the {@link MultiNodeTransaction} which is transaction agnostic and creates
 * remote databases which support the necessary methods for all types of transactions.</p>
 *
 */
public class DefaultMultiNodeTransaction implements MultiNodeTransaction {

  /**
   * Logger
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(DefaultMultiNodeTransaction.class);

  /**
   * The id of the transaction
   */
  protected final UUID mTxId;

  /**
   * The name of the database associated with the transaction
   */
  protected final String mDatabase;

  /**
   * A reference to the cluster state
   */
  protected final ClusterState mClusterState;

  /**
   * Transaction timeouts
   */
  protected TxTimeouts mTxTimeouts;

  /**
   * Map remote aDb connections by participant id
   */
  protected final Map<String, RemoteDatabase> mRemoteDatabases;

  /**
   * Creates a new multi-node transaction
   *
   * @param theTxId           the id of the transaction
   * @param theDatabaseName   the name of the database
   * @param theClusterState   a reference to the cluster state
   * @throws Exception        a cluster state exception (if it occurs)
   */
  protected DefaultMultiNodeTransaction(final UUID theTxId,
                                        final String theDatabaseName,
                                        final ClusterState theClusterState) throws Exception {
    mTxId = theTxId;
    mDatabase = theDatabaseName;
    mClusterState = theClusterState;
    // cache the timeouts from the cluster configuration
    final Map<TxAction, Duration> aTimeouts = theClusterState.getClusterConfig().get(ClusterOptions.TX_TIMEOUTS);
    // a phase the option leaves out gets the default timeout
    final Function<TxAction, Long> aMillis = theAction -> aTimeouts.getOrDefault(theAction, ClusterOptions.DEFAULT_TIMEOUT).getMillis();
    mTxTimeouts = TxTimeouts.builder(ClusterOptions.DEFAULT_TIMEOUT.getMillis())
                            .begin(aMillis.apply(TxAction.BEGIN))
                            .replicate(aMillis.apply(TxAction.REPLICATE))
                            .prepare(aMillis.apply(TxAction.PREPARE))
                            .commit(aMillis.apply(TxAction.COMMIT))
                            .rollback(aMillis.apply(TxAction.ROLLBACK))
                            .build();

    // Keyed by the id that each remote database reports. expel and close work only on what is held
    // here.
    mRemoteDatabases = Maps.newHashMap();

    // grab all the remote databases for the transaction. If any failures occur then expel the node
    for (ClusterNode aNode  : theClusterState.getParticipants()) {
      try {
        RemoteDatabase aRemoteDatabase = aNode.openDatabase(theDatabaseName);
        mRemoteDatabases.put(aRemoteDatabase.getNodeId(), aRemoteDatabase);
      }
      catch (Exception e) {
        // log the error, expel the node and move on
        LOGGER.error(String.format("error while getting remote database: node %s, db %s", aNode, theDatabaseName), e);
        // Nothing was put into the map for this node, so expel finds no open connection. It logs a
        // warning and still expels the node from the cluster state. An exception from that expel
        // propagates out of the constructor.
        try {
          expel(aNode.id());
        }
        catch (Exception aExpelEx) {
          // close the databases opened so far before the exception leaves the constructor
          try {
            AutoCloseables.close(mRemoteDatabases.values());
          }
          catch (Exception aCloseEx) {
            aExpelEx.addSuppressed(aCloseEx);
          }
          throw aExpelEx;
        }
      }
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void expel(final String theParticipantId) throws Exception {
    // close the connection to the node
    RemoteDatabase aRemoteDatabase = mRemoteDatabases.remove(theParticipantId);
    // If the id is absent, remove returns null and the resulting NullPointerException is caught
    // and logged. Close errors are never rethrown, so the cluster-level expel always runs.
    try {
      aRemoteDatabase.close();
    }
    catch (Exception e) {
      LOGGER.warn("Trying to expel a non-existent participant: " + theParticipantId, e);
    }
    // expel from the cluster to track failure
    mClusterState.expel(theParticipantId);
  }

  @Override
  public void expelFailedDatabases(final Map<String, Exception> theFailures) throws ExpelFailedException {
    // This public entry labels every failure as REPLICATE. The ROLLBACK exemption therefore never
    // applies, and every listed node is expelled.
    expelFailedDatabases(theFailures, DatabaseCallType.REPLICATE);
  }

  /**
   * The util method used to expel failed nodes. The only failures that do not lead to an expel are
   * ROLLBACK failures whose root cause is a {@link com.selrobex.drasator.server.UnknownTransactionException}
   * or a {@link com.selrobex.drasator.server.UnknownDatabaseException}. These are ignored
   * because they indicate that the error is not severe.
   *
   * @param theFailures   the failure map from node to its exception
   * @param theAction     the transaction state when it failed
   * @throws ExpelFailedException if the expel of one or more databases fails
   */
  private void expelFailedDatabases(Map<String, Exception> theFailures, final DatabaseCallType theAction) throws ExpelFailedException {
    if (!theFailures.isEmpty()) {
      String aNodeId = mClusterState.getParticipant().getId();
      // If the current node left the cluster, do not expel anyone else.
      if (!mClusterState.getParticipant().isJoined()) {
        // No exception is thrown on this path either, even when failures are listed.
        return;
      }
      LOGGER.warn(String.format("Coordinator %s: Failed to %s transaction %s for nodes: %s", aNodeId, theAction, mTxId, theFailures.keySet()));
      // Expel failures are collected instead of thrown, so one failing node does not stop the
      // others from being expelled. All of them are reported together afterwards.
      List<String> aFailedToExpel = Lists.newArrayList();
      for (Map.Entry<String, Exception> aFailure : theFailures.entrySet()) {
        String aFailedDB = aFailure.getKey();
        Throwable aRoot = Throwables.getRootCause(aFailure.getValue());
        if (theAction == DatabaseCallType.ROLLBACK
              && (aRoot instanceof UnknownTransactionException || aRoot instanceof UnknownDatabaseException)) {
          continue;
        }

        final String aMsg = String.format("Node %s failed to %s transaction %s", aFailedDB, theAction, mTxId);
        // log a warning with the stack trace
        LOGGER.warn(aMsg, aFailure.getValue());
        // proceed to expel nodes that failed
        try {
          expel(aFailedDB);
        }
        catch (Exception e) {
          aFailedToExpel.add(aFailedDB);
        }
      }
      if (!aFailedToExpel.isEmpty()) {
        throw new ExpelFailedException(aFailedToExpel);
      }
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public UUID id() {
    return mTxId;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getDatabase() {
    return mDatabase;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public MultiNodeExecutionResult<Void> begin() throws DrasatorException {
    // Each phase reads mTxTimeouts at call time, so timeouts replaced through setTimeouts apply to
    // the phases that follow.
    return execute(DatabaseCallType.BEGIN, database -> database.begin(mTxId), mTxTimeouts.getBeginTimeout());
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public MultiNodeExecutionResult<Void> prepare() throws DrasatorException {
    LOGGER.debug("Preparing multi-transaction of {}", mTxId);
    return execute(DatabaseCallType.PREPARE, database -> database.prepare(mTxId), mTxTimeouts.getPrepareTimeout());
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public MultiNodeExecutionResult<Void> commit() throws DrasatorException {
    LOGGER.debug("Committing multi-transaction of {}", mTxId);
    return execute(DatabaseCallType.COMMIT, database -> database.commit(mTxId), mTxTimeouts.getCommitTimeout());
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public MultiNodeExecutionResult<Void> rollback() throws DrasatorException {
    LOGGER.debug("Rolling back multi-transaction of {}", mTxId);
    return execute(DatabaseCallType.ROLLBACK, database -> database.rollback(mTxId), mTxTimeouts.getRollbackTimeout());
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public MultiNodeExecutionResult<Void> replicate(final TransactionData<?, ?> theData) throws DrasatorException {
    // don't do anything for data that is not a data change
    if (!(theData.getData() instanceof Change)) {
      LOGGER.debug("Data to be replicated is not a data change: {}", (Object) theData.getData());
      // No remote call is made, and the result holds no per-node entries.
      return new MultiNodeExecutionResult<>(Collections.emptyMap());
    }
    LOGGER.debug("Replicating data for {}", mTxId);
    return execute(DatabaseCallType.REPLICATE, database -> database.replicate(mTxId, theData), mTxTimeouts.getReplicateTimeout());
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public TxTimeouts getTimeouts() {
    return mTxTimeouts;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setTimeouts(final TxTimeouts theTxTimeouts) {
    // Affects only the calls made after this. Calls already in flight keep the timeout they were
    // given.
    mTxTimeouts = theTxTimeouts;
  }

  /**
   * Executes the given remote procedure call. If the call results in a failure the failed nodes are expelled
   * only if the transaction type is *not* REPLICATE. Failures of REPLICATE calls are only recorded in the
   * returned result and no additional steps are taken here.
   *
   * @param theAction           the type of database call which is used to handle failure cases
   * @param theProto            the remote call protocol
   * @param theTimeout          the timeout given for the remote call
   * @return                    the transaction execution result of executing the protocol
   * @throws DrasatorException   if an exception occurs during expelling the failed nodes
   */
  protected MultiNodeExecutionResult<Void> execute(final DatabaseCallType theAction, final Consumer<RemoteDatabase> theProto, final long theTimeout) throws DrasatorException {
    // Only databases still in the map are called, so nodes expelled earlier in this transaction
    // are skipped.
    MultiNodeExecutionResult<Void> aResult = RemoteCalls.execute(mRemoteDatabases.values(), theProto, theTimeout);
    // if the call is not successful and the call is not a REPLICATE call then expel failed nodes
    if (!aResult.isSuccess() && theAction != DatabaseCallType.REPLICATE) {
      // REPLICATE failures are left in the result for the caller, who can pass them to
      // expelFailedDatabases.
      expelFailedDatabases(aResult.getFailures(), theAction);
    }
    return aResult;
  }

  /**
   * An enumeration of the possible call types for multi-databases executed by this transaction. This is used to determine
   * which failed nodes should be expelled based on the state the transaction is in. If the transaction is in
   * ROLLBACK then some of the possible rollback exceptions indicate that those nodes should not be expelled.
   */
  protected enum DatabaseCallType {
    /**
     * Indicates that the transaction in the process of beginning
     */
    BEGIN,
    /**
     * Indicates that an update is in the process of being performed
     */
    REPLICATE,
    /**
     * Indicates that the transaction is being prepared
     */
    PREPARE,
    /**
     * Indicates that the transaction is being committed
     */
    COMMIT,
    /**
     * Indicates that the transaction is being rolled back
     */
    ROLLBACK
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void close() throws IOException {
    // Expelled databases were already removed and closed in expel, so only the remaining ones are
    // closed here.
    AutoCloseables.close(mRemoteDatabases.values());
  }
}
