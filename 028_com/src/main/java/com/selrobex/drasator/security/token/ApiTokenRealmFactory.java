/*
 * Supplies ApiTokenRealm instances under the realm's name. Guice injects the security manager,
 * resource factory, token manager and kernel once, and each create call builds a new realm that
 * shares those same objects.
 */
package com.selrobex.drasator.security.token;

import com.selrobex.drasator.Kernel;
import com.selrobex.drasator.security.SecurityResourceFactory;
import com.selrobex.drasator.security.SystemSecurityManager;
import com.selrobex.drasator.security.shiro.RealmFactory;
import com.google.inject.Inject;

import org.apache.shiro.realm.Realm;

/**
 * A factory to create a new {@link ApiTokenRealm}
 */
public class ApiTokenRealmFactory implements RealmFactory {

    private final SystemSecurityManager mSystemSecurityManager;
    private final SecurityResourceFactory mResourceFactory;
    protected final ApiTokenManager mTokenManager;

    private final Kernel mKernel;

    @Inject
    public ApiTokenRealmFactory(final SystemSecurityManager systemSecurityManager, final SecurityResourceFactory resourceFactory,  final ApiTokenManager tokenManager, Kernel theKernel) {
        mSystemSecurityManager = systemSecurityManager;
        mResourceFactory = resourceFactory;
        mTokenManager = tokenManager;
        mKernel = theKernel;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getName() {
        return ApiTokenRealm.NAME;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Realm create() {
        // The realm constructor takes the token manager first, so the arguments appear in a
        // different order than in this factory's own constructor.
        return new ApiTokenRealm(mTokenManager, mSystemSecurityManager, mResourceFactory, mKernel);
    }
}
