/*
 * Provides ConnectableReasoner instances as a Guice singleton, from the connectable metadata plus
 * an optionally injected ReasonerFactory. restore ignores the backup and output stream and simply
 * creates a new reasoner.
 */
package com.selrobex.drasator.reasoning;

import com.selrobex.drasator.db.ConnectableFactory;
import com.selrobex.drasator.db.ConnectableMetadata;
import com.selrobex.drasator.index.Index;
import com.selrobex.drasator.spi.annotations.Nullable;
import com.selrobex.drasator.util.backup.Backup;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.PrintStream;
import java.util.Optional;

@Singleton
public final class  ConnectableReasonerFactory implements ConnectableFactory<ConnectableReasoner> {

    /**
     * Optional injection leaves this null when no ReasonerFactory is bound, and that null is
     * passed to every reasoner this factory creates.
     */
    @Inject(optional = true)
    @Nullable
    private ReasonerFactory mReasonerFactory;

    @Inject
    public ConnectableReasonerFactory() {

    }

    @Override
    public Optional<ConnectableReasoner> create(ConnectableMetadata theMetadata, Index theIndex)
    {
        // The index argument is not used, and the result is never empty.
        return Optional.of(new ConnectableReasoner(mReasonerFactory, theMetadata));
    }

    @Override
    public Optional<ConnectableReasoner> restore(ConnectableMetadata theMetadata, Index theIndex, Backup theBackup, PrintStream theStream) throws Exception
    {
        return create(theMetadata, theIndex);
    }

}
