package com.selrobex.drasator.pack.replication;

import com.selrobex.common.curator.framework.locks.InterProcessTxLock;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.pack.replication.util.DistributedLock;

import java.util.List;
import java.util.Map;

public interface ClusteredDatabase extends AutoCloseable {

    /**
     * The global write lock.
     *
     * @return as above
     */
    InterProcessTxLock writeLock();

    /**
     * This lock is separate from writeLock; adminLock, per its own comment, can keep other members
     * from taking joins as well as writes.
     */
    InterProcessTxLock joinLock();

    /**
     * The admin lock that can be used to prevent other cluster members from taking joins, commits or writes.
     *
     * @return the admin lock
     */
    DistributedLock adminLock();

    /**
     * @param theDatabase the database for which to get the last transaction
     * @return The last successful commit to the database across the cluster.
     */
    String getLastTransaction(final String theDatabase) throws DrasatorException;

    /**
     * Note the last transaction.
     * @param theDatabase the database
     * @param theTransaction the transaction id
     */
    void setLastTransaction(final String theDatabase, final String theTransaction) throws DrasatorException;

    List<String> getDatabases() throws DrasatorException;

    void setDatabases(final Map<String, String> theInternalMetadata) throws DrasatorException;

    void dropDatabase(final String theName) throws DrasatorException;

    /**
     * @return whether the cluster is read only (readonly-start): no node commits a transaction until readonly-stop
     */
    boolean isReadOnly() throws DrasatorException;

    void setReadOnly(final boolean theReadOnly) throws DrasatorException;

    /**
     * Narrows AutoCloseable.close to DrasatorException, so try-with-resources callers need not
     * catch a checked Exception.
     */
    @Override
    void close() throws DrasatorException;
}
