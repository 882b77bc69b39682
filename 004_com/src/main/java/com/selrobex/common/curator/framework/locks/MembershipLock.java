/*
 * Implements a cluster-wide write lock on ZooKeeper through Curator, in the inner WriteLock class.
 * tryLock first creates an ephemeral sequential node under lockDir and waits until no
 * lower-numbered node remains, watching only the next lower one. It then takes the shared
 * localReadLock permit and adds this member's nodeId under a barrier node named after its
 * sequence, waiting until the barrier has as many children as the cluster has members. Both waits
 * draw on one nanosecond budget, and unlock must follow a successful tryLock.
 */
package com.selrobex.common.curator.framework.locks;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.pack.replication.ClusterMember;
import com.selrobex.drasator.pack.replication.impl.zookeeper.ZkCluster;
import com.selrobex.drasator.pack.replication.util.DistributedLock;
import com.selrobex.drasator.pack.replication.util.DistributedReadWriteLock;
import com.google.common.base.Throwables;

import java.io.IOException;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.annotation.concurrent.ThreadSafe;

import org.apache.curator.framework.CuratorFramework;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.Watcher;

@ThreadSafe
public class MembershipLock implements DistributedReadWriteLock {

    private final String lockDir;
    private final String barrierDir;
    private final CuratorFramework framework;
    /**
     * Fair single-permit semaphore shared by the outer instance; waitForBarrier takes it and keeps
     * it on success, so it is returned by unlock, or by waitForBarrier itself when the barrier
     * times out.
     */
    private Semaphore localReadLock = new Semaphore(1, true);
    private final String nodeId;
    private final ZkCluster cluster;

    public MembershipLock(ZkCluster cluster, String nodeId, final String theLockDir, final String theBarrierDir) {
        lockDir = theLockDir;
        barrierDir = theBarrierDir;
        framework = cluster.getCurator();
        this.cluster = cluster;
        this.nodeId = nodeId;
    }

    @Override
    public DistributedLock readLock() {
        return null;
    }

    @Override
    public DistributedLock writeLock() {
        return null;
    }


    private class WriteLock implements DistributedLock {
        private final Lock localWriteLock = new ReentrantLock();
        private final Lock localBarrierLock = new ReentrantLock();
        private final Condition localWriteBlock = localWriteLock.newCondition();
        private final Condition localBarrierCondition = localBarrierLock.newCondition();

        /**
         * Path of the held lock node, set only after both waits succeed; null means not held.
         * tryLock declares a local of the same name, so only the this-qualified assignment changes
         * it.
         */
        private volatile String lockNode;

        @Override
        public boolean isHeld() throws IOException {
            return lockNode != null;
        }

        @Override
        public boolean isInLock() throws IOException {
            return lockNode != null;
        }

        @Override
        public void lock() throws IOException, InterruptedException {
            tryLock(Long.MAX_VALUE, TimeUnit.NANOSECONDS);
        }

        @Override
        public void unlock() throws IOException {
            // The node is deleted before the state is cleared, so if deletion fails lockNode stays
            // set and the permit is not returned.
            try {
                framework.delete().forPath(lockNode);
                lockNode = null;
                localReadLock.release();
            }
            catch (Exception theE) {
                throw new IOException(theE);
            }
        }

        @Override
        public boolean tryLock(final long timeout, final TimeUnit unit) throws IOException, InterruptedException {
            // One budget spans both waits: each wait returns what remains, and zero or less means
            // timeout, after which the finally block deletes the new node.
            long timeLeftNanos = unit.toNanos(timeout);
            boolean delete = false;
            String lockNode = null;

            try {
                lockNode = framework.create()
                                    .withMode(CreateMode.EPHEMERAL_SEQUENTIAL)
                                    .forPath(lockDir + "/lock-");

                timeLeftNanos = waitForWriteLock(timeLeftNanos, lockNode);
                if (timeLeftNanos <= 0) {
                    delete = true;
                    return false;
                }

                timeLeftNanos = waitForBarrier(timeLeftNanos, cluster, lockNode);
                if (timeLeftNanos <= 0) {
                    delete = true;
                    return false;
                }

                this.lockNode = lockNode;
                return true;
            }
            catch (Exception e) {
                // Only a node that was actually created needs deleting; any failure, including an
                // interrupt, is rethrown wrapped in DrasatorException.
                delete = lockNode != null;
                throw new DrasatorException(e);
            } finally {
                if (delete) {
                    deleteNode(lockNode);
                }
            }
        }

