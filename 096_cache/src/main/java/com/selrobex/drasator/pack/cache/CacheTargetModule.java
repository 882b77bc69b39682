/*
 * Guice module, marked as overriding CacheModule, that sets up this node as a cache target when
 * the configuration enables it. It defines the target options: enablement, auto-registration,
 * target name, and the user and password the target is reached as. When active, it binds a
 * replicated cached dataset registry that is kept separate from a Decorate-qualified default
 * registry. It layers the virtual graph registry as a secured registry over named replicated and
 * default ones. It also adds CacheTargetSetup to the set of ConnectableFactory bindings.
 */
package com.selrobex.drasator.pack.cache;

import com.selrobex.common.base.Option;
import com.selrobex.common.inject.Decorate;
import com.selrobex.common.inject.OverrideModule;
import com.selrobex.drasator.DrasatorConfiguration;
import com.selrobex.drasator.DrasatorModule;
import com.selrobex.drasator.cache.CachedDatasetRegistry;
import com.selrobex.drasator.cache.DefaultCachedDatasetRegistry;
import com.selrobex.drasator.cache.db.CacheModule;
import com.selrobex.drasator.db.ConnectableFactory;
import com.selrobex.drasator.pack.replication.impl.zookeeper.ConfiguredCuratorFactory;
import com.selrobex.drasator.pack.replication.impl.zookeeper.CuratorFactory;
import com.selrobex.drasator.pack.virtual.ReplicatedVirtualGraphRegistry;
import com.selrobex.drasator.virtual.DefaultVirtualGraphRegistry;
import com.selrobex.drasator.virtual.SecuredVirtualGraphRegistry;
import com.selrobex.drasator.virtual.VirtualGraphRegistry;
import com.google.inject.AbstractModule;
import com.google.inject.Singleton;
import com.google.inject.multibindings.Multibinder;
import com.google.inject.name.Names;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@OverrideModule(CacheModule.class)
public class CacheTargetModule extends AbstractModule implements DrasatorModule {

	private static final Logger LOGGER = LoggerFactory.getLogger(CacheTargetModule.class);

	public static final Option<Boolean> CACHE_TARGET_ENABLED = Option.create("cache.target.enabled", false);

	public static final Option<Boolean> CACHE_TARGET_AUTOREGISTER = Option.create("cache.target.autoregister", false);

	/**
	 * The default name is the local canonical host name, resolved once when the class loads.
	 */
	public static final Option<String> CACHE_TARGET_NAME;
	static {
		Option<String> tmp;
		try {
			tmp = Option.create("cache.target.name", InetAddress.getLocalHost().getCanonicalHostName());
		}
		catch (UnknownHostException e) {
			// If the host cannot be resolved, the option gets no default, so the name may read as
			// null unless configured; CacheTargetSetup.registerAsTarget rejects that case.
			e.printStackTrace();
			tmp = Option.create("cache.target.name");
		}
		CACHE_TARGET_NAME = tmp;
	}

	/**
	 * The user that the auto-registered cache target is reached as.
	 */
	public static final Option<String> CACHE_TARGET_USERNAME = Option.create("cache.target.username", "admin");

	/**
	 * The password of {@link #CACHE_TARGET_USERNAME}.
	 */
	public static final Option<String> CACHE_TARGET_PASSWORD = Option.create("cache.target.password", "admin");

	@Override
	public boolean isEnabled(final DrasatorConfiguration theConfiguration) {
		// CACHE_TARGET_ENABLED defaults to false, so this module stays off unless the option is
		// set.
		return theConfiguration.get(CACHE_TARGET_ENABLED);
	}

	@Override
	@SuppressWarnings("PMD.AccessorMethodGeneration")
	protected void configure() {
		// The Decorate-qualified binding keeps the plain DefaultCachedDatasetRegistry reachable
		// while the unqualified binding below points at the replicated singleton.
		bind(CachedDatasetRegistry.class).annotatedWith(Decorate.class).to(DefaultCachedDatasetRegistry.class);

		// TODO: why here and not in normal cache module?
		bind(CuratorFactory.class).to(ConfiguredCuratorFactory.class).in(Singleton.class);
		bind(CachedDatasetRegistry.class).to(ReplicatedCachedDatasetRegistry.class).in(Singleton.class);

		// Unqualified lookups get the secured registry; the two named bindings supply the
		// replicated and default registries under names carrying the SecuredVirtualGraphRegistry
		// prefix.
		bind(VirtualGraphRegistry.class).to(SecuredVirtualGraphRegistry.class).in(Singleton.class);
		bind(VirtualGraphRegistry.class).annotatedWith(Names.named("SecuredVirtualGraphRegistry.unsecured")).to(ReplicatedVirtualGraphRegistry.class).in(Singleton.class);
		bind(VirtualGraphRegistry.class).annotatedWith(Names.named("SecuredVirtualGraphRegistry.default")).to(DefaultVirtualGraphRegistry.class).in(Singleton.class);

		// Contributes CacheTargetSetup as one singleton member of the ConnectableFactory set,
		// alongside whatever other factories other modules add.
		Multibinder.newSetBinder(binder(), ConnectableFactory.class)
				.addBinding()
				.to(CacheTargetSetup.class)
				.in(Singleton.class);
	}
}
