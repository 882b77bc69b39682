/*
 * Stores cluster coordination state in ZooKeeper through a Curator client: a read/write
 * transaction lock, an admin mutex, a join lock built from both, a per-database node holding the
 * last transaction id as text, and a marker node whose presence makes the cluster read only. The
 * lock objects are built once in the constructor and handed out by the accessors, while every data
 * method goes straight to ZooKeeper with no local cache. ZooKeeper errors are turned into
 * DrasatorException, and a few "already in that state" codes are absorbed so those calls are
 * idempotent.
 */
package com.selrobex.drasator.pack.replication.impl.zookeeper;

import com.selrobex.common.curator.framework.locks.CuratorReadWriteTxLock;
import com.selrobex.common.curator.framework.locks.InterProcessTxLock;
import com.selrobex.common.curator.framework.locks.NonReentrantCuratorReadWriteLock;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.pack.replication.ClusteredDatabase;
import com.selrobex.drasator.pack.replication.impl.DistributedMultiLock;
import com.selrobex.drasator.pack.replication.util.DistributedLock;
import com.selrobex.drasator.pack.replication.util.DistributedReadWriteTxLock;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.recipes.locks.InterProcessMutex;
import org.apache.curator.utils.ZKPaths;
import org.apache.zookeeper.KeeperException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the cluster-wide locks and each database's last transaction id in ZooKeeper, all under
 * "/drasator/cluster/4.3".
 */
public class ZkDatabase implements ClusteredDatabase {

    private static final Logger LOGGER = LoggerFactory.getLogger(ZkDatabase.class);

    /**
     * Global lock for writers to database for the cluster -- read locks for writes won't succeed if this node
     * needs to sync or join
     */
    private final DistributedReadWriteTxLock mTxnLock;

    /**
     * Global administrative lock for cluster
     */
    private final CuratorLock mAdminLock;

    /**
     * Global lock for joining the cluster, combining the transaction write lock and the admin lock
     */
    private final InterProcessTxLock mJoinLock;

    private final CuratorFramework mFramework;

    ZkDatabase(CuratorFramework theFramework) throws DrasatorException {
        mFramework = theFramework;

        try {
            // Writers take the shared read side of this lock, so many of them can commit at once,
            // while the exclusive write side is held only through the join lock.
            mTxnLock = new CuratorReadWriteTxLock("txn", new NonReentrantCuratorReadWriteLock(theFramework, "/drasator/cluster/4.3/locks/transaction"));
            mAdminLock = new CuratorLock("admin", new InterProcessMutex(theFramework, "/drasator/cluster/4.3/locks/admin"));

            // A joining node holds both the exclusive transaction lock and the admin lock, which
            // stops all writers and all admin work for as long as the join lasts.
            mJoinLock =  new DistributedMultiLock("join", mTxnLock.writeLock(), mAdminLock);
        }
        catch (Exception theE) {
            // A DrasatorException is rethrown unchanged. Any other failure is wrapped in one.
            Throwables.propagateIfInstanceOf(theE, DrasatorException.class);
            throw new DrasatorException(theE);
        }
    }

    @Override
    public void close() throws DrasatorException {
        // Each lock is released in its own connection check and try block, so a failure on one
        // still lets the others be released. When the client is disconnected nothing is released
        // and no error is raised. The join lock goes first because it is made of the write lock
        // and the admin lock, which are then checked one by one.
        if (mFramework.getZookeeperClient().isConnected()) {
            try {
                if(mJoinLock.isAcquiredByAny()) {
                    mJoinLock.releaseAll();
                }
            }
            catch (Exception e) {
                LOGGER.warn("Unable to release lock cleanly", e);
            }
        }

        if(mFramework.getZookeeperClient().isConnected()) {
            try {
                if(mAdminLock.isInLock()) {
                    mAdminLock.unlock();
                }
            }
            catch(Exception e) {
                LOGGER.warn("Unable to release lock cleanly", e);
            }
        }

        if(mFramework.getZookeeperClient().isConnected()) {
            try {
                if(mTxnLock.readLock().isAcquiredByAny()) {
                    mTxnLock.readLock().releaseAll();
                }
            }
            catch(Exception e) {
                LOGGER.warn("Unable to release lock cleanly", e);
            }
        }

        if(mFramework.getZookeeperClient().isConnected()) {
            try {
                if (mTxnLock.writeLock().isAcquiredByAny()) {
                    mTxnLock.writeLock().releaseAll();
                }
            }
            catch(Exception e) {
                LOGGER.warn("Unable to release lock cleanly", e);
            }
        }
    }

    @Override
    public InterProcessTxLock writeLock() {
        // Hands out the read side of the transaction lock so that writers across the cluster share
        // it, and only a join, which holds the write side, blocks them.
        return mTxnLock.readLock();
    }

    @Override
    public InterProcessTxLock joinLock() {
        return mJoinLock;
    }

    @Override
    public DistributedLock adminLock() {
        return mAdminLock;
    }

