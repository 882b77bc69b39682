package com.selrobex.drasator.security.shiro;

import com.selrobex.drasator.security.SecurityResourceFactory;
import com.selrobex.drasator.security.SystemSecurityManager;
import com.google.inject.Inject;
import com.google.inject.Provider;

import org.apache.shiro.realm.Realm;

/**
 * Factory for creating {@link com.selrobex.drasator.security.shiro.DrasatorRealm} instances
 */
public final class DrasatorRealmFactory implements RealmFactory {

    /**
     * Provider to create new {@link com.selrobex.drasator.security.SystemSecurityManager} instances from
     */
    private final Provider<SystemSecurityManager> mSystemSecurityManagerProvider;

    /**
     * Provider to create new {@link com.selrobex.drasator.security.SecurityResourceFactory} instances from
     */
    private final Provider<SecurityResourceFactory> mSecurityResourceFactoryProvider;

    /**
     * Create a new factory instance for generating {@link com.selrobex.drasator.security.shiro.DrasatorRealm} instances
     * from the provided security manager provider
     *
     * @param theSystemSecurityManagerProvider          the security manager provider
     * @param theSecurityResourceFactoryProvider        the security resource factory provider
     */
    @Inject
    public DrasatorRealmFactory(Provider<SystemSecurityManager> theSystemSecurityManagerProvider,
                               Provider<SecurityResourceFactory> theSecurityResourceFactoryProvider) {
        mSystemSecurityManagerProvider = theSystemSecurityManagerProvider;
        mSecurityResourceFactoryProvider = theSecurityResourceFactoryProvider;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public String getName() {
        // Same name as the realm this factory creates returns from getName.
        return "drasator";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Realm create() {
        // Each call builds a new realm with its own BCrypt match cache, and it registers a
        // listener on the manager it receives. Disposing the realm also disposes that manager.
        return new DrasatorRealm(mSystemSecurityManagerProvider.get(), mSecurityResourceFactoryProvider.get());
    }
}
