/*
 * Guice module that wires the security layer, with openrdf URI as the identifier type for users,
 * roles, permissions and other resources. configure binds each security interface to its
 * implementation, mostly as singletons, and installs five assisted-inject factories that each
 * build one index-backed persistence manager. Consumers inject the interfaces or the factory
 * types, and Guice resolves the implementations when the injector is created.
 */
package com.selrobex.drasator.security.index;

import com.selrobex.drasator.AbstractDrasatorModule;
import com.selrobex.drasator.DrasatorModule;
import com.selrobex.drasator.security.ExistingSecurityResourcesLoader;
import com.selrobex.drasator.security.GenericSecurityResourcePersistenceManager;
import com.selrobex.drasator.security.PasswordPolicyEnforcer;
import com.selrobex.drasator.security.PermissionManager;
import com.selrobex.drasator.security.PermissionPersistenceManager;
import com.selrobex.drasator.security.RoleAssignmentPersistenceManager;
import com.selrobex.drasator.security.RoleManager;
import com.selrobex.drasator.security.RolePersistenceManager;
import com.selrobex.drasator.security.SecureSystemSecurityManager;
import com.selrobex.drasator.security.SecurityLimit;
import com.selrobex.drasator.security.SecurityResourceFactory;
import com.selrobex.drasator.security.DrasatorSecurityManager;
import com.selrobex.drasator.security.SystemSecurityManager;
import com.selrobex.drasator.security.UserManager;
import com.selrobex.drasator.security.UserPersistenceManager;
import com.selrobex.drasator.security.impl.DefaultPasswordPolicyEnforcer;
import com.selrobex.drasator.security.impl.ExistingSecurityResourcesLoaderImpl;
import com.selrobex.drasator.security.impl.IndexBackedConsistentSystemSecurityManager;
import com.selrobex.drasator.security.impl.SecureSystemSecurityManagerImpl;
import com.selrobex.drasator.security.impl.SecurityResourceFactoryImpl;
import com.selrobex.drasator.security.impl.DrasatorSecurityManagerImpl;
import com.selrobex.drasator.security.shiro.DrasatorRealm;
import com.selrobex.drasator.security.shiro.DrasatorRealmURI;
import com.google.inject.Singleton;
import com.google.inject.TypeLiteral;
import com.google.inject.assistedinject.FactoryModuleBuilder;

import org.apache.shiro.realm.Realm;
import org.openrdf.model.URI;

/**
 * Declaring DrasatorModule as well as extending the base module lets this class be passed wherever
 * a DrasatorModule is expected.
 */
public final class SecurityModule extends AbstractDrasatorModule implements DrasatorModule {

	@Override
	protected void configure() {

		// This is the only bind call here without a scope. Unless SecurityResourceFactoryImpl
		// carries its own scope, each injection gets a fresh instance. The anonymous TypeLiteral
		// subclass keeps the URI type argument, which erasure would otherwise drop.
		bind(new TypeLiteral<SecurityResourceFactory<URI>>() {}).to(SecurityResourceFactoryImpl.class);

		bind(ExistingSecurityResourcesLoader.class).to(ExistingSecurityResourcesLoaderImpl.class).in(Singleton.class);

		// Each install maps one persistence-manager interface to its index-backed class and
		// exposes a factory keyed by IndexBackedPersistenceManagerFactory, parameterized with that
		// interface. The generic parameter is what keeps the five factory keys apart. Guice builds
		// the manager when a factory method is called, filling @Assisted constructor parameters
		// from the method arguments.
		install(new FactoryModuleBuilder()
			.implement(new TypeLiteral<UserPersistenceManager<URI>>() {}, IndexBackedUserPersistenceManager.class)
			.build(new TypeLiteral<IndexBackedPersistenceManagerFactory<UserPersistenceManager<URI>>>() {}));

		install(new FactoryModuleBuilder()
			.implement(new TypeLiteral<RolePersistenceManager<URI>>() {}, IndexBackedRolePersistenceManager.class)
			.build(new TypeLiteral<IndexBackedPersistenceManagerFactory<RolePersistenceManager<URI>>>() {}));

		install(new FactoryModuleBuilder()
			.implement(new TypeLiteral<GenericSecurityResourcePersistenceManager<URI>>() {}, IndexBackedGenericSecurityResourcePersistenceManager.class)
			.build(new TypeLiteral<IndexBackedPersistenceManagerFactory<GenericSecurityResourcePersistenceManager<URI>>>() {}));

		install(new FactoryModuleBuilder()
			.implement(new TypeLiteral<RoleAssignmentPersistenceManager<URI>>() {}, IndexBackedRoleAssignmentPersistenceManager.class)
			.build(new TypeLiteral<IndexBackedPersistenceManagerFactory<RoleAssignmentPersistenceManager<URI>>>() {}));

		install(new FactoryModuleBuilder()
			.implement(new TypeLiteral<PermissionPersistenceManager<URI>>() {}, IndexBackedPermissionPersistenceManager.class)
			.build(new TypeLiteral<IndexBackedPersistenceManagerFactory<PermissionPersistenceManager<URI>>>() {}));

		bind(PasswordPolicyEnforcer.class).to(DefaultPasswordPolicyEnforcer.class).in(Singleton.class);

		// SystemSecurityManager and SecureSystemSecurityManager, bound below, resolve to different
		// implementation classes, so they never share an instance through these bindings.
		bind(new TypeLiteral<SystemSecurityManager<URI>>() {}).to(IndexBackedConsistentSystemSecurityManager.class).in(Singleton.class);

		// Guice applies the scope to the bound key, not to the target class. Realm and
		// DrasatorRealm each get their own singleton binding, and whether they share one
		// DrasatorRealmURI depends on how that class itself is scoped.
		bind(Realm.class).to(DrasatorRealmURI.class).in(Singleton.class);
		bind(DrasatorRealm.class).to(DrasatorRealmURI.class).in(Singleton.class);
		// SecurityLimit is served by SecurityLicenseLimit from this package, with one instance per
		// injector.
		bind(SecurityLimit.class).to(SecurityLicenseLimit.class).in(Singleton.class);

		bind(new TypeLiteral<SecureSystemSecurityManager<URI>>() {}).to(SecureSystemSecurityManagerImpl.class).in(Singleton.class);
		bind(DrasatorSecurityManager.class).to(DrasatorSecurityManagerImpl.class).in(Singleton.class);

		// The same rule holds here. DrasatorSecurityManager, RoleManager, UserManager and
		// PermissionManager are four singleton keys that all link to DrasatorSecurityManagerImpl.
		bind(RoleManager.class).to(DrasatorSecurityManagerImpl.class).in(Singleton.class);
		bind(UserManager.class).to(DrasatorSecurityManagerImpl.class).in(Singleton.class);
		bind(PermissionManager.class).to(DrasatorSecurityManagerImpl.class).in(Singleton.class);
	}
}
