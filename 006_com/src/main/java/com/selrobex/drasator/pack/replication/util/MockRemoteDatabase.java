/*
 * Implements RemoteDatabase with no side effects: every transaction phase, replicate and close
 * return without doing anything, sync returns null, and only the node id and database name hold
 * data.
 */
package com.selrobex.drasator.pack.replication.util;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.pack.replication.RemoteDatabase;
import com.selrobex.drasator.util.backup.Backup;
import com.selrobex.tx.api.TransactionData;

import java.util.UUID;

/**
 * <p>Class to mock a remote db for testing</p>
 *
 */
public final class MockRemoteDatabase implements RemoteDatabase {

    /**
     * Returned by getNode, while mDb below is returned by getName.
     */
    private final String mId;
    private final String mDb;

    /**
     * Uses the id for both fields, so new MockRemoteDatabase("n1") reports "n1" from both getNode
     * and getName.
     */
    public MockRemoteDatabase(final String theId) {
        this(theId, theId);
    }

    public MockRemoteDatabase(final String theId, final String theDb) {
        mId = theId;
        mDb = theDb;
    }

    @Override
    public String getName() {
        return mDb;
    }

    @Override
    public String getNode() {
        return mId;
    }

    @Override
    public void close() throws Throwable {

    }

    @Override
    public void begin(final UUID theTransactionID) throws DrasatorException {

    }

    @Override
    public void prepare(final UUID theTransactionID) throws DrasatorException {

    }

    @Override
    public void commit(final UUID theTransactionID) throws DrasatorException {

    }

    @Override
    public void rollback(final UUID theTransactionID) throws DrasatorException {

    }

    @Override
    public void replicate(final UUID theTransactionID, final TransactionData theData) throws DrasatorException {

    }

    /**
     * Returns null rather than a Backup, so callers that sync must not dereference the result.
     */
    @Override
    public Backup sync() throws DrasatorException {
        return null;
    }
}
