/*
 * Supplies the literal index component for a database: each call wraps the given metadata and RDF
 * index, together with the injected literal index builder factory and cancellation manager, in a
 * new ConnectableLiteralIndex. Creation and restore build it the same way, and the caller must
 * still call initialize before opening connections.
 */
package com.selrobex.drasator.db.index.literals;

import com.selrobex.common.cancellation.CancellationManager;
import com.selrobex.drasator.db.ConnectableFactory;
import com.selrobex.drasator.db.ConnectableMetadata;
import com.selrobex.drasator.index.Index;
import com.selrobex.drasator.util.backup.Backup;
import com.google.inject.Inject;

import java.io.PrintStream;
import java.util.Optional;

public class ConnectableLiteralIndexFactory<I extends LiteralIndex> implements ConnectableFactory<ConnectableLiteralIndex<I>> {

    private final LiteralIndex.LiteralIndexFactory<I> mBuilderFactory;

    private final CancellationManager mCancellationManager;

    @Inject
    public ConnectableLiteralIndexFactory(final LiteralIndex.LiteralIndexFactory theFactory, final CancellationManager theCancellationManager) {
        mBuilderFactory = theFactory;
        mCancellationManager = theCancellationManager;
    }

    @Override
    public Optional<ConnectableLiteralIndex<I>> create(final ConnectableMetadata theMetadata, final Index theIndex) throws Exception {
        // The null monitor makes a rebuild stay silent, or log progress at INFO level when the
        // database's progress monitor option is enabled.
        return Optional.of(
          new ConnectableLiteralIndex<>(theMetadata, theIndex, mBuilderFactory, mCancellationManager, null)
        );
    }

    @Override
    public Optional<ConnectableLiteralIndex<I>> restore(final ConnectableMetadata theMetadata, final Index theIndex,
                                                        final Backup theBackup, final PrintStream theStream) throws Exception {
        // The backup and stream are not read here, so a restored index gets its contents from the
        // RDF index when initialize finds its state not CLEAN and rebuilds it.
        return Optional.of(
          new ConnectableLiteralIndex<>(theMetadata, theIndex, mBuilderFactory, mCancellationManager, null)
        );
    }
}
