/*
 * Creates the replication connectable for a database, whether that database is being created or
 * restored; the Pack is injected once and shared by every connectable this factory makes.
 */
package com.selrobex.drasator.pack.replication;

import com.selrobex.drasator.db.ConnectableFactory;
import com.selrobex.drasator.db.ConnectableMetadata;
import com.selrobex.drasator.index.Index;
import com.selrobex.drasator.util.backup.Backup;
import com.google.inject.Inject;

import java.io.PrintStream;
import java.util.Optional;

/**
 * Creates a new {@link com.selrobex.drasator.db.Connectable} for replication
 */
final class ReplicationConnectableFactory implements ConnectableFactory<ReplicationConnectable> {
    private final Pack mPack;

    @Inject
    ReplicationConnectableFactory(final Pack thePack) {
        mPack = thePack;
    }

    @Override
    public Optional<ReplicationConnectable> create(final ConnectableMetadata theMetadata, final Index theIndex) throws Exception {
        // The result is always present, so every database built with this factory gets a
        // replication connectable; the index argument is not used.
        return Optional.of(new ReplicationConnectable(mPack, theMetadata));
    }

    @Override
    public Optional<ReplicationConnectable> restore(final ConnectableMetadata theMetadata, final Index theIndex, final Backup theBackup, final PrintStream theStream)
            throws Exception {
        // Restoring builds the same connectable as create and ignores the backup and the progress
        // stream.
        return create(theMetadata, theIndex);
    }
}
