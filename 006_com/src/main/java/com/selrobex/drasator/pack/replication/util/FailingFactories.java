/*
 * Produces ConnectableFactory instances for exercising transaction failure paths: each public
 * method picks a ResourceTransaction, or a Supplier of one, that fails or blocks at a given phase
 * and hands it to wrappedFactory. WrappedFactory passes that supplier to every WrappedConnectable
 * it creates. Each connectable passes it to every SingleResourceTransactionConnection it opens,
 * where join finally calls get and enlists the result in the caller's Transaction. The configured
 * failure or block therefore only fires when a transaction joins a connection, not when the
 * factory or connectable is built.
 */
package com.selrobex.drasator.pack.replication.util;

import com.selrobex.drasator.db.Connectable;
import com.selrobex.drasator.db.ConnectableConnection;
import com.selrobex.drasator.db.ConnectableFactory;
import com.selrobex.drasator.db.ConnectableMetadata;
import com.selrobex.drasator.db.ConnectionContext;
import com.selrobex.drasator.index.Index;
import com.selrobex.drasator.util.backup.Backup;
import com.selrobex.tx.api.ResourceTransaction;
import com.selrobex.tx.api.util.BlockingResourceTransaction;
import com.selrobex.tx.api.util.DummyResourceTransaction;
import com.selrobex.tx.api.util.FailingResourceTransaction;
import com.google.common.base.Optional;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.common.util.concurrent.Uninterruptibles;

import java.io.PrintStream;
import java.util.concurrent.CountDownLatch;

public final class FailingFactories {

    public static ConnectableFactory failingPrepare() {
        return wrappedFactory(FailingResourceTransaction.failDuringPrepare());
    }

    public static ConnectableFactory failingCommit() {
        return wrappedFactory(FailingResourceTransaction.failDuringCommit());
    }

    public static ConnectableFactory failingRollback() {
        return wrappedFactory(FailingResourceTransaction.failDuringRollback());
    }

    public static ConnectableFactory failingReplicate() {
        throw new UnsupportedOperationException("not implemented yet");
    }

    /**
     * The latch is awaited inside get, so the wait happens each time a connection joins a
     * transaction, not when the factory is made. Interrupts do not end the wait, so a latch that
     * is never counted down blocks the joining thread indefinitely. After release, each join gets
     * a new DummyResourceTransaction.
     */
    public static ConnectableFactory blockOnBegin(final CountDownLatch theLatch) {
        return wrappedFactory(new Supplier<ResourceTransaction>() {
            @Override
            public ResourceTransaction get() {
                Uninterruptibles.awaitUninterruptibly(theLatch);

                return new DummyResourceTransaction();
            }
        });
    }

    public static ConnectableFactory blockOnPrepare(final CountDownLatch theLatch) {
        return wrappedFactory(BlockingResourceTransaction.blockOnPrepare(theLatch));
    }


    public static ConnectableFactory blockOnCommit(final CountDownLatch theLatch) {
        return wrappedFactory(BlockingResourceTransaction.blockOnCommit(theLatch));
    }

    public static ConnectableFactory blockOnRollback(final CountDownLatch theLatch) {
        return wrappedFactory(BlockingResourceTransaction.blockOnRollback(theLatch));
    }

    /**
     * Wraps the single instance with Suppliers.ofInstance, so every connection opened from the
     * resulting factory joins the very same ResourceTransaction object.
     */
    private static ConnectableFactory wrappedFactory(ResourceTransaction theTx) {
        return wrappedFactory(Suppliers.ofInstance(theTx));
    }

    private static ConnectableFactory wrappedFactory(Supplier<ResourceTransaction> theTx) {
        return new WrappedFactory(theTx);
    }

    public static class WrappedFactory implements ConnectableFactory {

        protected final Supplier<ResourceTransaction> mFailingTransaction;

        protected WrappedFactory(Supplier<ResourceTransaction> theFailingTransaction) {
            mFailingTransaction = theFailingTransaction;
        }

        /**
         * Always returns a present value; the metadata and index are not used.
         */
        @Override
        public Optional<Connectable> create(ConnectableMetadata theMetadata, Index theIndex) throws Exception {
            return Optional.<Connectable>of(new WrappedConnectable(mFailingTransaction));
        }

        /**
         * Ignores the backup and the stream and builds a fresh connectable exactly as create does.
         */
        @Override
        public Optional restore(ConnectableMetadata theMetadata, Index theIndex, Backup theBackup, PrintStream theStream) throws Exception {
            return create(theMetadata, theIndex);
        }
    }

    public static class WrappedConnectable implements Connectable {

        private final Supplier<ResourceTransaction> mFailingTransaction;

        protected WrappedConnectable(Supplier<ResourceTransaction> theFailingTransaction) {
            mFailingTransaction = theFailingTransaction;
        }

        /**
         * The lifecycle, optimize and backup hooks all do nothing, so the connectable holds no
         * resources to set up or release.
         */
        @Override
        public void initialize() throws Exception {

        }

        @Override
        public void close() throws Exception {

        }

        @Override
        public ConnectableConnection openConnection(ConnectionContext theContext) throws Exception {
            return new SingleResourceTransactionConnection(mFailingTransaction);
        }

        @Override
        public void optimize() throws Exception {
            
        }

        @Override
        public void backup(Backup.BackupSink theBackupSink) throws Exception {
            
        }
    }
}
