/*
 * Round-robin balancing over a participant list that follows the ZooKeeper members path. The
 * constructor creates the path if absent, sets a child watch that marks the list dirty on any
 * change, then loads the list. next reloads the list when it is dirty and throws
 * Proxy.NoParticipants when it is empty.
 */
package com.selrobex.drasator.pack.replication.proxy.impl;

import com.selrobex.drasator.pack.replication.proxy.BalancingStrategy;
import com.selrobex.drasator.pack.replication.proxy.ClusterState;
import com.selrobex.drasator.pack.replication.proxy.Participant;
import com.selrobex.drasator.pack.replication.proxy.Proxy;

import java.util.List;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.api.CuratorWatcher;
import org.apache.zookeeper.WatchedEvent;

public final class ZKRoundRobin implements BalancingStrategy {

  private ClusterState mClusterState;

  private volatile boolean mDirty = false;

  private List<Participant> mParticipants;

  private int mCount = 0;

  public ZKRoundRobin(final ClusterState theClusterState, final CuratorFramework theCuratorFramework) throws Exception {
    mClusterState = theClusterState;

    if (theCuratorFramework.checkExists().forPath(ClusterStateImpl.PARTICIPANTS_PATH) == null) {
      theCuratorFramework.create().forPath(ClusterStateImpl.PARTICIPANTS_PATH);
    }

    // The watch is set before the first load, so a membership change between the two still marks
    // the list dirty.
    theCuratorFramework.getChildren().usingWatcher(new CuratorWatcher() {
      public void process(final WatchedEvent theWatchedEvent) throws Exception {
        mDirty = true;
        // watches fire only once, so register again
        theCuratorFramework.getChildren().usingWatcher(this).forPath(ClusterStateImpl.PARTICIPANTS_PATH);
      }
    }).forPath(ClusterStateImpl.PARTICIPANTS_PATH);

    mParticipants = theClusterState.getParticipants();
  }

  @Override
  public Participant next() {
    if (mDirty) {
      mParticipants = mClusterState.getParticipants();
      mDirty = false;
    }

    if (mParticipants.size() == 0) {
      throw Proxy.NoParticipants;
    }

    // Taking the index modulo the current size keeps a shrunken list in range; with three
    // participants and mCount 2, index 2 is returned and mCount wraps to 0.
    int aIndex = mCount % mParticipants.size();
    mCount = ++mCount % mParticipants.size();

    return mParticipants.get(aIndex);
  }
}
