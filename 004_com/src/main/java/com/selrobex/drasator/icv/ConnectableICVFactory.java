/*
 * Builds the ICV component for a database only when ICV is enabled in its options; otherwise it
 * returns empty. Enabling ICV requires serializable transaction isolation, and any other setting
 * fails creation. The reasoner is optional: without a bound reasoner factory, or when that factory
 * returns nothing, the ICV runs without one. The constraint store is opened under the database
 * name. Restoring from a backup builds the component the same way.
 */
package com.selrobex.drasator.icv;

import com.selrobex.common.inject.OptionalConstructorParam;
import com.selrobex.drasator.db.ConnectableFactory;
import com.selrobex.drasator.db.ConnectableMetadata;
import com.selrobex.drasator.db.DatabaseOptions;
import com.selrobex.drasator.index.Index;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.reasoning.ConnectableReasoner;
import com.selrobex.drasator.reasoning.ConnectableReasonerFactory;
import com.selrobex.drasator.util.backup.Backup;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.PrintStream;
import java.util.Optional;

/**
 *
 * <p>Builds ConnectableICV instances.</p>
 *
 */
@Singleton
final class ConnectableICVFactory implements ConnectableFactory<ConnectableICV> {

    private final ConnectableReasonerFactory mConnectableReasonerFactory;

    private final ConstraintDbProvider mConstraintsDbProvider;

    @Inject
    public ConnectableICVFactory(final ConstraintDbProvider theProvider, OptionalConstructorParam<ConnectableReasonerFactory> theReasonerFactory) {
        // orNull leaves this null when no reasoner factory is bound, which create checks before
        // use.
        mConnectableReasonerFactory = theReasonerFactory.orNull();
        mConstraintsDbProvider = theProvider;
    }

    @Override
    public Optional<ConnectableICV> create(final ConnectableMetadata theMetadata, final Index theIndex) throws Exception {
        Metadata aMeta = theMetadata.get();
        final String aName = aMeta.get(DatabaseOptions.NAME);
        if (aMeta.is(ICVOptions.ICV_ENABLED)) {
            final DatabaseOptions.TransactionIsolation aIsolation = aMeta.get(DatabaseOptions.TRANSACTION_ISOLATION);
            // The constant is compared against the setting, so an unset (null) isolation also
            // fails this check.
            if (!DatabaseOptions.TransactionIsolation.SERIALIZABLE.equals(aIsolation)) {
                throw new IllegalStateException(String.format("ICV requires the option %s to be set to %s",
                                                              DatabaseOptions.TRANSACTION_ISOLATION, DatabaseOptions.TransactionIsolation.SERIALIZABLE));
            }
            // A null reasoner means connections are opened over the index only, and no consistency
            // check or proofs are available.
            final ConnectableReasoner aReasoner = (mConnectableReasonerFactory == null ?
                                                   null :
                                                   mConnectableReasonerFactory.create(theMetadata, theIndex).orElse(null));
            return Optional.<ConnectableICV>of(new ConnectableICV(aName, theMetadata, mConstraintsDbProvider.openConstraintDb(aName),
                                                                  aReasoner));
        }

        return Optional.empty();
    }

    @Override
    public Optional<ConnectableICV> restore(final ConnectableMetadata theMetadata, final Index theIndex, final Backup theBackup, final PrintStream theStream) throws Exception {
        // The backup and stream are not read; the constraints come from the store the provider
        // opens for this database name.
        return create(theMetadata, theIndex);
    }
}
