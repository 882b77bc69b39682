/*
 * Records in memory, for each transaction id, the state each cluster node reports, together with a
 * dirty flag and listeners for that transaction. setState stores a node's state and then notifies
 * that transaction's listeners, and endTransaction discards everything about the transaction.
 * Lookups for unknown transactions return null or false.
 */
package com.selrobex.drasator.pack.replication.impl;

import com.selrobex.drasator.pack.replication.tx.TxStateChangeListener;
import com.selrobex.drasator.pack.replication.tx.TxStateChangedEvent;
import com.selrobex.tx.api.TxState;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class JVMMultiNodeTransactionStatus implements MultiNodeTransactionStatus {

    /**
     * Maps transaction id to a map of node id to state; the inner maps are synchronized so several
     * nodes can report on one transaction at the same time.
     */
    private final Map<UUID, Map<String, TxState>> mGlobalTxState = Maps.newConcurrentMap();
    private final Set<UUID> mDirtyTxs = Sets.newHashSet();

    /**
     * Guarded by this object's monitor; it is only read or changed inside synchronized code.
     */
    private final ListMultimap<UUID, TxStateChangeListener> mListeners = ArrayListMultimap.create();

    @Override
    public TxState getState(final String theClusterNodeId, final UUID theTxId) {
        final Map<String, TxState> aTxState = mGlobalTxState.get(theTxId);
        if (aTxState == null) {
            return null;
        }
        return aTxState.get(theClusterNodeId);
    }

    @Override
    public void setState(final String theClusterNodeId, final UUID theTxId, final TxState theState) {
        Map<String, TxState> aTxState = mGlobalTxState.get(theTxId);
        // Two threads can both miss here; with putIfAbsent one map wins and the other thread
        // adopts it, so no node's state is lost.
        if (aTxState == null) {
            aTxState = Collections.synchronizedMap(Maps.<String, TxState>newHashMap());
            final Map<String, TxState> aPrior = mGlobalTxState.putIfAbsent(theTxId, aTxState);
            if (aPrior != null) {
                aTxState = aPrior;
            }
        }
        aTxState.put(theClusterNodeId, theState);

        final List<TxStateChangeListener> aTxListeners;
        synchronized (this) {
            // Listeners are copied under the lock and called outside it, so a listener can
            // register more listeners or end the transaction without changing the loop below.
            aTxListeners = Lists.newArrayList(mListeners.get(theTxId));
        }
        if (!aTxListeners.isEmpty()) {
            final TxStateChangedEvent aEvent = new TxStateChangedEvent(theClusterNodeId, theState);
            for (int i = 0, n = aTxListeners.size(); i < n; i++) {
                aTxListeners.get(i).stateChanged(aEvent);
            }
        }
    }

    @Override
    public synchronized void endTransaction(final UUID theTxId) {
        // Drops the states, the dirty flag and the listeners together, so a later setState for the
        // same id starts a fresh record.
        mGlobalTxState.remove(theTxId);
        mDirtyTxs.remove(theTxId);
        mListeners.removeAll(theTxId);
    }

    @Override
    public boolean isDirty(final UUID theTxId) {
        // Returns false for unknown or ended transactions.
        return mDirtyTxs.contains(theTxId);
    }

    @Override
    public void setDirty(final UUID theTxId, final boolean theDirty) {
        if (theDirty) {
            mDirtyTxs.add(theTxId);
        }
        else {
            mDirtyTxs.remove(theTxId);
        }
    }

    @Override
    public synchronized void registerListener(final UUID theTxId, final TxStateChangeListener theListener) {
        mListeners.put(theTxId, theListener);
    }
}
