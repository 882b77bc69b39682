/*
 * Builds ApiTokenRealm instances for the RealmFactory set bound by the Guice module, reporting the
 * realm's NAME and handing the realm the three injected collaborators.
 */
package com.selrobex.drasator.security.token;

import com.selrobex.drasator.security.SecurityResourceFactory;
import com.selrobex.drasator.security.SystemSecurityManager;
import com.selrobex.drasator.security.shiro.RealmFactory;
import com.google.inject.Inject;

import org.apache.shiro.realm.Realm;

public class ApiTokenRealmFactory implements RealmFactory {

    private final SystemSecurityManager mSystemSecurityManager;
    private final SecurityResourceFactory mResourceFactory;
    protected final ApiTokenManager mTokenManager;

    @Inject
    public ApiTokenRealmFactory(SystemSecurityManager systemSecurityManager, SecurityResourceFactory resourceFactory, ApiTokenManager tokenManager) {
        mSystemSecurityManager = systemSecurityManager;
        mResourceFactory = resourceFactory;
        mTokenManager = tokenManager;
    }

    @Override
    public String getName() {
        return ApiTokenRealm.NAME;
    }

    @Override
    public Realm create() {
        // Each call constructs a fresh realm, but every realm from one factory shares the same
        // token manager, security manager and resource factory instances.
        return new ApiTokenRealm(mTokenManager, mSystemSecurityManager, mResourceFactory);
    }
}
