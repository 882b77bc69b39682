/*
 * The base for Drasator transactions, giving each thread its own Connection and keeping every
 * connection it opens. connection() holds one connection per thread in a ThreadLocal and reuses it
 * while it is open. Each new connection is also appended to a list shared by all threads, under
 * the instance lock, so closeTrackedConnections can close them all later, whichever thread opened
 * them. The in-transaction flag is kept per thread as well, and subclasses set and clear it.
 */
package com.selrobex.drasator.gremlin.structure.tx;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.Connection;
import com.selrobex.drasator.api.ConnectionConfiguration;
import com.selrobex.drasator.graph.util.Pawprints;
import com.selrobex.drasator.gremlin.structure.RuntimeDrasatorException;
import com.selrobex.drasator.gremlin.structure.DrasatorGraph;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Lists;

import java.util.LinkedList;

import org.apache.tinkerpop.gremlin.structure.util.AbstractTransaction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract Drasator Transaction
 */
abstract class AbstractDrasatorTransaction extends AbstractTransaction implements DrasatorTransaction {

    private static final Logger LOGGER = LoggerFactory.getLogger(DrasatorGraph.class);

    /**
     * Shared across threads: it is changed only inside synchronized methods of this instance.
     */
    protected final LinkedList<Connection> mConns = Lists.newLinkedList();

    protected final ThreadLocal<Connection> mThreadLocalConns = ThreadLocal.withInitial(() -> null);

    /**
     * A per-thread open flag. Here isOpen just returns it, and subclasses decide when it changes.
     */
    protected final ThreadLocal<Boolean> mInTransaction = ThreadLocal.withInitial(() -> false);

    protected final ConnectionConfiguration mConnectionConfig;

    @VisibleForTesting
    public AbstractDrasatorTransaction(DrasatorGraph theGraph) {
        super(theGraph);
        mConnectionConfig = theGraph.connectionConfiguration();
    }

    /**
     * Synchronized because several threads may open connections at once while sharing the one
     * list.
     */
    protected synchronized Connection trackConnection(Connection theConnection) {
        mConns.add(theConnection);
        return theConnection;
    }

    @Override
    public boolean isOpen() {
        return mInTransaction.get();
    }

    @Override
    public Connection connection() {
        // The thread's connection is reused while it is open. A missing or closed one is replaced
        // by a new, tracked connection. Connect failures become RuntimeDrasatorException.
        if (mThreadLocalConns.get() != null && mThreadLocalConns.get().isOpen()) {
            return mThreadLocalConns.get();
        }
        else {
            try {
                Connection aConnection = mConnectionConfig.connect();
                // A closed connection replaced here stays in the tracked list until
                // closeTrackedConnections clears it.
                mThreadLocalConns.set(aConnection);
                return trackConnection(aConnection);
            } catch (DrasatorException e) {
                LOGGER.error("Error opening a Drasator connection", e);
                throw new RuntimeDrasatorException("Error trying to begin Transaction", e);
            }
        }
    }

    @Override
    public synchronized void closeTrackedConnections() {
        // Each close failure goes to Pawprints.logOrThrow; if that returns, the loop continues.
        // The list is cleared only after the loop finishes, so a throw leaves every entry still
        // tracked.
        for (Connection aConn : mConns) {
            try {
                if (aConn != null) {
                    aConn.close();
                }
            } catch (DrasatorException e) {
                Pawprints.logOrThrow("Error closing tracked Connection", e);
            }
        }
        mConns.clear();
    }
}