        private long waitForBarrier(long nanosLeft, final ZkCluster theCluster, final String theLockNode) throws Exception {
            // The permit is taken before the barrier with no timeout, and kept on success until
            // unlock.
            localReadLock.acquire();
            boolean success = false;
            localBarrierLock.lock();
            try {
                // The barrier shares the lock node's sequence suffix, so lock node lock-0000000012
                // gives barrierDir/barrier-0000000012, under which each member adds an ephemeral
                // child named by its nodeId.
                String barrierPath = barrierDir + "/barrier-" + theLockNode.substring(theLockNode.lastIndexOf("-") + 1);
                try {
                    framework.create()
                             .creatingParentsIfNeeded()
                             .withMode(CreateMode.EPHEMERAL)
                             .forPath(barrierPath + "/" + nodeId);
                }
                catch (KeeperException ke) {
                    // An existing child means this member already joined this barrier, which is
                    // not treated as an error.
                    if (ke.code() != KeeperException.Code.NODEEXISTS) {
                        throw ke;
                    }
                }
                while (nanosLeft > 0) {
                    List<String> allNodes = framework.getChildren()
                                                     .usingWatcher((Watcher) event -> {
                                                         localBarrierLock.lock();
                                                         try {
                                                             localBarrierCondition.signal();
                                                         }
                                                         finally {
                                                             localBarrierLock.unlock();
                                                         }
                                                     })
                                                     .forPath(barrierPath);
                    Set<ClusterMember> knownClusterMembers = theCluster.allMembers(true);
                    // Only counts are compared, not which members joined: with three known members
                    // the loop ends once the barrier has three children.
                    if (allNodes.size() != knownClusterMembers.size()) {
                        nanosLeft = localBarrierCondition.awaitNanos(nanosLeft);
                    }
                    else {
                        // every known member has reached the barrier
                        break;
                    }
                }

                // A zero budget after the loop counts as failure, so the finally block returns the
                // permit.
                success = nanosLeft > 0;
                return nanosLeft;
            } finally {
                if (!success) {
                    localReadLock.release();
                }

                localBarrierLock.unlock();
            }
        }

        /**
         * A node that is already gone counts as deleted; IOException, DrasatorException and
         * InterruptedException pass through unchanged and other failures are wrapped in
         * IOException.
         */
        private void deleteNode(final String theLockNode) throws IOException, InterruptedException {
            try {
                framework.delete().forPath(theLockNode);
            }
            catch (KeeperException ke) {
                if (ke.code() != KeeperException.Code.NONODE) {
                    throw new IOException(ke);
                }
            }
            catch (Exception e) {
                Throwables.propagateIfInstanceOf(e, IOException.class);
                Throwables.propagateIfInstanceOf(e, DrasatorException.class);
                Throwables.propagateIfInstanceOf(e, InterruptedException.class);
                throw new IOException(e);
            }
        }

        private long waitForWriteLock(final long waitTimeNanos, final String theLockNode) throws Exception {
            long timeLeftNanos = waitTimeNanos;
            localWriteLock.lock();
            try {
                // Each pass re-reads the children, since the nodes ahead may change between
                // passes; an interrupted thread leaves the loop with time still left.
                while (timeLeftNanos > 0 && !Thread.currentThread().isInterrupted()) {
                    List<String> children = framework.getChildren()
                                                     .forPath(lockDir);

                    // if there are no other locks, great
                    if (children.size() <= 1) {
                        return timeLeftNanos;
                    }

                    // otherwise, we need to find the child that is "less" than ourselves
                    long ourId = Long.valueOf(theLockNode.substring(theLockNode.lastIndexOf("-") + 1));
                    long maxId = Long.MIN_VALUE;
                    String watchNode = null;
                    for (String child : children) {
                        long idx = Long.valueOf(child.substring(child.lastIndexOf("-") + 1));
                        // Picks the closest lower id: with children 3, 5 and 7 and ours 7, the
                        // watch goes on 5, so each waiter watches only its predecessor.
                        if (idx < ourId && idx > maxId) {
                            watchNode = child;
                            maxId = idx;
                        }
                    }
                    if (watchNode == null) {
                        return timeLeftNanos;
                    }

                    try {
                        framework.getData()
                                 .usingWatcher((Watcher) event -> {
                                     localWriteLock.lock();
                                     try {
                                         localWriteBlock.signalAll();
                                     } finally {
                                         localWriteLock.unlock();
                                     }
                                 })
                                 .forPath(lockDir + "/" + watchNode);
                    }
                    catch (KeeperException.NoNodeException e) {
                        // the node ahead of us is already gone, look again
                        continue;
                    }

                    // awaitNanos returns the remaining time, at most zero on timeout, which ends
                    // the loop.
                    timeLeftNanos = localWriteBlock.awaitNanos(timeLeftNanos);
                }

                return timeLeftNanos;
            } finally {
                localWriteLock.unlock();
            }
        }
    }
}
