/*
 * Runs on each node and reacts to transaction nodes appearing, changing and disappearing under
 * "/tx". When a transaction node appears, each non-coordinator creates an ephemeral worker node in
 * state New under that transaction's workers parent, which the coordinator's listener counts.
 * Every update is read and passed to the manager. Complete or a removed transaction node deletes
 * this node's worker node and drops the transaction from the manager. A connection suspension
 * cancels all transactions in the manager.
 */
package com.selrobex.drasator.pack.replication.tx;

import com.selrobex.drasator.pack.replication.ZKClient;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.recipes.cache.PathChildrenCacheEvent;
import org.apache.curator.framework.recipes.cache.PathChildrenCacheListener;
import org.apache.curator.utils.ZKPaths;
import org.apache.zookeeper.KeeperException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Agent on the remote node that receives an incoming transaction request by a coordinator and starts a local
 * transaction
 */
public final class IncomingTxListener implements PathChildrenCacheListener {

    private static final Logger LOGGER = LoggerFactory.getLogger(IncomingTxListener.class);


    private final ZKClient mZKClient;

    private final MultiNodeTxManager mTxManager;

    private final String mNodeId;


    /**
     * Remote node part of transaction.
     * 
     * @param theZKClient       the ZooKeeper client
     * @param theTxManager      the transaction manager
     * @param theNodeId         the node id
     */
    public IncomingTxListener(final ZKClient theZKClient, final MultiNodeTxManager theTxManager, final String theNodeId) {
        mZKClient = theZKClient;
        mTxManager = theTxManager;
        mNodeId = theNodeId;
    }

    @Override
    public void childEvent(final CuratorFramework theCurator, final PathChildrenCacheEvent theEvent) throws Exception {

        LOGGER.debug("new tx event at {} - {}: {}", mNodeId, theEvent.getType(), theEvent.getData() != null ? theEvent.getData().getPath() : null);

        if (theEvent.getData() != null) {
            // The coordinator is looked up again on every event. The coordinator does not create a
            // worker node for itself, but it still handles updates and removals.
            final boolean aIsCoordinator = mNodeId.equals(mZKClient.getCoordinator());
            
            final String aEventPath = theEvent.getData().getPath();

            final String aTxId = getTxId(aEventPath);
            // For example, transaction "abc" on node "n1" gives "/tx-workers/abc/worker-n1". The
            // coordinator's workerId turns this back into "n1".
            final String aWorkerPath = ZKPaths.makePath("/tx-workers", aTxId + "/worker-" + mNodeId);

            switch (theEvent.getType()) {
                case CHILD_ADDED:
                    if (!aIsCoordinator) {
                        handleAdd(aWorkerPath);
                    }
                    break;
                case CHILD_UPDATED:
                    handleUpdate(aTxId, aEventPath, aWorkerPath);
                    break;
                case CHILD_REMOVED:
                    handleRemove(aTxId, aWorkerPath);
                    break;
            }
        }
        else if (theEvent.getType() == PathChildrenCacheEvent.Type.CONNECTION_SUSPENDED) {
           mTxManager.cancelAll();
        }
    }

    private String getTxId(String theFullPath) {
        // For example, "/tx/tx-abc" gives "abc". The path is expected to start with that prefix.
        return theFullPath.substring("/tx/tx-".length());
    }

    private EnhancedTxState getState(final String thePath) throws Exception {
        return EnhancedTxState.valueOf(mZKClient.getNodeData(thePath));
    }

    private void handleAdd(final String theWorkerPath) throws Exception {
        // The node is ephemeral, so it disappears when this node's session ends.
        mZKClient.createEphemeralNode(theWorkerPath,
                EnhancedTxState.of(EnhancedTxState.OtherStates.New).toBytes());
    }

    private void handleUpdate(final String theTxId, final String theEventPath, final String theWorkerPath) throws Exception {

        EnhancedTxState aState = getState(theEventPath);

        mTxManager.update(theTxId, aState);

        // After passing Complete to the manager, this node cleans up its worker node and manager
        // entry.
        if (aState.equals(EnhancedTxState.OtherStates.Complete)) {
            handleRemove(theTxId, theWorkerPath);
        }
    }

    private void handleRemove(final String theTxId, final String theWorkerPath) {
        // A node that is already gone returns early at debug level, and any other failure is
        // logged as a warning. In every case, including the early return, the finally block
        // removes the transaction from the manager.
        try {
            mZKClient.removeNode(theWorkerPath);
        } catch (Exception e) {
            if (e instanceof KeeperException.NoNodeException) {
                LOGGER.debug("node was already removed  " + theWorkerPath, e);
                return;
            } else {
                LOGGER.warn("error while removing node", e);
            }
        }
        finally {
            mTxManager.remove(theTxId);
        }
    }
}
