package com.selrobex.drasator.pack.cache;

import com.selrobex.common.base.Option;
import com.selrobex.common.inject.Decorate;
import com.selrobex.common.inject.OverrideModule;
import com.selrobex.drasator.KernelExtension;
import com.selrobex.drasator.DrasatorConfiguration;
import com.selrobex.drasator.DrasatorModule;
import com.selrobex.drasator.cache.CachedDatasetRegistry;
import com.selrobex.drasator.cache.DefaultCachedDatasetRegistry;
import com.selrobex.drasator.cache.db.CacheModule;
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

/**
 * Module(s) for setting up a Drasator instance as a cache target.
 *
 */
@OverrideModule(CacheModule.class)
public class CacheTargetModule extends AbstractModule implements DrasatorModule {

    private static final Logger LOGGER = LoggerFactory.getLogger(CacheTargetModule.class);

    /**
     * Whether this instance can be a cache-target
     */
    public static final Option<Boolean> CACHE_TARGET_ENABLED =
            Option.create("cache.target.enabled", Boolean.valueOf(false));

    /**
     * When associated with the cache.target.enabled option, the local drasator HTTP server
     * will connect to a drasator-cache database and attempt to create it if it does not exist.
     */
    public static final Option<Boolean> CACHE_TARGET_AUTOREGISTER =
            Option.create("cache.target.autoregister", Boolean.valueOf(false));

    /**
     * When this drasator instance is registered as a target to a remote machine, the cache target
     * name allows the same instance of drasator to have different target names on different machines.
     * <p>
     * If {@link #CACHE_TARGET_AUTOREGISTER} is set to true, this will be the target name that the cache target instance registers with.
     * <p>
     * When not specicifed, we use the canonical hostname for the machine.
     */
    public static final Option<String> CACHE_TARGET_NAME;

    /**
     * The user that the auto-registered cache target is reached as.
     */
    public static final Option<String> CACHE_TARGET_USERNAME = Option.create("cache.target.username", "admin");

    /**
     * The password of {@link #CACHE_TARGET_USERNAME}.
     */
    public static final Option<String> CACHE_TARGET_PASSWORD = Option.create("cache.target.password", "admin");

    static {
        // The default name is resolved once, when the class loads. If the local host cannot be
        // resolved, the option has no default, and auto-registration then fails with an unset
        // name.
        Option<String> tmp;
        String optionName = "cache.target.name";
        try {
            tmp = Option.create(optionName, InetAddress.getLocalHost().getCanonicalHostName());
        }
        catch (UnknownHostException e) {
            e.printStackTrace();
            tmp = Option.create(optionName);
        }
        CACHE_TARGET_NAME = tmp;
    }

    /**
     * The option defaults to false, so the module stays off unless this is configured.
     */
    public boolean isEnabled(DrasatorConfiguration theConfiguration) {
        return theConfiguration.get(CACHE_TARGET_ENABLED);
    }

    @Override
    protected void configure() {
        // The plain registries are bound under @Decorate so the replicated singletons below
        // receive them as delegates. ReplicatedCachedDatasetRegistry casts its delegate to
        // DefaultCachedDatasetRegistry, so this binding must stay on that class.
        bind(CachedDatasetRegistry.class).annotatedWith(Decorate.class).to(DefaultCachedDatasetRegistry.class);
        bind(CachedDatasetRegistry.class).to(ReplicatedCachedDatasetRegistry.class).in(Singleton.class);
        // The replicated registry takes the plain one by its name and is itself the registry the secured one wraps.
        bind(VirtualGraphRegistry.class).annotatedWith(Names.named(SecuredVirtualGraphRegistry.DEFAULT)).to(DefaultVirtualGraphRegistry.class).in(Singleton.class);
        bind(VirtualGraphRegistry.class).annotatedWith(Names.named(SecuredVirtualGraphRegistry.UNSECURED)).to(ReplicatedVirtualGraphRegistry.class).in(Singleton.class);
        // This registers CacheTargetSetup as a kernel extension so it receives the Startup event
        // that initializes both registries.
        Multibinder.newSetBinder(binder(), KernelExtension.class).addBinding().to(CacheTargetSetup.class);
    }
}
