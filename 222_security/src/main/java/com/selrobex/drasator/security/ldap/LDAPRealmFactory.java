/*
 * Builds LDAPRealm instances for Shiro and reports the name "ldap". Each create() call reads the
 * LDAP options from the configuration again and constructs a new realm, which may schedule its own
 * pruner job.
 */
package com.selrobex.drasator.security.ldap;

import com.selrobex.drasator.DrasatorConfiguration;
import com.selrobex.drasator.security.SecurityResourceFactory;
import com.selrobex.drasator.security.SystemSecurityManager;
import com.selrobex.drasator.security.shiro.RealmFactory;
import com.google.inject.Inject;
import com.google.inject.Provider;

import org.apache.shiro.realm.Realm;
import org.quartz.Scheduler;

public final class LDAPRealmFactory implements RealmFactory {

    private final DrasatorConfiguration mConfig;

    private final SystemSecurityManager mSecurityManager;

    /**
     * Passed on as a Provider, so LDAPRealm asks for a Scheduler only when a cron expression is
     * configured.
     */
    private final Provider<Scheduler> mSchedulerProvider;

    private final SecurityResourceFactory mSecurityResourceFactory;

    /**
     * Constructor.
     *
     * @param theConfig
     * @param theSecurityManager
     */
    @Inject
    public LDAPRealmFactory(DrasatorConfiguration theConfig,
                            SystemSecurityManager theSecurityManager,
                            SecurityResourceFactory theResourceFactory,
                            Provider<Scheduler> theSchedulerProvider) {
        mConfig = theConfig;
        mSecurityManager = theSecurityManager;
        mSchedulerProvider = theSchedulerProvider;
        mSecurityResourceFactory = theResourceFactory;
    }

    /* (non-Javadoc)
     * @see com.selrobex.drasator.security.shiro.RealmFactory#getName()
     */
    @Override
    public String getName() {
        return LDAPSecurityOptions.LDAP;
    }

    /* (non-Javadoc)
     * @see com.selrobex.drasator.security.shiro.RealmFactory#create()
     */
    @Override
    public Realm create() {
        // When no provider URL is configured, getOptions yields empty Options, and LDAPRealm reads
        // every setting from that object.
        return new LDAPRealm(mSecurityManager, mSecurityResourceFactory,
                             LDAPSecurityOptions.getOptions(mConfig),
                             mSchedulerProvider);
    }
}