    @Override
    public String getLastTransaction(final String theDatabase) throws DrasatorException {
        // Each database is a child node of the databases path, and its data is the last
        // transaction id.
        String theTxnPath = ZKPaths.makePath("/drasator/cluster/4.3/databases", theDatabase);
        try {
            byte[] data = mFramework.getData().forPath(theTxnPath);
            if (data == null) {
                throw new DrasatorException(String.format("Last txn for db %s(%s) is empty!", theDatabase, theTxnPath));
            }
            // Uses the platform default charset, matching the getBytes() call in
            // setLastTransaction.
            return new String(data);
        }
        catch (KeeperException ke) {
            // A missing node means the database was never recorded with setLastTransaction, and
            // this is reported separately from other ZooKeeper errors.
            if (ke.code() == KeeperException.Code.NONODE) {
                throw new DrasatorException("Database " + theDatabase + " does not exist!");
            }
            throw new DrasatorException(ke);
        }
        catch (Exception theE) {
            Throwables.propagateIfInstanceOf(theE, DrasatorException.class);
            throw new DrasatorException(theE);
        }
    }

    @Override
    public void setLastTransaction(final String theDatabase, final String theTxnId) throws DrasatorException {
        Preconditions.checkNotNull(theDatabase, "Database cannot be null");
        Preconditions.checkNotNull(theTxnId, "Tx id cannot be null");
        String dbPath = ZKPaths.makePath("/drasator/cluster/4.3/databases", theDatabase);

        try {
            // The common case is a plain overwrite of an existing node. Only when it fails with
            // NONODE is the node created.
            mFramework.setData().forPath(dbPath, theTxnId.getBytes());
        }
        catch (KeeperException ke) {
            if (ke.code() == KeeperException.Code.NONODE) {
                try {
                    // creatingParentsIfNeeded also builds the databases path on a fresh cluster,
                    // so the first database recorded needs no setup step.
                    mFramework.create().creatingParentsIfNeeded().forPath(dbPath);
                    // The recursive call writes the id into the node just created. It normally
                    // returns on its first setData, so the depth stays small.
                    setLastTransaction(theDatabase, theTxnId);
                }
                catch (KeeperException createError) {
                    if (createError.code() != KeeperException.Code.NODEEXISTS) {
                        throw new DrasatorException(createError);
                    }
                    // NODEEXISTS means another node created the same path between the failed
                    // setData and this create, so the write is simply retried.
                    setLastTransaction(theDatabase, theTxnId);
                }
                catch (Exception theE) {
                    Throwables.propagateIfInstanceOf(theE, DrasatorException.class);
                    throw new DrasatorException(theE);
                }
            }
            else {
                throw new DrasatorException(ke);
            }
        }
        catch (Exception theE) {
            Throwables.propagateIfInstanceOf(theE, DrasatorException.class);
            throw new DrasatorException(theE);
        }
    }

    @Override
    public List<String> getDatabases() throws DrasatorException {
        try {
            return mFramework.getChildren().forPath("/drasator/cluster/4.3/databases");
        }
        catch (KeeperException ke) {
            if (ke.code() == KeeperException.Code.NONODE) {
                // The databases path is created only by the first setLastTransaction, so its
                // absence means no database is known yet rather than an error.
                return Collections.emptyList();
            }
            throw new DrasatorException(ke);
        }
        catch (Exception theE) {
            Throwables.propagateIfInstanceOf(theE, DrasatorException.class);
            throw new DrasatorException(theE);
        }
    }

    @Override
    public void setDatabases(Map<String, String> theDbs) throws DrasatorException {
        // Writes each entry in turn with no transaction around them, so a failure part way leaves
        // the earlier entries already stored.
        for (Map.Entry<String, String> db : theDbs.entrySet()) {
            setLastTransaction(db.getKey(), db.getValue());
        }
    }

    @Override
    public void dropDatabase(final String database) throws DrasatorException {
        try {
            mFramework.delete().forPath(ZKPaths.makePath("/drasator/cluster/4.3/databases", database));
        }
        catch (KeeperException ke) {
            // Deleting a database that does not exist counts as success, so repeated drops are
            // harmless.
            if (ke.code() != KeeperException.Code.NONODE) {
                throw new DrasatorException(ke);
            }
        }
        catch (Exception theE) {
            throw new DrasatorException(theE);
        }
    }

    /**
     * The cluster is read only while the node "/drasator/cluster/4.3/readonly" exists.
     */
    @Override
    public boolean isReadOnly() throws DrasatorException {
        try {
            // checkExists returns a null Stat when the node is absent, and only the node's
            // presence matters here, not its data.
            return mFramework.checkExists().forPath("/drasator/cluster/4.3/readonly") != null;
        }
        catch (Exception theE) {
            throw new DrasatorException(theE);
        }
    }

    @Override
    public void setReadOnly(final boolean theReadOnly) throws DrasatorException {
        try {
            if (theReadOnly) {
                // Parents are created as needed so the flag can be set on a cluster tree that has
                // no other nodes yet.
                mFramework.create().creatingParentsIfNeeded().forPath("/drasator/cluster/4.3/readonly");
            }
            else {
                mFramework.delete().forPath("/drasator/cluster/4.3/readonly");
            }
        }
        catch (KeeperException ke) {
            // the cluster is already in the mode asked for
            if (ke.code() != KeeperException.Code.NODEEXISTS && ke.code() != KeeperException.Code.NONODE) {
                throw new DrasatorException(ke);
            }
        }
        catch (Exception theE) {
            throw new DrasatorException(theE);
        }
    }
}
