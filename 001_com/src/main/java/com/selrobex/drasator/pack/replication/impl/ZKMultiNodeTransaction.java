/*
 * Runs one multi-node transaction from the coordinator side through ZooKeeper. The constructor
 * creates this transaction's workers node and watches its children with a path-children cache
 * whose events go to a CoordinatorTxListener. It then publishes the New state and blocks until
 * every remote database has registered a worker. The phase methods each pass a target state, a
 * call type and that phase's timeout to the inherited execute. The cache and listener are
 * registered with mCloser, so close() releases both, whether it is called directly or through the
 * listener's cancel callback.
 */
package com.selrobex.drasator.pack.replication.impl;

import com.selrobex.common.base.Change;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.DrasatorExecutor;
import com.selrobex.drasator.pack.replication.RemoteDatabase;
import com.selrobex.drasator.pack.replication.RemoteDatabaseContainer;
import com.selrobex.drasator.pack.replication.ZKClient;
import com.selrobex.drasator.pack.replication.tx.CoordinatorTxListener;
import com.selrobex.drasator.pack.replication.tx.EnhancedTxState;
import com.selrobex.drasator.pack.replication.tx.MultiNodeExecutionResult;
import com.selrobex.drasator.pack.replication.tx.MultiNodeTransaction;
import com.selrobex.drasator.pack.replication.tx.MultiNodeTransactionStatus;
import com.selrobex.drasator.pack.replication.tx.MultiNodeTxManager;
import com.selrobex.drasator.pack.replication.util.TxTimeouts;
import com.selrobex.tx.api.TransactionData;
import com.selrobex.tx.api.TxState;

import java.io.IOException;
import java.util.Collections;
import java.util.Optional;
import java.util.UUID;

import org.apache.curator.framework.recipes.cache.PathChildrenCache;
import org.apache.curator.utils.ZKPaths;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ZKMultiNodeTransaction extends AbstractMultiNodeTransaction implements MultiNodeTransaction {

    private static final Logger LOGGER = LoggerFactory.getLogger(ZKMultiNodeTransaction.class);


    public ZKMultiNodeTransaction(final UUID theTxId, final MultiNodeTransactionStatus theTxStatus, final MultiNodeTxManager theTxManager, final TxTimeouts theTxTimeouts, final ZKClient theZKClient, final RemoteDatabaseContainer theRemoteDatabases) throws Exception {
        super(theTxId, theTxStatus, theTxTimeouts, theZKClient, theRemoteDatabases);

        // Each transaction gets its own parent, for example "/tx-workers/" followed by the UUID
        // text. The node is created before the cache is built, so the cache watches a parent that
        // already exists.
        final String aWorkersPath = ZKPaths.makePath("/tx-workers", mTxId.toString());
        mZKClient.createNode(aWorkersPath);

        // Registering with mCloser ties the cache's lifetime to close().
        mWorkersCache = mCloser.register(mZKClient.newPathChildrenCache(aWorkersPath));

        // The participant count comes from the number of remote databases, so the start latch
        // opens only after that many workers have registered. The callback closes this whole
        // transaction when the listener cancels a running phase on connection suspension. It
        // returns null only to satisfy Callable<Void>.
        mCoordinatorTxListener = mCloser.register(new CoordinatorTxListener(mZKClient, theTxManager, theTxId, mRemoteDatabases.size(), () -> {
            close();
            return null;
        }));

        // The listener only queues events, so running it on DrasatorExecutor keeps the cache's
        // delivery thread from being held up.
        mWorkersCache.getListenable().addListener(mCoordinatorTxListener, DrasatorExecutor.get());
        mWorkersCache.start();

        // New is published only once the cache is running, so worker nodes created in response are
        // seen. awaitAck then blocks for up to one minute and throws DrasatorException if not every
        // participant registered.
        try {
            mTxStatus.setState(EnhancedTxState.of(EnhancedTxState.OtherStates.New));

            // wait for acknowledgement from all participants that they have received the event
            mCoordinatorTxListener.awaitAck();
        } catch (Exception e) {
            // Closing before rethrowing releases the cache and stops the listener's event thread
            // when New cannot be written or the acknowledgement times out.
            close();
            throw e;
        }


    }

    @Override
    public UUID id() {
        return mTxId;
    }

    @Override
    public void endTransaction() throws Exception {
        // This writes Complete to the transaction node. Each worker's IncomingTxListener reacts by
        // deleting its worker node and dropping the transaction from its manager.
        mTxStatus.endTransaction();
    }

    @Override
    public <T> MultiNodeExecutionResult<RemoteDatabase, T> begin() throws DrasatorException {
        return execute(EnhancedTxState.of(TxState.Active), DatabaseCallType.BEGIN, mTxTimeouts.getBeginTimeout());
    }

    @Override
    public <T> MultiNodeExecutionResult<RemoteDatabase, T> prepare() throws DrasatorException {
        return execute(EnhancedTxState.of(TxState.Prepared), DatabaseCallType.PREPARE, mTxTimeouts.getPrepareTimeout());
    }

    @Override
    public <T> MultiNodeExecutionResult<RemoteDatabase, T> commit() throws DrasatorException {
        return execute(EnhancedTxState.of(TxState.Committed), DatabaseCallType.COMMIT, mTxTimeouts.getCommitTimeout());
    }

    @Override
    public <T> MultiNodeExecutionResult<RemoteDatabase, T> rollback() throws DrasatorException {
        return execute(EnhancedTxState.of(TxState.Rolledback), DatabaseCallType.ROLLBACK, mTxTimeouts.getRollbackTimeout());
    }

    @Override
    public <T> MultiNodeExecutionResult<RemoteDatabase, T> replicate(TransactionData<?, ?> theData) throws DrasatorException {

        // If the payload is not a Change, no database is contacted and an empty result map comes
        // back.
        if (!(theData.getData() instanceof Change)) {
            LOGGER.debug("Data to be replicated is not a data change: {}", theData.getData());

            return new MultiNodeExecutionResult<>(Collections.emptyMap());
        }

        // Only replicate passes a payload to execute; the other phases use the overload without
        // one.
        return execute(EnhancedTxState.of(EnhancedTxState.OtherStates.DataReplicated), DatabaseCallType.REPLICATE, mTxTimeouts.getReplicateTimeout(), Optional.of(theData));
    }

    @Override
    public TxTimeouts getTimeouts() {
        return mTxTimeouts;
    }

    @Override
    public void close() throws IOException {
        mCloser.close();
    }

}
