/*
 * Creates ConnectableIndex instances for a given index and its metadata. This singleton factory
 * receives an IndexIO and a CancellationManager once through injection and hands the same pair to
 * every index it creates. Restoring goes through create, so it does not read the backup or write
 * to the stream.
 */
package com.selrobex.drasator.db.index;

import com.selrobex.common.cancellation.CancellationManager;
import com.selrobex.drasator.db.ConnectableFactory;
import com.selrobex.drasator.db.ConnectableMetadata;
import com.selrobex.drasator.index.Index;
import com.selrobex.drasator.index.io.IndexIO;
import com.selrobex.drasator.util.backup.Backup;
import com.google.common.base.Preconditions;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.PrintStream;
import java.util.Optional;

/**
 * A {@link ConnectableFactory} for creating {@link ConnectableIndex}s.
 */
@Singleton
public final class ConnectableIndexFactory implements ConnectableFactory<ConnectableIndex> {

    private final IndexIO mIndexIO;
    private final CancellationManager mCancellationManager;

    @Inject
    public ConnectableIndexFactory(final IndexIO theIndexIO, final CancellationManager theCancellationManager) {
        mIndexIO = theIndexIO;
        mCancellationManager = theCancellationManager;
    }

    @Override
    public Optional<ConnectableIndex> create(final ConnectableMetadata theMetadata, final Index theIndex) {
        // A null index fails here with a NullPointerException. The metadata is not checked, and
        // the returned Optional is never empty.
        Preconditions.checkNotNull(theIndex, "Must provide an RDF index");
        return Optional.of(new ConnectableIndex(theMetadata, mIndexIO, theIndex, mCancellationManager));
    }

    @Override
    public Optional<ConnectableIndex> restore(final ConnectableMetadata theMetadata, final Index theIndex, final Backup theBackup, final PrintStream theStream) throws Exception {
        // At creation, we don't do anything with storage so restore is the same as create
        return create(theMetadata, theIndex);
    }
}
