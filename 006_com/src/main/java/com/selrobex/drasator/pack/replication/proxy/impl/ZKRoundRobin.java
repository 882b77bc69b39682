package com.selrobex.drasator.pack.replication.proxy.impl;

import com.selrobex.drasator.pack.replication.proxy.BalancingStrategy;
import com.selrobex.drasator.pack.replication.proxy.ClusterState;
import com.selrobex.drasator.pack.replication.proxy.Participant;
import com.selrobex.drasator.pack.replication.proxy.Proxy;

import java.util.List;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.api.BackgroundPathable;
import org.apache.curator.framework.api.CuratorWatcher;
import org.apache.zookeeper.WatchedEvent;

/**
 * Balances by cycling through the cluster participants in order. The list is reloaded on the next
 * call after a ZooKeeper child watch on /participants fires.
 */
public final class ZKRoundRobin implements BalancingStrategy {

	private ClusterState mClusterState;

	/**
	 * This is volatile because the watcher sets it on the ZooKeeper event thread while next()
	 * reads it on the calling thread.
	 */
	private volatile boolean mDirty = false;

	private List<Participant> mParticipants;

	private int mCount = 0;

	public ZKRoundRobin(ClusterState theClusterState, final CuratorFramework theCuratorFramework) throws Exception {
		mClusterState = theClusterState;

		// ensure the participants node has been created
		if (theCuratorFramework.checkExists().forPath("/participants") == null) {
			theCuratorFramework.create().forPath("/participants");
		}

		// register a watch for those children and use that to update the balancer
		theCuratorFramework.getChildren().usingWatcher(new CuratorWatcher() {
			@Override
			public void process(WatchedEvent theWatchedEvent) throws Exception {
				// well, we know the participants list has changed. let the balancer know we need to update it
				mDirty = true;

				// needs to be re-registered here because ZooKeeper watches work only one time
				theCuratorFramework.getChildren().usingWatcher(this).forPath("/participants");
			}
		}).forPath("/participants");

		// grab our initial copy of the participants
		mParticipants = theClusterState.getParticipants();
	}

	@Override
	public Participant next() {
		// if the dirty flag was set to true, we need to update our participants list and reset the dirty flag
		if (mDirty) {
			mParticipants = mClusterState.getParticipants();
			mDirty = false;
		}

		// if we have no participants, there is nothing to balance over
		if (mParticipants.size() == 0) {
			// This throws before the modulo below, which would otherwise divide by zero.
			throw Proxy.NoParticipants;
		}

		// mCount stays below the list size, so it never overflows. With 3 participants and mCount
		// 2, this returns index 2 and mCount wraps to 0. The modulo is applied again here in case
		// a refresh shrank the list.
		int aIndex = mCount % mParticipants.size();
		mCount = ++mCount % mParticipants.size();

		return mParticipants.get(aIndex);
	}
}
