/*
 * Tracks in memory the TxState that each cluster node reports for each transaction id, along with
 * a dirty flag and state-change listeners per transaction. setState records a node's state and
 * then synchronously notifies that transaction's listeners. endTransaction discards the states,
 * the dirty flag and the listeners for the id in one step.
 */
package com.selrobex.drasator.pack.replication.impl;

import com.selrobex.drasator.pack.replication.tx.TxStateChangeListener;
import com.selrobex.drasator.pack.replication.tx.TxStateChangedEvent;
import com.selrobex.tx.api.TxState;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class JVMMultiNodeTransactionStatus implements MultiNodeTransactionStatus {

    /**
     * Outer map keyed by transaction id, inner map by node id; an inner map is created by the
     * first setState for its transaction.
     */
    private final Map<UUID, Map<String, TxState>> mGlobalTxState = Maps.newConcurrentMap();
    private final Set<UUID> mDirtyTxs = Sets.newHashSet();
    private final ListMultimap<UUID, TxStateChangeListener> mListeners = ArrayListMultimap.create();

    @Override
    public TxState getState(final String theClusterNodeId, final UUID theTxId) {

        // Returns null for an unknown or ended transaction, and also for a node that never
        // reported.
        Map<String, TxState> aTxState = mGlobalTxState.get(theTxId);
        if (aTxState == null) {
            return null;
        }

        return aTxState.get(theClusterNodeId);
    }

    @Override
    public void setState(final String theClusterNodeId, final UUID theTxId, final TxState theState) {

        Map<String, TxState> aTxState = mGlobalTxState.computeIfAbsent(theTxId, theKey -> Maps.<String, TxState>newConcurrentMap());

        aTxState.put(theClusterNodeId, theState);

        List<TxStateChangeListener> aTxListeners = mListeners.get(theTxId);
        if (!aTxListeners.isEmpty()){
            // One event object is shared by all listeners, which run on the caller's thread in
            // registration order.
            TxStateChangedEvent aEvent = new TxStateChangedEvent(theClusterNodeId, theState);

            for (int i = 0, n = aTxListeners.size(); i < n;i++) {
                aTxListeners.get(i).stateChanged(aEvent);
            }
        }
    }

    @Override
    public void endTransaction(UUID theTxId) {
        // Afterwards getState returns null and isDirty returns false for this id.
        mGlobalTxState.remove(theTxId);
        mDirtyTxs.remove(theTxId);
        mListeners.removeAll(theTxId);
    }

    @Override
    public boolean isDirty(UUID theTxId) {
        return mDirtyTxs.contains(theTxId);
    }

    @Override
    public void setDirty(UUID theTxId, boolean theDirty) {
        if (theDirty) {
            mDirtyTxs.add(theTxId);
        }

        else {
            mDirtyTxs.remove(theTxId);
        }
    }

    @Override
    public synchronized void registerListener(UUID theTxId, TxStateChangeListener theListener) {
        mListeners.put(theTxId, theListener);
    }

}
