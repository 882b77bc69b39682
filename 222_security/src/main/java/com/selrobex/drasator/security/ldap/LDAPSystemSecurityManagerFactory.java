/*
 * Builds the "ldap" system security manager, which authenticates users through LDAP and keeps
 * authorization data in the shared security index. create() reads the LDAP options from the
 * configuration and stops if there are none, then asks the provider for the index, initializes it
 * and opens a transactional connection on it. One LDAPAuthenticationManager serves both the
 * resource loader and the SystemSecurityManagerImpl. An IndexAuthorizationManager on the same
 * connection handles authorization, and IndexBackedSystemSecurityManager wraps the result together
 * with that connection.
 */
package com.selrobex.drasator.security.ldap;

import com.selrobex.common.base.AutoCloser;
import com.selrobex.common.base.Options;
import com.selrobex.drasator.DrasatorConfiguration;
import com.selrobex.drasator.db.TransactionalConnectableConnection;
import com.selrobex.drasator.db.index.ConnectableIndex;
import com.selrobex.drasator.index.Index;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.security.ExistingSecurityResourcesLoader;
import com.selrobex.drasator.security.PasswordPolicyEnforcer;
import com.selrobex.drasator.security.SecurityManagerException;
import com.selrobex.drasator.security.SecurityResourceFactory;
import com.selrobex.drasator.security.DrasatorSecurityException;
import com.selrobex.drasator.security.SystemSecurityManager;
import com.selrobex.drasator.security.SystemSecurityManagerFactory;
import com.selrobex.drasator.security.impl.SystemSecurityManagerImpl;
import com.selrobex.drasator.security.index.IndexAuthorizationManager;
import com.selrobex.drasator.security.index.IndexBackedSystemSecurityManager;
import com.selrobex.drasator.security.index.SecurityIndexes;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.name.Named;

/**
 * <p>
 * LDAP backed {@link SystemSecurityManager}, using the LDAP backed authentication and a local {@link com.selrobex.drasator.index.Index}
 * for authorization.
 * </p>
 */
public final class LDAPSystemSecurityManagerFactory implements SystemSecurityManagerFactory {

    private final DrasatorConfiguration mConfig;

    private final PasswordPolicyEnforcer mPasswordPolicyEnforcer;

    private final SecurityResourceFactory mSecurityResourceFactory;

    /**
     * Index bound under the name "system.index"; get() runs on each create() call, and only after
     * the LDAP options check passes.
     */
    private final Provider<Index> mSecurityIndex;

    @Inject
    public LDAPSystemSecurityManagerFactory(@Named("system.index") Provider<Index> theIndexProvider,
                                            SecurityResourceFactory theResourceFactory,
                                            DrasatorConfiguration theConfig,
                                            PasswordPolicyEnforcer thePolicyEnforcer) {
        mSecurityIndex = theIndexProvider;
        mConfig = theConfig;
        mPasswordPolicyEnforcer = thePolicyEnforcer;
        mSecurityResourceFactory = theResourceFactory;
    }


    public String getName() {
        return "ldap";
    }

    /**
     * Builds a manager that authenticates users against LDAP and keeps authorization data in the
     * local security index. Throws DrasatorSecurityException when no LDAP options are configured or
     * the index cannot be initialized or opened.
     */
    public SystemSecurityManager create() throws DrasatorSecurityException {
        Options aOptions = LDAPSecurityOptions.getOptions(mConfig);
        // Any configured LDAP option counts as enabled. An empty option set means LDAP was chosen
        // with no settings, and it is rejected before the index is fetched.
        boolean aLDAPEnabled = aOptions.size() > 0;
        if (!aLDAPEnabled)
            throw new DrasatorSecurityException("LDAP security was enabled, but no configuration was found.");

        final Index aIndex = mSecurityIndex.get();
        try {
            SecurityIndexes.initialize(aIndex, mConfig);
        }
        catch (IndexException e) {
            throw new DrasatorSecurityException("There was an issue initializing the security index");
        }

        // Declared outside the try so the catch can close it. It is still null if openConnection
        // or txnFor throws, and that null is what closeSuppressedBy then receives.
        TransactionalConnectableConnection aConnection = null;
        try {
            // The returned manager runs the authorization updates in transactions on this connection.
            aConnection = ConnectableIndex.txnFor(aIndex.openConnection());
            // This single instance goes to both the loader and the manager implementation, so both
            // read the same LDAP options.
            LDAPAuthenticationManager aAuth = new LDAPAuthenticationManager(mSecurityResourceFactory, aOptions);
            ExistingSecurityResourcesLoader aLoader = new LDAPExistingSecurityResourcesLoader(aIndex, mSecurityResourceFactory, aAuth);
            // On success the connection is not closed here. It belongs to the returned manager,
            // which uses it for both the outer wrapper and the authorization manager.
            return new IndexBackedSystemSecurityManager(aConnection, new SystemSecurityManagerImpl(aAuth, new IndexAuthorizationManager(aConnection, aLoader), mPasswordPolicyEnforcer, mSecurityResourceFactory));
        }
        catch (IndexException | SecurityManagerException e) {
            // Closes a connection that was already opened before rethrowing, with any close
            // failure attached to e as suppressed.
            AutoCloser.closeSuppressedBy(e, aConnection);
            throw new DrasatorSecurityException(e);
        }
    }
}
