/*
 * Wraps a Curator client with path builders and existence-checked helpers for the replication
 * layout in ZooKeeper. Participants live under /participants, transactions under /transactions,
 * coordinators as children of /current_coordinator, databases under /database, and lock paths
 * under /locks. Reads return null or an empty list when a node is missing, and writes create
 * missing nodes and parents first. The participant list is cached in a ZKSet whose children watch
 * marks the cache dirty when membership changes, so getParticipants re-reads ZooKeeper only after
 * a change. The constructor needs a started client, since it creates /participants and sets that
 * watch at once.
 */
package com.selrobex.drasator.pack.replication.impl;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.UUID;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.api.CuratorWatcher;
import org.apache.curator.framework.imps.CuratorFrameworkState;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class ZKUtils {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(ZKUtils.class);

	private static final String PARTICIPANTS_PATH = "/participants";
	private static final String TRANSACTIONS_PATH = "/transactions";
	private static final String ENABLED_PATH = "/enabled";
	private static final String URL_PATH = "/url";
	private static final String DATABASE_PATH = "/database";
	private static final String DIRTY_PATH = "/dirty";
	private static final String STATE_PATH = "/state";
	private static final String CURRENT_COORDINATOR = "/current_coordinator";
	private static final String LOCK_ROOT = "/locks";
	
	/**
	 * Lock paths are only named here for other classes of the package; nothing in this class
	 * creates them.
	 */
	static final String ADMIN_LOCK = LOCK_ROOT + "/admin";
	static final String TXN_LOCK = LOCK_ROOT + "/transaction";
	static final String JOIN_LOCK = LOCK_ROOT + "/join";
	
	private final CuratorFramework mCuratorFramework;
	private final ZKSet mParticipants;
	
	ZKUtils(CuratorFramework theCuratorFramework) {
		mCuratorFramework = theCuratorFramework;
        try {	        	
        	// /participants must exist before ZKSet is built, because setting a children watch on
        	// a missing node fails with a no-node error.
        	if(mCuratorFramework.checkExists().forPath(PARTICIPANTS_PATH) == null) {
        		mCuratorFramework.create().creatingParentsIfNeeded().forPath(PARTICIPANTS_PATH);
        	}
        	mParticipants = ZKSet.create(this, PARTICIPANTS_PATH);
		} catch (Exception e) {
			// Rethrown unchecked so the constructor declares no checked exception.
			throw new RuntimeException(e);
		}        
	}
	
	boolean nodeExists(String theNodePath) throws Exception {
		return mCuratorFramework.checkExists().forPath(theNodePath) != null;
	}
	
	void createNode(String theNodePath) throws Exception {
		// Does nothing when the node exists, so repeated calls for the same path are harmless.
		if(!nodeExists(theNodePath)) {
			mCuratorFramework.create().creatingParentsIfNeeded().forPath(theNodePath);
		}
	}

	void removeNode(String theNodePath) throws Exception {
		if(nodeExists(theNodePath)) {
			// guaranteed makes Curator keep retrying the delete in the background if it fails on
			// connection loss, and deletingChildrenIfNeeded removes the whole subtree.
			mCuratorFramework.delete().guaranteed().deletingChildrenIfNeeded().forPath(theNodePath);
		}
	}
	
	void setNodeField(String theFieldPath, String theData) throws Exception {
		if(!nodeExists(theFieldPath)) {
			createNode(theFieldPath);
		}
		// Text is encoded with the platform default charset, the same one getNodeField decodes
		// with.
		mCuratorFramework.setData().forPath(theFieldPath, theData.getBytes());
	}
	
	String getNodeField(String theFieldPath) throws Exception {
		if(nodeExists(theFieldPath)) {
			return new String(mCuratorFramework.getData().forPath(theFieldPath));
		}
		return null;
	}
	
	List<String> getChildren(String theNodePath) throws Exception {
		if(nodeExists(theNodePath)) {
			return mCuratorFramework.getChildren().forPath(theNodePath);
		}
		else {
			return Collections.emptyList();
		}
	}
	
	void registerDataWatcher(String thePath, CuratorWatcher theWatcher) throws Exception {
		// ZooKeeper watches fire once, so the watcher must register itself again to see later
		// changes.
		mCuratorFramework.getData().usingWatcher(theWatcher).forPath(thePath);
	}
	
	Collection<String> getParticipants() throws Exception {
		return mParticipants.set();
	}
	
	void setCoordinator(String theParticipantID) throws Exception {
		// Clear previous coordinator(s)
		removeNode(CURRENT_COORDINATOR);
		// Because the parent was deleted first, only one coordinator child remains: after
		// setCoordinator("a") then setCoordinator("b"), only /current_coordinator/b exists.
		createNode(CURRENT_COORDINATOR + "/" + theParticipantID);
		
	}
	
	void unsetCoordinator(String theParticipantID) throws Exception {
		removeNode(CURRENT_COORDINATOR + "/"+ theParticipantID);
	}
	
	void reset() throws Exception {
		// /database and /locks are left in place.
		removeNode(PARTICIPANTS_PATH);
		removeNode(TRANSACTIONS_PATH);
		removeNode(CURRENT_COORDINATOR);
	}
	
	List<String> getCoordinators() throws Exception {
		return getChildren(CURRENT_COORDINATOR);
	}
	
	String getParticipantPath(String theParticipantID) {
		return PARTICIPANTS_PATH + "/" + theParticipantID;
	}
	
	String getParticipantEnabledPath(String theParticipantID){
		return getParticipantPath(theParticipantID) + ENABLED_PATH;
	}
	
	public void setParticipantEnabled(String theParticipantId, boolean theEnabled) throws Exception {
		String aPath = getParticipantPath(theParticipantId);
		setNodeField(aPath, Boolean.toString(theEnabled));		
	}
	
	public boolean isParticipantEnabled(String theParticipantID) throws Exception {
		String aPath = getParticipantPath(theParticipantID);
		String aValue = getNodeField(aPath);
		// A missing node or any value other than "true" (ignoring case) gives false.
		return (aValue != null && Boolean.parseBoolean(aValue));
	}

	
	String getParticipantURLPath(String theParticipantID) {
		return getParticipantPath(theParticipantID) + URL_PATH;
	}
	
	String getTransactionPath(UUID theTransactionID) {
		return TRANSACTIONS_PATH + "/" + theTransactionID;
	}
	
	String getParticipantFromTxParticipantStatePath(String theTxParticipantStatePath) {
		// The tokenizer drops empty tokens, so "/transactions/42/participants/p1/state" yields
		// transactions, 42, participants, p1 and returns "p1"; fewer than four segments throws
		// NoSuchElementException.
		StringTokenizer aTokenizer = new StringTokenizer(theTxParticipantStatePath, "/");
		aTokenizer.nextToken(); // Skip "transactions"
		aTokenizer.nextToken(); // Skip transaction ID
		aTokenizer.nextToken(); // Skip "participants"
		return aTokenizer.nextToken(); // Participant ID
		
	}
	
	String getTransactionDBPath(UUID theTxId) {
		return getTransactionPath(theTxId) + DATABASE_PATH;
	}
	
	String getTransactionParticipantStatePath(UUID theTxId, String theParticipantID) {
		return getTransactionParticipantsPath(theTxId) + "/"
	+ theParticipantID + STATE_PATH;
	}

	String getTransactionDirtyPath(UUID theTxId) {
		return getTransactionPath(theTxId) + DIRTY_PATH;
	}
	
	String getTransactionParticipantsPath(UUID theTxId) {
		return getTransactionPath(theTxId) + "/participants";
	}
	
	String getLastTransactionPath(String theDatabase) {
		// Per-database data lives under the top-level /database, separate from a transaction's own
		// /database child.
		return DATABASE_PATH + "/" + theDatabase;
	}
	
	List<String> getDatabases() throws Exception {
		return getChildren(DATABASE_PATH);
	}
	
	/**
	 * Cache the creation of this list until the observed node changes
	 *
	 */
	private static final class ZKList {
		
		/**
		 * Starts empty and dirty, so the first list() call reads ZooKeeper.
		 */
		private ImmutableList<String> mList = ImmutableList.of();		
		private volatile boolean mDirty = true;
		private final ZKUtils mZKUtils;
		private final String mPath;
		
		static ZKList create(ZKUtils theUtils, String thePath) throws Exception {
			return new ZKList(theUtils, thePath);
		}
		
		private ZKList(final ZKUtils theUtils, final String thePath) throws Exception {
			theUtils.mCuratorFramework.getChildren().usingWatcher(new CuratorWatcher() {

				@Override
				public void process(WatchedEvent theWatchedEvent) throws Exception {

					mDirty = true;
					// The watch is re-armed on every event, since each ZooKeeper watch fires only
					// once.
					theUtils.mCuratorFramework.getChildren().usingWatcher(this).forPath(thePath);
				}
					    					  
			  }).forPath(thePath); 
			
			mZKUtils = theUtils;
			mPath = thePath;
		}
		
		public List<String> list() throws Exception {
			if (mDirty) {
				mList = ImmutableList.copyOf(mZKUtils.getChildren(mPath));
				mDirty = false;
			}
			
			return mList;
		}
	}

	/**
	 * Cache the creation of this set until the observed node changes
	 *
	 */
	private static final class ZKSet {
		
		private ImmutableSet<String> mSet = ImmutableSet.of();		
		private volatile boolean mDirty = true;
		private final ZKUtils mZKUtils;
		private final String mPath;
		
		static ZKSet create(ZKUtils theUtils, String thePath) throws Exception {
			return new ZKSet(theUtils, thePath);
		}
		
		private ZKSet (final ZKUtils theUtils, final String thePath) throws Exception {

			theUtils.mCuratorFramework.getChildren().usingWatcher(new CuratorWatcher() {

				@Override
				public void process(WatchedEvent theWatchedEvent) throws Exception {

					// The cache is marked dirty before any re-arm attempt, so the next set()
					// reloads even if no new watch is set.
					mDirty = true;
					// No new watch is set once the client is stopped or the watched node itself
					// was deleted.
					if(theUtils.mCuratorFramework.getState() != CuratorFrameworkState.STOPPED
							&& theWatchedEvent.getType() != Watcher.Event.EventType.NodeDeleted) {

						try {
							theUtils.mCuratorFramework.getChildren().usingWatcher(this).forPath(thePath);
						} catch (KeeperException.ConnectionLossException e) {
							LOGGER.info("ConnectionLoss event while registering a watch, curator was likely shutdown.", e);
						}
					}
				}
				
				
			  }).forPath(thePath); 
			
			mZKUtils = theUtils;
			mPath = thePath;
		}
		
		public Set<String> set() throws Exception {
			if (mDirty) {
				// Cleared before the read so that a watch firing during the read sets it again and
				// forces another reload; on failure it is restored so the next call retries.
				mDirty = false;
				try {
					mSet = ImmutableSet.copyOf(mZKUtils.getChildren(mPath));
				} catch (Exception e) {
					mDirty = true;
					throw e;
				}
			}
			
			// An immutable snapshot, so callers cannot change the cache and later reloads do not
			// alter a set already returned.
			return mSet;
		}
	}
}
