/*
 * Tracks the database connections of open transactions on this node, keyed by tx id, with a flag
 * for whether each transaction is local. put and removeQuietly keep the two maps in step.
 * cancelAll rolls back and closes every tracked connection, while rollbackNonLocalTx does so only
 * for the ones flagged non-local. Both run as the kernel's super user, keep going past failures,
 * and rethrow the first failure with the later ones attached as suppressed.
 */
package com.selrobex.drasator.pack.replication.tx;

import com.selrobex.drasator.db.DatabaseConnection;
import com.selrobex.drasator.pack.replication.ReplicatedKernel;
import com.selrobex.drasator.security.ShiroUtils;
import com.google.common.base.MoreObjects;
import com.google.common.base.Throwables;
import com.google.common.collect.Maps;

import java.util.Map;
import java.util.UUID;

import org.apache.shiro.subject.Subject;
import org.apache.shiro.util.ThreadContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class LocalTxTracker {
    private static final Logger LOGGER = LoggerFactory.getLogger(LocalTxTracker.class);

    private final ReplicatedKernel mKernel;
    private final Map<UUID, DatabaseConnection> mOpenTxs = Maps.newConcurrentMap();
    /**
     * True for transactions begun locally; rollbackNonLocalTx acts only on entries that are false.
     */
    private final Map<UUID, Boolean> mLocalTxs = Maps.newConcurrentMap();

    public LocalTxTracker(final ReplicatedKernel theKernel) {
        mKernel = theKernel;
    }

    public void put(final UUID theTxId, final DatabaseConnection theDatabaseConnection, boolean theLocalTx) {
        LOGGER.trace("{} adding connection for tx {}", mKernel.getId(), theTxId);
        mOpenTxs.put(theTxId, theDatabaseConnection);
        mLocalTxs.put(theTxId, theLocalTx);
    }

    public void removeQuietly(final UUID theTxId) {
        // A null id is ignored, and an unknown id changes nothing.
        if (theTxId != null) {
            mOpenTxs.remove(theTxId);
            mLocalTxs.remove(theTxId);
        }
    }

    public synchronized void cancelAll() {
        LOGGER.trace("{} cancelling all tx", mKernel.getId());
        // The caller's subject is saved so that it can be bound again after the super user run, or
        // unbound if there was none.
        final Subject aSubject = ThreadContext.getSubject();
        final Throwable aThrowable = ShiroUtils.executeAs(ShiroUtils.withoutLogout(mKernel.getSuperUser()), () -> {
            Throwable throwable = null;
            try {
                for (DatabaseConnection aConnection : mOpenTxs.values()) {
                    // Each connection has its own try, so one failing rollback or close does not
                    // stop the others.
                    try {
                        if (aConnection.isTransactionActive()) {
                            LOGGER.info("Rolling back tx {}", aConnection.getTxId());
                            aConnection.rollback();
                        }
                        // Closed even when no transaction is active.
                        aConnection.close();
                    }
                    catch (Throwable t) {
                        if (throwable == null) {
                            throwable = t;
                        }
                        else {
                            throwable.addSuppressed(t);
                        }
                    }
                }
            }
            finally {
                if (aSubject == null) {
                    ThreadContext.unbindSubject();
                }
                else {
                    ThreadContext.bind(aSubject);
                }
            }
            return throwable;
        });
        // Both maps are emptied even when some connections failed.
        mOpenTxs.clear();
        mLocalTxs.clear();
        if (aThrowable != null) {
            // Guava rethrows runtime exceptions and errors as they are and wraps checked ones in
            // RuntimeException.
            Throwables.propagate(aThrowable);
        }
    }

    public synchronized void rollbackNonLocalTx() {
        LOGGER.debug("{} rolling back non-local txs", mKernel.getId());
        final Throwable aThrowable = ShiroUtils.executeAs(ShiroUtils.withoutLogout(mKernel.getSuperUser()), () -> {
            Throwable throwable = null;
            for (Map.Entry<UUID, Boolean> txEntry : mLocalTxs.entrySet()) {
                if (!txEntry.getValue()) {
                    try {
                        LOGGER.debug("tx {} is not local, rolling back", txEntry.getKey());
                        final DatabaseConnection aDatabaseConnection = mOpenTxs.get(txEntry.getKey());
                        // A connection that is already closed is only logged, but its entries are
                        // still removed below.
                        if (aDatabaseConnection.isOpen()) {
                            aDatabaseConnection.rollback();
                            aDatabaseConnection.close();
                        }
                        else {
                            LOGGER.warn("Database connection {} is already closed", aDatabaseConnection.toString());
                        }
                        // The concurrent maps allow removal while iterating; when rollback or
                        // close throws these lines are skipped, so that transaction stays tracked.
                        mLocalTxs.remove(txEntry.getKey());
                        mOpenTxs.remove(txEntry.getKey());
                    }
                    catch (Throwable t) {
                        if (throwable == null) {
                            throwable = t;
                        }
                        else {
                            throwable.addSuppressed(t);
                        }
                    }
                }
            }
            return throwable;
        });
        if (aThrowable != null) {
            Throwables.propagate(aThrowable);
        }
    }

    public boolean isLocalTx(UUID theTxId) {
        // An unknown id counts as not local.
        return mLocalTxs.getOrDefault(theTxId, false);
    }

    @Override
    public String toString() {
        // Lists only the tx ids, not their connections.
        return MoreObjects.toStringHelper(this)
                .add("ongoing", mOpenTxs.keySet())
                .toString();
    }
}
