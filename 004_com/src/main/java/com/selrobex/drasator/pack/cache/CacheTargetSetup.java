/*
 * Reacts to kernel Startup events by initializing the injected cached-dataset and virtual-graph
 * registries with the kernel. When the auto-register option is on, it also makes sure a local
 * "drasator-cache" database exists and then registers this host as a cache target in the dataset
 * registry. Events of any other type are ignored. Within auto-registration the order matters: the
 * database is created through an admin connection first, and the target built afterwards overrides
 * its own database creation to do nothing.
 */
package com.selrobex.drasator.pack.cache;

import com.selrobex.common.base.Options;
import com.selrobex.common.view.Views;
import com.selrobex.drasator.Kernel;
import com.selrobex.drasator.KernelEvent;
import com.selrobex.drasator.KernelEventType;
import com.selrobex.drasator.KernelExtension;
import com.selrobex.drasator.DrasatorConfiguration;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.KernelAdminConnection;
import com.selrobex.drasator.cache.CacheTargetImpl;
import com.selrobex.drasator.cache.CachedDatasetRegistry;
import com.selrobex.drasator.security.ShiroUtils;
import com.selrobex.drasator.virtual.VirtualGraphRegistry;
import com.drasator.http.server.ServerOptions;

import java.net.InetAddress;
import java.net.UnknownHostException;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.shiro.subject.Subject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Set up the Drasator instance as a cache registry and manager, maybe a cache target as well.
 *
 */
@Singleton
public class CacheTargetSetup implements KernelExtension {

    private static final Logger LOGGER = LoggerFactory.getLogger(CacheTargetSetup.class);

    private final Kernel mKernel;
    private final CachedDatasetRegistry mCachedDatasetRegistry;
    private final VirtualGraphRegistry mVirtualGraphRegistry;
    private boolean mInitialized = false;
    private final DrasatorConfiguration mConfiguration;

    /**
     * Only stores collaborators. The registries are not touched until handleEvent sees a Startup
     * event.
     */
    @Inject
    public CacheTargetSetup(Kernel kernel, CachedDatasetRegistry cachedDatasetRegistry, VirtualGraphRegistry virtualGraphRegistry, DrasatorConfiguration configuration) throws Exception {
        mKernel = kernel;
        mCachedDatasetRegistry = cachedDatasetRegistry;
        mVirtualGraphRegistry = virtualGraphRegistry;
        mConfiguration = configuration;
    }

    @Override
    public <T> void handleEvent(KernelEvent<T> theEvent) throws DrasatorException {
        // Every event type other than Startup returns here with no effect.
        if (theEvent.getType() != KernelEventType.Startup) {
            return;
        }
        // The registries are initialized at most once. The flag is set in finally, so a failed
        // init is reported as a DrasatorException and is not retried on a later Startup.
        // Auto-registration is outside this guard and runs on every Startup while the option is
        // on.
        if (!mInitialized) {
            try {
                mCachedDatasetRegistry.init(mKernel);
                mVirtualGraphRegistry.init(mKernel);
            }
            catch (Exception e) {
                throw new DrasatorException(e);
            }
            finally {
                mInitialized = true;
            }
        }
        // The option is read on each Startup, so the database check and the target registration
        // below repeat every time the kernel starts while it is on.
        if (mConfiguration.get(CacheTargetModule.CACHE_TARGET_AUTOREGISTER)) {
            LOGGER.info("Auto-registering the cache target as {}",
                        mConfiguration.get(CacheTargetModule.CACHE_TARGET_NAME));
            createCacheDb();
            registerAsTarget();
        }
    }

    private void createCacheDb() {
        // The connection runs as a super-user subject created here for "admin" against the
        // kernel's security manager, not as any calling user.
        final Subject subj = ShiroUtils.createSuperUser(mKernel.getSecurityManager(), "admin");
        try (KernelAdminConnection conn = new KernelAdminConnection(mKernel, subj, Options.empty(), Views.empty())) {
            // The database is created only if list() does not already contain it, so a later
            // Startup leaves an existing database alone. The try-with-resources closes the
            // connection even if creation throws.
            if (!conn.list().contains("drasator-cache")) {
                conn.newDatabase("drasator-cache").create();
            }
        }
    }

    private void registerAsTarget() {
        String targetName = mConfiguration.get(CacheTargetModule.CACHE_TARGET_NAME);
        // An unset or empty name stops auto-registration with a DrasatorException before any
        // target is built or added.
        if (targetName == null || targetName.equals("")) {
            throw new DrasatorException("The cache target name must be set to use the automatic registration feature");
        }
        try {
            final Integer port = mConfiguration.get(ServerOptions.PORT);
            // The address is the canonical hostname resolved at this call and the port comes from
            // the HTTP server option. The target name comes from its own option, so it can differ
            // from the hostname. The user and password come from the cache target options.
            CacheTargetImpl cacheTarget =
                    new CacheTargetImpl(mConfiguration.get(CacheTargetModule.CACHE_TARGET_NAME), InetAddress.getLocalHost().getCanonicalHostName(), port, mConfiguration.get(CacheTargetModule.CACHE_TARGET_USERNAME), mConfiguration.get(CacheTargetModule.CACHE_TARGET_PASSWORD)) {
                        @Override
                        public void createCacheDb() {
                            // The cache db is already created locally by createCacheDb() of the setup
                        }
                    };
            // Under the module's binding this is ReplicatedCachedDatasetRegistry.addTarget. It
            // calls createCacheDb on the target, a no-op for this subclass, and then publishes the
            // target as a ZooKeeper node.
            mCachedDatasetRegistry.addTarget(cacheTarget);
        }
        catch (UnknownHostException e) {
            // Failure to resolve the local hostname surfaces as a DrasatorException from
            // handleEvent.
            throw new DrasatorException(e);
        }
    }

    @Override
    public void dispose() {
    }
}
