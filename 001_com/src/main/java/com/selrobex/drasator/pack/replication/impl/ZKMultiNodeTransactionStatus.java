/*
 * Reads and writes a transaction's state as the data of its ZooKeeper node "/tx/tx-<id>". setState
 * writes any EnhancedTxState there, and endTransaction writes Complete. close deletes both the
 * transaction node and its workers node, and it attempts both deletions even if the first one
 * fails.
 */
package com.selrobex.drasator.pack.replication.impl;

import com.selrobex.drasator.pack.replication.ZKClient;
import com.selrobex.drasator.pack.replication.tx.EnhancedTxState;
import com.selrobex.drasator.pack.replication.tx.MultiNodeTransactionStatus;

import java.io.IOException;
import java.util.Arrays;
import java.util.UUID;

import org.apache.curator.utils.ZKPaths;
import org.apache.zookeeper.KeeperException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZKMultiNodeTransactionStatus implements MultiNodeTransactionStatus {

    private static final Logger LOGGER = LoggerFactory.getLogger(ZKMultiNodeTransactionStatus.class);


    private final ZKClient mZKClient;

    private final UUID mTxId;

    private final String mTxPath;

    ZKMultiNodeTransactionStatus(final ZKClient theZKClient, final UUID theTxId) {
        mZKClient = theZKClient;
        mTxId = theTxId;
        // This path must match the prefix that IncomingTxListener.getTxId strips off.
        mTxPath = "/tx/tx-" + mTxId;
    }

    @Override
    public void close() throws IOException {
        IOException aIOException = null;

        // Both nodes are deleted in turn. A failure on the first one does not stop the attempt on
        // the second.
        for (String aPath : Arrays.asList(
                "/tx/tx-" + mTxId,
                ZKPaths.makePath("/tx-workers", mTxId.toString()))) {
            try {
                mZKClient.removeNode(aPath);
            }
            catch (Exception e) {

                // A node that is already gone counts as success, so calling close twice, or after
                // the workers' own cleanup, does not throw.
                if (e instanceof KeeperException.NoNodeException) {
                    LOGGER.debug("node was already deleted: " + aPath, e);
                }
                else if (aIOException == null) {
                    // The first real failure becomes the thrown IOException, and any later failure
                    // is attached as suppressed. For example, if both deletions fail, one
                    // exception is thrown with one suppressed cause.
                    aIOException = new IOException(e);
                }
                else {
                    aIOException.addSuppressed(e);
                }
            }
        }
        if (aIOException != null) {
            throw aIOException;
        }
    }

    @Override
    public void setState(EnhancedTxState theState) throws Exception {
        // The state is stored as the enum constant's name, for example "Committed", and the
        // workers read it back through EnhancedTxState.valueOf.
        mZKClient.setNodeData(mTxPath, theState);
    }

    @Override
    public void endTransaction() throws Exception {
        setState(EnhancedTxState.of(EnhancedTxState.OtherStates.Complete));
    }

}
