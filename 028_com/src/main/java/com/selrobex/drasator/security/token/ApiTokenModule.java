/*
 * Wires API token security into Guice. It registers ApiTokenOptions as meta properties, binds
 * ApiTokenManager to one shared JwtTokenManagerImpl, and contributes a realm factory and a
 * security manager factory.
 */
package com.selrobex.drasator.security.token;

import com.selrobex.drasator.metadata.MetaProperties;
import com.selrobex.drasator.security.SystemSecurityManagerFactory;
import com.selrobex.drasator.security.shiro.RealmFactory;
import com.google.inject.AbstractModule;
import com.google.inject.Singleton;
import com.google.inject.multibindings.Multibinder;

/**
 * Guice module for api token security management
 */
public class ApiTokenModule extends AbstractModule {

    @Override
    protected void configure() {

        MetaProperties.register(ApiTokenOptions.class);

        bind(ApiTokenManager.class).to(JwtTokenManagerImpl.class).in(Singleton.class);
        // Multibinder adds to a set that other modules may also fill, so this realm factory joins
        // any others.
        Multibinder.newSetBinder(binder(), RealmFactory.class).addBinding().to(ApiTokenRealmFactory.class);

        Multibinder.newSetBinder(binder(), SystemSecurityManagerFactory.class).addBinding().to(TokenSystemSecurityManagerFactory.class);

    }

}
