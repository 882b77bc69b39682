package com.selrobex.drasator.pack.replication.util;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.pack.replication.RemoteDatabase;
import com.selrobex.drasator.pack.replication.impl.DelegatingRemoteDatabase;
import com.selrobex.tx.api.TransactionData;
import com.google.common.base.Function;
import com.google.common.util.concurrent.Uninterruptibles;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * Test wrappers. Each method returns a Guava Function that wraps a RemoteDatabase in a
 * DelegatingRemoteDatabase and overrides exactly one step. Every other call is left to
 * DelegatingRemoteDatabase. Each apply call builds a new wrapper, and the Function itself keeps no
 * state.
 */
public final class FailingDatabases {

    /**
     * Returns a function that wraps a remote database so that its {@link
     * RemoteDatabase#replicate(java.util.UUID, TransactionData)} method always fails
     * @return the function
     */
    public static Function<RemoteDatabase, RemoteDatabase> failingReplicate() {
        return new Function<RemoteDatabase, RemoteDatabase>() {
            @Override
            public RemoteDatabase apply(final RemoteDatabase input) {
                return new DelegatingRemoteDatabase(input) {
                    @Override
                    public void replicate(final UUID theId, final TransactionData theData) throws DrasatorException {
                        // The transaction id is printed to stderr before throwing, so a failing
                        // test shows which transaction was refused. The override never calls the
                        // wrapped database, so the node never receives the data.
                        System.err.println("failing replicate tx: " + theId);
                        throw new DrasatorException("supposed to fail");
                    }
                };
            }
        };
    }

    /**
     * Returns a function that wraps a remote database so that its {@link
     * RemoteDatabase#commit(java.util.UUID)} method always fails
     * @return the function
     */
    public static Function<RemoteDatabase, RemoteDatabase> failingCommit() {
        return new Function<RemoteDatabase, RemoteDatabase>() {
            @Override
            public RemoteDatabase apply(final RemoteDatabase input) {
                return new DelegatingRemoteDatabase(input) {
                    @Override
                    public void commit(final UUID theId) throws DrasatorException {
                        // Every commit throws, whatever the id, and the wrapped database never
                        // sees the commit.
                        System.err.println("failing commit tx: " + theId);
                        throw new DrasatorException("supposed to fail");
                    }
                };
            }
        };
    }

    /**
     * Returns a function that wraps a remote database so that its {@link
     * RemoteDatabase#rollback(java.util.UUID)} method always fails
     * @return the function
     */
    public static Function<RemoteDatabase, RemoteDatabase> failingRollback() {
        return new Function<RemoteDatabase, RemoteDatabase>() {
            @Override
            public RemoteDatabase apply(final RemoteDatabase input) {
                return new DelegatingRemoteDatabase(input) {
                    @Override
                    public void rollback(final UUID theId) throws DrasatorException {
                        // Unlike the other wrappers, this message does not include the transaction
                        // id.
                        System.err.println("failing rollback!");
                        throw new DrasatorException("supposed to fail");
                    }
                };
            }
        };
    }

    /**
     * Returns a function that wraps a remote database so that its {@link
     * RemoteDatabase#commit(java.util.UUID)} method blocks for ten seconds instead of committing
     * @return the function
     */
    public static Function<RemoteDatabase, RemoteDatabase> failingCommitTxTimeout() {
        return new Function<RemoteDatabase, RemoteDatabase>() {
            @Override
            public RemoteDatabase apply(final RemoteDatabase input) {
                return new DelegatingRemoteDatabase(input) {
                    @Override
                    public void commit(final UUID theId) throws DrasatorException {
                        // Sleeps ten seconds and then returns normally without committing on the
                        // wrapped database. An interrupt cannot cut the sleep short; Guava
                        // restores the interrupt flag once it ends. Any caller whose commit
                        // timeout is under ten seconds sees a timeout.
                        Uninterruptibles.sleepUninterruptibly(10, TimeUnit.SECONDS);
                    }
                };
            }
        };
    }
}
