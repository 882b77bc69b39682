/*
 * Builds the virtual graph connectable that the database layer asks ConnectableFactory
 * implementations for. Each one is wired with the kernel, the secured and unsecured virtual graph
 * registries and the virtual graph service, all injected at construction. Restoring builds the
 * same object as creating: restore ignores the backup and the output stream and delegates to
 * create.
 */
package com.selrobex.drasator.virtual;

import com.selrobex.drasator.Kernel;
import com.selrobex.drasator.db.ConnectableFactory;
import com.selrobex.drasator.db.ConnectableMetadata;
import com.selrobex.drasator.db.DatabaseOptions;
import com.selrobex.drasator.index.Index;
import com.selrobex.drasator.util.backup.Backup;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.name.Named;

import java.io.PrintStream;
import java.util.Optional;

final class VirtualGraphConnectableFactory implements ConnectableFactory<VirtualGraphConnectable> {

    /**
     * A Provider rather than a Kernel instance, so the kernel is fetched with get() each time
     * create runs, not when Guice builds this factory.
     */
    private final Provider<Kernel> mKernel;

    private final VirtualGraphRegistry mSecuredRegistry;

    /**
     * The registry bound under the SecuredVirtualGraphRegistry.unsecured name, kept apart from the
     * default secured binding injected just above.
     */
    private final VirtualGraphRegistry mUnsecuredRegistry;
    
    private final VirtualGraphService mService;

    @Inject
    VirtualGraphConnectableFactory(final Provider<Kernel> theKernel, final VirtualGraphRegistry theSecuredRegistry, @Named("SecuredVirtualGraphRegistry.unsecured") final VirtualGraphRegistry theUnSecuredRegistry, final VirtualGraphService theService) {
        mKernel = theKernel;
        mSecuredRegistry = theSecuredRegistry;
        mUnsecuredRegistry = theUnSecuredRegistry;
        mService = theService;
    }

    @Override
    public Optional<VirtualGraphConnectable> create(final ConnectableMetadata theMetadata, final Index theIndex) throws Exception {
        // The transparency flag comes from the database metadata. A missing
        // value passes through as null.
        return Optional.of(new VirtualGraphConnectable(mKernel.get(), mSecuredRegistry, mUnsecuredRegistry, mService, theMetadata.get(DatabaseOptions.VIRTUAL_TRANSPARENCY)));
    }

    @Override
    public Optional<VirtualGraphConnectable> restore(final ConnectableMetadata theMetadata, final Index theIndex, final Backup theBackup, final PrintStream theStream) throws Exception {
        // A restored connectable takes its virtual transparency flag from the stored metadata, as
        // a freshly created one does.
        return create(theMetadata, theIndex);
    }
}
