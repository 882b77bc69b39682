package com.selrobex.drasator.security.token;

import com.selrobex.drasator.metadata.MetaProperties;
import com.selrobex.drasator.security.shiro.RealmFactory;
import com.google.inject.AbstractModule;
import com.google.inject.Singleton;
import com.google.inject.multibindings.Multibinder;

/**
 * Contains the bindings for API Tokens based on JWT Tokens.
 */
public class ApiTokenModule extends AbstractModule {

    @Override
    protected void configure() {
        // Registers the options class so its jwt.conf option is recognised. The realm factory is
        // added to the shared RealmFactory set next to any other realms, not replacing them.
        MetaProperties.register(ApiTokenOptions.class);

        // The api token manager service is basically a singleton
        bind(ApiTokenManager.class).to(JwtTokenManagerImpl.class).in(Singleton.class);

        // We also register a extra realm that allows api requests to work.
        Multibinder.newSetBinder(binder(), RealmFactory.class)
                .addBinding()
                .to(ApiTokenRealmFactory.class);
    }
}
