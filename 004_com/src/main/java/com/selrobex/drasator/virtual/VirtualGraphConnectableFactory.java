/*
 * Guice-created factory that builds virtual graph connectables. The injected registry is passed
 * together with the mapping dictionary taken from the index.
 */
package com.selrobex.drasator.virtual;

import com.selrobex.drasator.db.ConnectableFactory;
import com.selrobex.drasator.db.ConnectableMetadata;
import com.selrobex.drasator.index.Index;
import com.selrobex.drasator.util.backup.Backup;
import com.google.inject.Inject;

import java.io.PrintStream;
import java.util.Optional;

final class VirtualGraphConnectableFactory implements ConnectableFactory<VirtualGraphConnectable> {
    private final VirtualGraphRegistry mRegistry;

    @Inject
    VirtualGraphConnectableFactory(final VirtualGraphRegistry theRegistry) {
        mRegistry = theRegistry;
    }

    public Optional<VirtualGraphConnectable> create(ConnectableMetadata theMetadata, Index theIndex) throws Exception {
        // The metadata is not read; every call returns a new connectable.
        return Optional.of(new VirtualGraphConnectable(mRegistry, theIndex.getMappings()));
    }

    public Optional<VirtualGraphConnectable> restore(ConnectableMetadata theMetadata, Index theIndex, Backup theBackup, PrintStream out) throws Exception {
        // The backup and output stream are not read, so restore builds the same kind of
        // connectable as create.
        return Optional.of(new VirtualGraphConnectable(mRegistry, theIndex.getMappings()));
    }
}
