/*
 * Records a replicated transaction in the transaction log and forwards its data to the other
 * cluster members. The constructor logs a Started record. Each replicate call logs the changes as
 * update records and, unless PackUtils.isReplication() is true, sends them to the remote
 * connections and gathers failures. prepare expels the failed nodes and reports success; commit or
 * rollback logs the outcome, then a done record and a flush. close releases the base transaction,
 * then the replicator.
 */
package com.selrobex.drasator.pack.replication;

import com.selrobex.common.base.Change;
import com.selrobex.common.base.Duration;
import com.selrobex.common.rdf.StatementSource;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.db.index.StatementSourceChunkProcessor;
import com.selrobex.drasator.db.tx.IndexChange;
import com.selrobex.drasator.db.tx.TxFormats;
import com.selrobex.drasator.pack.replication.impl.TxAction;
import com.selrobex.drasator.pack.replication.tx.Replicate;
import com.selrobex.drasator.pack.replication.util.PackUtils;
import com.selrobex.tx.api.BaseResourceTransaction;
import com.selrobex.tx.api.PrepareResult;
import com.selrobex.tx.api.TransactionData;
import com.selrobex.tx.api.logging.TxLog;
import com.selrobex.tx.api.logging.TxLogRecord;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The transaction which collects the necessary data to be sent to other cluster nodes.
 */
class ReplicationTransaction extends BaseResourceTransaction {

    private static final Logger LOGGER = LoggerFactory.getLogger(ReplicationTransaction.class);

    /**
     * The replicator used to replicate data from transaction
     */
    protected final Replicate.Replicator<PackConnection> mReplicator;

    /**
     * Our membership node id
     */
    protected final String mNodeId;

    /**
     * Our membership
     */
    protected final ClusterMember myNode;

    /**
     * The replicate failures map
     */
    protected final Map<String, Exception> mReplicateFailures;

    /**
     * The name of the database we replicate
     */
    protected final String mDb;

    private final TxLog mTxLog;

    /**
     * Id of the outer transaction being replicated; it goes into the Started and done records and
     * the remote replicate calls, and the coordinator uses it as the lock owner.
     */
    protected final UUID mTx;

    public ReplicationTransaction(ClusterMember myNode, Replicate.Replicator<PackConnection> theReplicator, String theDb, UUID theTx,
                                  Map<String, Exception> theReplicateFailures, TxLog theTxLog) {
        super(META_TRANSACTION);
        this.mReplicator = theReplicator;
        this.myNode = myNode;
        this.mReplicateFailures = theReplicateFailures;
        this.mTxLog = theTxLog;
        this.mNodeId = this.myNode.getId();
        this.mTx = theTx;
        this.mDb = theDb;
        // Runs last because it reads mTx and mTxLog; an IOException from the log surfaces as
        // DrasatorException and aborts construction.
        writeTxLog(TxLogRecord.RecordType.Started);
    }

    public void replicate(TransactionData<Change<IndexChange, StatementSource>, TxFormats.RDF> theData) throws DrasatorException {
        // The local log is written before any remote send, so the updates are recorded even if
        // every member fails.
        writeUpdateTxLog(theData);
        try{
            // When isReplication() reports true, the data is only logged here and nothing is
            // forwarded.
            if(!PackUtils.isReplication()){
                // The timeout comes from the TX_TIMEOUTS map in the cluster configuration under
                // TxAction.REPLICATE, or ClusterOptions.DEFAULT_TIMEOUT if that entry is missing;
                // failed nodes are not expelled yet but returned as a map for prepare to act on.
                Map<String, Exception> aFailures = mReplicator.action()
                                                              .name("replicate")
                                                              .timeout((Duration) ((ImmutableMap) myNode.getOwningCluster().getClusterConfig().get(ClusterOptions.TX_TIMEOUTS))
                                                                             .getOrDefault(TxAction.REPLICATE, ClusterOptions.DEFAULT_TIMEOUT))
                                                              .remote(aConn -> aConn.replicate(mTx, theData))
                                                              .expelFailedNodes(false)
                                                              .execute()
                                                              .getFailures();
                mReplicateFailures.putAll(aFailures);
            }
        }catch (Exception e){
            LOGGER.debug("Node {}: Failed to replicate transaction data", mNodeId, e);
            // A failure of the whole action is stored under a null key, which the HashMap built in
            // join accepts, so prepare still sees a non-empty map.
            mReplicateFailures.put(null, e);
        }
    }

    @Override
    public void close() {
        try {
            super.close();
        }
        finally {
            // The replicator is closed even if the base close throws.
            mReplicator.close();
        }
    }

    @Override
    protected PrepareResult prepare() {
        // Failures gathered across all replicate calls are acted on here, once; prepare returns
        // success either way, so a failing member does not by itself roll back the transaction.
        if (!mReplicateFailures.isEmpty()) {
            //this will expelled only the nodes that failed during replicate method.
            mReplicator.expelFailedNodes(mReplicateFailures);
        }
        //there will be no prepare operation because everything was done in replicate steps. The transaction data it expected to be consumed and applied on target nodes.
        return PrepareResult.success();
    }

    @Override
    protected void commit() {
        writeTxLog(TxLogRecord.RecordType.Commit);
    }

    @Override
    protected void rollback() {
        writeTxLog(TxLogRecord.RecordType.Rollback);
    }

    private void writeTxLog(TxLogRecord.RecordType theRecordType){
        try {
            TxLogRecord aRecord = null;
            switch (theRecordType){
                case Started:
                    aRecord = TxLogRecord.started(mTx, getId());
                    break;
                case Commit:
                    aRecord = TxLogRecord.commit(getId());
                    break;
                case Rollback:
                    aRecord = TxLogRecord.rollback(getId());
                    break;
                default:
                    throw new DrasatorException("Unexpected record type: " + theRecordType);
            }
            mTxLog.append(aRecord);
            // Only the outcome records are followed by a done record and a flush; a Started record
            // is appended without a flush.
            if(theRecordType == TxLogRecord.RecordType.Commit || theRecordType == TxLogRecord.RecordType.Rollback){
                mTxLog.append(TxLogRecord.done(mTx, getId()));
                mTxLog.flush();
            }
        }
        catch(IOException e) {
            // A log write failure becomes a DrasatorException. In the constructor this fails the
            // creation itself.
            throw new DrasatorException("Could not write to transaction log", e);
        }
    }

    private void writeUpdateTxLog(TransactionData<Change<IndexChange, StatementSource>, TxFormats.RDF> theData) {
            // With no log there is nothing to record, and replication still proceeds.
            if(mTxLog == null) return;
            // Each piece the processor hands to the callback becomes one update record tagged with
            // this resource's id.
            StatementSourceChunkProcessor aStatementSourceChunkProcessor = new StatementSourceChunkProcessor(theData);
            aStatementSourceChunkProcessor.apply(
                    theChangeRDFTransactionData -> {
                        try {
                            mTxLog.append(TxLogRecord.update(theChangeRDFTransactionData, getId()));
                        } catch (IOException theE) {
                            // The callback cannot throw IOException, so it is rethrown unchecked;
                            // this call sits outside replicate's catch, so the exception reaches
                            // the caller.
                            throw new RuntimeException(theE);
                        }
                    }
            );
    }
}
