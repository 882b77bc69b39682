package com.selrobex.drasator.security;

import com.selrobex.drasator.AbstractDrasatorModule;
import com.selrobex.drasator.DrasatorModule;
import com.selrobex.drasator.metadata.MetaProperties;
import com.selrobex.drasator.security.impl.DefaultPasswordPolicyEnforcer;
import com.selrobex.drasator.security.impl.DefaultSecurityResourceFactory;
import com.selrobex.drasator.security.index.IndexSystemSecurityManagerFactory;
import com.selrobex.drasator.security.ldap.LDAPModule;
import com.selrobex.drasator.security.shiro.RealmFactory;
import com.selrobex.drasator.security.shiro.SecurityOptions;
import com.selrobex.drasator.security.shiro.DrasatorRealmFactory;
import com.selrobex.drasator.security.token.ApiTokenModule;
import com.google.inject.Singleton;
import com.google.inject.TypeLiteral;
import com.google.inject.multibindings.Multibinder;

/**
 * <p>Module for specifying and providing security features in Drasator.</p>
 *
 */
public final class SecurityModule extends AbstractDrasatorModule implements DrasatorModule {

	@Override
	protected void configure() {

		// Registers the security options with MetaProperties so they are known alongside the
		// bindings below.
		MetaProperties.register(SecurityOptions.class);
		MetaProperties.register(com.selrobex.drasator.security.SecurityOptions.class);

		// One shared factory instance serves every injection of SecurityResourceFactory.
		bind(new TypeLiteral<SecurityResourceFactory>() {}).toInstance(DefaultSecurityResourceFactory.Instance);

		bind(PasswordPolicyEnforcer.class).to(DefaultPasswordPolicyEnforcer.class).in(Singleton.class);

		bind(SecurityLimit.class).to(SecurityLicenseLimit.class).in(Singleton.class);

		bind(DrasatorSecurityManager.class).to(DrasatorSecurityManagerImpl.class).in(Singleton.class);
		
		// RoleManager, UserManager and PermissionManager resolve to the same implementation class
		// as DrasatorSecurityManager.
		bind(RoleManager.class).to(DrasatorSecurityManagerImpl.class).in(Singleton.class);
		bind(UserManager.class).to(DrasatorSecurityManagerImpl.class).in(Singleton.class);
		bind(PermissionManager.class).to(DrasatorSecurityManagerImpl.class).in(Singleton.class);

		// DrasatorRealmFactory is bound directly here and also added to the realm factory set
		// below.
		bind(RealmFactory.class).to(DrasatorRealmFactory.class).in(Singleton.class);

        // a multibinder for all the realm factories
        Multibinder.newSetBinder(binder(), RealmFactory.class).addBinding().to(DrasatorRealmFactory.class);

		// a multibinder for the system security manager factories
		Multibinder.newSetBinder(binder(), SystemSecurityManagerFactory.class).addBinding().to(IndexSystemSecurityManagerFactory.class);

		install(new LDAPModule());
		install(new ApiTokenModule());

		// No scope is given here, so each injection gets a new instance unless the implementation
		// class declares a scope.
		bind(NamedGraphSecurityManager.class).to(DefaultNamedGraphSecurityManager.class);
	}
}
