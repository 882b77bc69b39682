/*
 * Guice module that replaces the security module's realm bindings with ClusterRealm, so both
 * Shiro's and Drasator's realm lookups get the cluster-aware wrapper.
 */
package com.selrobex.drasator.pack.replication.security;

import com.selrobex.common.inject.OverrideModule;
import com.selrobex.drasator.DrasatorModule;
import com.selrobex.drasator.pack.replication.PackModule;
import com.selrobex.drasator.security.index.SecurityModule;
import com.selrobex.drasator.security.shiro.DrasatorRealm;
import com.google.inject.Singleton;

import org.apache.shiro.realm.Realm;

/**
 * Overrides SecurityModule so that both Realm and DrasatorRealm resolve to one shared ClusterRealm
 * instance.
 */
@OverrideModule(SecurityModule.class)
public final class PackSecurityModule extends PackModule implements DrasatorModule {

	@Override
	protected void configure() {
		// ClusterRealm is also annotated Singleton, so the delegate's credentials matcher is
		// wrapped by one constructor call rather than once per binding.
		bind(Realm.class).to(ClusterRealm.class).in(Singleton.class);
		bind(DrasatorRealm.class).to(ClusterRealm.class).in(Singleton.class);
	}
}
