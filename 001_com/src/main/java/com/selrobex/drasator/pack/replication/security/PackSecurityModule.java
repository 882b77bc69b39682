/*
 * Guice module that binds the Shiro Realm to ClusterRealm, and is annotated as an override of
 * SecurityModule.
 */
package com.selrobex.drasator.pack.replication.security;

import com.selrobex.common.inject.OverrideModule;
import com.selrobex.drasator.DrasatorModule;
import com.selrobex.drasator.pack.replication.PackModule;
import com.selrobex.drasator.security.SecurityModule;
import com.google.inject.Singleton;

import org.apache.shiro.realm.Realm;

@OverrideModule(SecurityModule.class)
public final class PackSecurityModule extends PackModule implements DrasatorModule {
    @Override
    protected void configure() {
        // In Singleton scope the injector builds one ClusterRealm and gives that same instance to
        // every place that asks for a Realm.
        bind(Realm.class).to(ClusterRealm.class).in(Singleton.class);
    }
}
