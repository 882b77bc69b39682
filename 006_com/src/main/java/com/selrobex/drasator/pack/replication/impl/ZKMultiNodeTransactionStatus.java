/*
 * Keeps each transaction's per-participant state and a per-transaction dirty flag as text data in
 * ZooKeeper nodes, through a ZKUtils helper bound to the same Curator client. State nodes sit at
 * /transactions/<txId>/participants/<participantId>/state and the flag at
 * /transactions/<txId>/dirty; values are enum names and "true"/"false". registerListener creates a
 * state node for each participant known at that moment and puts a one-shot data watch on it. The
 * inner watcher maps a fired event back to its participant, reads the current state, re-arms
 * itself and notifies the listener. endTransaction deletes the whole transaction subtree.
 */
package com.selrobex.drasator.pack.replication.impl;

import com.selrobex.drasator.pack.replication.tx.TxStateChangeListener;
import com.selrobex.drasator.pack.replication.tx.TxStateChangedEvent;
import com.selrobex.tx.api.TxState;

import java.util.UUID;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.api.CuratorWatcher;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;

public class ZKMultiNodeTransactionStatus implements MultiNodeTransactionStatus {

	private final CuratorFramework mCuratorFramework;
	private final ZKUtils mZKUtils;
	
	ZKMultiNodeTransactionStatus(CuratorFramework theCuratorFramework) {
		mCuratorFramework = theCuratorFramework;
		// Building ZKUtils creates /participants if absent and sets a children watch on it, so the
		// client must already be started.
		mZKUtils = new ZKUtils(mCuratorFramework);
	}
	
	protected CuratorFramework getCurator() {
		return mCuratorFramework;
	}
	
	@Override
	public void setState(String theParticipantID, UUID theTxId,
			TxState theState) throws Exception {
			String theTxParticipantStatePath = mZKUtils.getTransactionParticipantStatePath(theTxId, theParticipantID);
			// setNodeField creates the node and its parents on first write.
			mZKUtils.setNodeField(theTxParticipantStatePath, theState.toString());
	}

	@Override
	public TxState getState(String theParticipantID, UUID theTxId)
			throws Exception {
		String theTxParticipantStatePath = mZKUtils.getTransactionParticipantStatePath(theTxId, theParticipantID);
		try {
			String aValue = mZKUtils.getNodeField(theTxParticipantStatePath);
			// A missing node gives null, and text that is no TxState name is mapped to null by the
			// catch below rather than thrown.
			return (aValue == null) ? null : TxState.valueOf(aValue);
		} catch (IllegalArgumentException e) {
			return null;
		}		
	}

	@Override
	public void endTransaction(UUID theTxId) throws Exception {
		String theTransactionPath = mZKUtils.getTransactionPath(theTxId);
		// Removes the dirty flag and all participant state nodes of the transaction together.
		mZKUtils.removeNode(theTransactionPath);
	}

	@Override
	public void setDirty(UUID theTxId, boolean theDirty) throws Exception {
		String theTransactionDirtyPath =  mZKUtils.getTransactionDirtyPath(theTxId);
		mZKUtils.setNodeField(theTransactionDirtyPath, Boolean.toString(theDirty));
	}

	@Override
	public boolean isDirty(UUID theTxId) throws Exception {
		String theTransactionDirtyPath =  mZKUtils.getTransactionDirtyPath(theTxId);
		// A missing node yields null, which parseBoolean turns into false.
		return Boolean.parseBoolean(mZKUtils.getNodeField(theTransactionDirtyPath));
	}

	@Override
	public void registerListener(UUID theTxId,
			TxStateChangeListener theListener) throws Exception {
		// One watcher object serves all participant nodes of this transaction; the event path
		// tells them apart.
		ZKTxStateChangeWatcher mZKTxStateChangeListener = new ZKTxStateChangeWatcher(theTxId, theListener);
		mZKTxStateChangeListener.registerWatcher();
	}

	class ZKTxStateChangeWatcher implements CuratorWatcher {

		private final UUID mTxID;
		private final TxStateChangeListener mTxStateChangeListener;
			
		ZKTxStateChangeWatcher(UUID theTxId, TxStateChangeListener theTxStateChangeListener) {
			mTxID = theTxId;
			mTxStateChangeListener = theTxStateChangeListener;
		}
		
		@Override
		public void process(WatchedEvent theEvent) throws Exception {
			// Get participant ID from state path
			String aParticipantID = mZKUtils.getParticipantFromTxParticipantStatePath(theEvent.getPath());
			// The state is read when the event is handled, so it may be newer than the change that
			// fired the watch, and is null once the node is gone.
			TxStateChangedEvent anEvent = new TxStateChangedEvent(aParticipantID, getState(aParticipantID, mTxID));
			String aTxParticipantStatePath = mZKUtils.getTransactionParticipantStatePath(mTxID, aParticipantID);
			// Unless the node was deleted, the watch is re-armed before the listener runs, so a
			// change made during the callback still triggers the watcher.
			if (theEvent.getType() != Watcher.Event.EventType.NodeDeleted) {
				mZKUtils.registerDataWatcher(aTxParticipantStatePath, this);
			}
			mTxStateChangeListener.stateChanged(anEvent);
		}
		
		void registerWatcher() throws Exception {
			// Only participants present now are watched; one that joins later gets no watch for
			// this transaction.
			for(String aParticipantID : mZKUtils.getParticipants()) {
				String aTxParticipantStatePath = mZKUtils.getTransactionParticipantStatePath(mTxID, aParticipantID);
				// The node is created first because a data watch set through getData on a missing
				// node fails with a no-node error.
				mZKUtils.createNode(aTxParticipantStatePath);
				mZKUtils.registerDataWatcher(aTxParticipantStatePath, this);
			}
		}
	}
}
