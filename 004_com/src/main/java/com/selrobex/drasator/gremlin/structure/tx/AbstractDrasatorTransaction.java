/*
 * Base for per-thread transactions over Drasator connections. connection() gives each thread one
 * connection held in a ThreadLocal and opens a fresh one when the thread has none or its
 * connection is closed. It records every connection it opens in one shared list.
 * closeTrackedConnections closes everything in that list for all threads and empties it. isOpen
 * reads a per-thread flag that starts false.
 */
package com.selrobex.drasator.gremlin.structure.tx;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.Connection;
import com.selrobex.drasator.api.ConnectionConfiguration;
import com.selrobex.drasator.graph.util.Pawprints;
import com.selrobex.drasator.gremlin.structure.DrasatorGraph;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Lists;

import java.util.LinkedList;

import org.apache.tinkerpop.gremlin.structure.util.AbstractThreadLocalTransaction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

abstract class AbstractDrasatorTransaction extends AbstractThreadLocalTransaction implements DrasatorTransaction {
    private static final Logger LOGGER = LoggerFactory.getLogger(DrasatorGraph.class);

    /**
     * Shared by all threads, so within this class it is only touched inside the synchronized
     * methods.
     */
    protected final LinkedList<Connection> mConns = Lists.newLinkedList();
    protected final ThreadLocal<Connection> mThreadLocalConns = ThreadLocal.withInitial(() -> null);
    protected final ThreadLocal<Boolean> mInTransaction = ThreadLocal.withInitial(() -> false);
    protected final ConnectionConfiguration mConnectionConfig;

    @VisibleForTesting
    public AbstractDrasatorTransaction(DrasatorGraph theGraph) {
        super(theGraph);
        mConnectionConfig = theGraph.connectionConfiguration();
    }

    synchronized protected Connection trackConnection(Connection theConnection) {
        mConns.add(theConnection);
        return theConnection;
    }

    public boolean isOpen() {
        return mInTransaction.get();
    }

    @Override
    public Connection connection() {
        if ((mThreadLocalConns.get() != null) && (mThreadLocalConns.get().isOpen())) {
            return mThreadLocalConns.get();
        }

        // If connect fails, nothing is stored or tracked, so the error is logged and rethrown and
        // the next call simply tries again.
        try {
            Connection aConnection = mConnectionConfig.connect();
            mThreadLocalConns.set(aConnection);
            return trackConnection(aConnection);
        }
        catch (DrasatorException e) {
            LOGGER.error("Error opening a Drasator connection", e);
            throw e;
        }
    }

    @Override
    public synchronized void closeTrackedConnections() {
        for (Connection aConn : mConns) {
            try {
                if (aConn != null) {
                    aConn.close();
                }
            }
            catch (DrasatorException e) {
                Pawprints.logOrThrow("Error closing tracked Connection", e);
            }
        }

        // Thread-local slots still point at the closed connections, but the isOpen check in
        // connection() replaces them on next use.
        mConns.clear();
    }
}
