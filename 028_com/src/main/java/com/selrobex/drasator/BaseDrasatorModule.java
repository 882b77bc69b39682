/*
 * Sets up the Guice bindings for the server core: stub security managers, the system registry
 * backed by an RDF store, the index modules, an async event bus and the kernel. Provider methods
 * build the singletons that need some logic. The Shiro security manager is built from the realms
 * named in the configuration. The system index is opened from the home directory, repaired once if
 * needed, or created when it is absent. A Quartz scheduler is started in memory. The system index
 * name bound here is the one the system index provider uses to find its directory.
 */
package com.selrobex.drasator;

import com.selrobex.drasator.db.DatabaseFactory;
import com.selrobex.drasator.db.DatabaseFactoryImpl;
import com.selrobex.drasator.db.index.ConnectableIndexModule;
import com.selrobex.drasator.index.Index;
import com.selrobex.drasator.index.IndexBulkLoader;
import com.selrobex.drasator.index.IndexBulkLoaderFactory;
import com.selrobex.drasator.index.IndexLimit;
import com.selrobex.drasator.index.IndexModule;
import com.selrobex.drasator.index.IndexOptions;
import com.selrobex.drasator.index.disk.DiskOptions;
import com.selrobex.drasator.index.io.IndexIO;
import com.selrobex.drasator.security.DummySecurityManager;
import com.selrobex.drasator.security.DummySecurityResourceFactory;
import com.selrobex.drasator.security.PermissionManager;
import com.selrobex.drasator.security.RoleManager;
import com.selrobex.drasator.security.SecurityResourceFactory;
import com.selrobex.drasator.security.DrasatorSecurityException;
import com.selrobex.drasator.security.DrasatorSecurityManager;
import com.selrobex.drasator.security.SystemSecurityManager;
import com.selrobex.drasator.security.SystemSecurityManagerFactory;
import com.selrobex.drasator.security.UserManager;
import com.selrobex.drasator.security.shiro.RealmFactory;
import com.selrobex.drasator.security.shiro.SecurityOptions;
import com.google.common.base.Splitter;
import com.google.common.collect.Sets;
import com.google.common.eventbus.AsyncEventBus;
import com.google.common.eventbus.EventBus;
import com.google.inject.Inject;
import com.google.inject.Provides;
import com.google.inject.Singleton;
import com.google.inject.TypeLiteral;
import com.google.inject.multibindings.Multibinder;
import com.google.inject.name.Named;
import com.google.inject.name.Names;

import java.io.File;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.shiro.authz.Authorizer;
import org.apache.shiro.mgt.DefaultSecurityManager;
import org.apache.shiro.realm.Realm;
import org.apache.shiro.session.mgt.AbstractSessionManager;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SchedulerFactory;
import org.quartz.impl.StdSchedulerFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>Private Guice configuration.</p>
 */
final class BaseDrasatorModule extends AbstractDrasatorModule implements DrasatorModule {

    private static final Logger LOGGER = LoggerFactory.getLogger(BaseDrasatorModule.class);

    /**
     * A three-state flag shared across the JVM. It is TRUE when the DATABASE_TO_REPAIR system
     * property is "system", null when no repair was asked for, and FALSE once a repair has been
     * tried, so the system index is repaired at most once.
     */
    private static Boolean REPAIR_SYSTEM_INDEX = "system".equals(System.getProperty("DATABASE_TO_REPAIR"))?
                                                    Boolean.TRUE : null;

    /**
	 * {@inheritDoc}
	 */
	@Override
	protected void configure() {
		// The same stub class serves as the role, user and permission manager.
		bind(RoleManager.class).to(DummySecurityManager.class);
		bind(UserManager.class).to(DummySecurityManager.class);
		bind(PermissionManager.class).to(DummySecurityManager.class);

		bind(DrasatorSecurityManager.class).to(DummySecurityManager.class).in(Singleton.class);
		bind(new TypeLiteral<SecurityResourceFactory>(){}).to(DummySecurityResourceFactory.class).in(Singleton.class);
		bind(SystemInfo.class).to(RdfSystemInfo.class).in(Singleton.class);
		// Names the directory under the home directory that holds the system index, and
		// getSystemIndex() uses it.
		bind(String.class).annotatedWith(Names.named("system.index.name")).toInstance("system");

        bind(DatabaseFactory.class).to(DatabaseFactoryImpl.class);

        install(new IndexModule());
        install(new ConnectableIndexModule());

		// Subscribers receive events on DrasatorExecutor threads, not on the thread that posts
		// them.
		AsyncEventBus bus = new AsyncEventBus(DrasatorExecutor.get());
		bind(EventBus.class).toInstance(bus);
		bind(Kernel.class).to(DrasatorKernel.class);

		// This binding has no scope, so each injection point gets its own new lock.
		bind(ReadWriteLock.class).to(ReentrantReadWriteLock.class);

		// Adds the server's own status provider to the set of SystemStatusProvider bindings that
		// can be injected.
		Multibinder.newSetBinder(binder(), SystemStatusProvider.class).addBinding().to(DrasatorSystemStatusProvider.class).in(Singleton.class);
    }

    @Provides
    @Singleton
    public org.apache.shiro.mgt.SecurityManager getSecurityManager(final DrasatorConfiguration theDrasatorConfiguration, final Set<RealmFactory> theRealmFactories) {
        // Example: "ldap, drasator," splits into [ldap, drasator]. The LinkedHashSet keeps realms in
        // configured order.
        List<String> aRealmNames = Splitter.on(",").trimResults().omitEmptyStrings().splitToList(theDrasatorConfiguration.get(SecurityOptions.REALMS));
        // Realm names are matched against the factory names ignoring case, and each name uses the
        // first factory that matches.
        Set<Realm> aRealms = Sets.newLinkedHashSetWithExpectedSize(aRealmNames.size());

        boolean aAuthz = false;

        for (final String aRealmName : aRealmNames) {
            for (final RealmFactory aFactory : theRealmFactories) {
                if (aFactory.getName().equalsIgnoreCase(aRealmName)) {
                    final Realm aRealm = aFactory.create();
                    // This becomes true if at least one chosen realm can also authorize.
                    aAuthz |= (aRealm instanceof Authorizer);
                    aRealms.add(aRealm);
                    break;
                }
            }
        }

        // If Authz is not supported, fall back to the Drasator realm
        if (aRealms.isEmpty() || !aAuthz) {
            LOGGER.warn("Realms {} were specified, but no implementations were provided.  Using default Drasator realm.",
                        theDrasatorConfiguration.get(SecurityOptions.REALMS));

            for (final RealmFactory aFactory : theRealmFactories) {
                if (aFactory.getName().equals("drasator")) {
                    aRealms.add(aFactory.create());
                }
            }
        }

        final DefaultSecurityManager aRealmSecurityManager = new DefaultSecurityManager(aRealms);

        // A negative global timeout tells Shiro that sessions never time out.
        if (aRealmSecurityManager.getSessionManager() instanceof AbstractSessionManager) {
            ((AbstractSessionManager)aRealmSecurityManager.getSessionManager()).setGlobalSessionTimeout(-1L);
        }

        return aRealmSecurityManager;
    }

    @Provides
    @Singleton
    public SystemSecurityManager getSystemSecurityManager(final DrasatorConfiguration theDrasatorConfiguration,
                                                          final Set<SystemSecurityManagerFactory> theFactories) {
        final String aAuthc = theDrasatorConfiguration.get(SecurityOptions.REALMS);

        SystemSecurityManager aSystemSecurityManager = null;
        for (final SystemSecurityManagerFactory aSystemSecurityManagerFactory : theFactories) {
            try {
                // The whole REALMS value is compared with each factory name, ignoring case. If
                // more than one factory matches, the last one wins. A factory that fails is logged
                // and skipped. If none matches, a warning is logged and null is returned.
                if (aSystemSecurityManagerFactory.getName().equalsIgnoreCase(aAuthc)) {
                    aSystemSecurityManager = aSystemSecurityManagerFactory.create();
                }
            } catch (DrasatorSecurityException e) {
                LOGGER.error("There was an error creating the {} system security", aAuthc, e);
            }
        }

        if (aSystemSecurityManager == null) {
            LOGGER.warn("{} was specified for the system security, but an implementation was not provided.  Using the default implementation", aAuthc);
        }

        return aSystemSecurityManager;
    }

    @Provides
    @Singleton
    public DrasatorConfiguration getDrasatorConfiguration(@Named("drasator.home") File theSystemDir) {
        return new DrasatorConfiguration(theSystemDir);
    }

    @Provides
    @Singleton
    @Named("system.index")
    @Inject
    public Index getSystemIndex(@Named("drasator.home") final File theSystemDir,
                                @Named("system.index.name") final String theSystemIndexName,
                                final IndexBulkLoaderFactory theBuilder,
                                final IndexIO theIndexIO) {
        // The system index lives in a directory named by system.index.name under the home
        // directory, and the home directory is created when it is missing.
        final File aSystemIndex = new File(theSystemDir, theSystemIndexName);
        Index aSysIndex = null;
        if (!theSystemDir.exists() && !theSystemDir.mkdirs()) {
            throw new RuntimeException("System directory does not exist and could not be created, unable to start Drasator");
        }
        try {
            if (aSystemIndex.exists()) {
                try {
                    // A repair asked for through the system property runs before the first read,
                    // and setting the flag to FALSE here means a failing read is not repaired a
                    // second time.
                    if (REPAIR_SYSTEM_INDEX == Boolean.TRUE) {
                        REPAIR_SYSTEM_INDEX = Boolean.FALSE;
                        theIndexIO.repair(aSystemIndex);
                    }

                    aSysIndex = theIndexIO.readSystemIndex(aSystemIndex);
                }
                catch (final Exception e) {
                    // attempt to repair the system database only once
                    if (REPAIR_SYSTEM_INDEX != Boolean.FALSE) {
                        REPAIR_SYSTEM_INDEX = Boolean.FALSE;

                        try {
                            if (theIndexIO.repair(aSystemIndex)) {
                                aSysIndex = theIndexIO.readSystemIndex(aSystemIndex);
                            }
                        }
                        catch (final Exception e2) {
                            LOGGER.error("System information is invalid and the repair failed: " + e2.getMessage(), e2);
                        }
                    }

                    // If the index still could not be read, the original read error is raised
                    // rather than the repair error.
                    if (aSysIndex == null) {
                        throw e;
                    }
                }
            }
            else {
                aSysIndex = createInternalIndex(aSystemIndex, theBuilder);
            }

            return aSysIndex;
        } catch (final Exception e) {
            // Every failure to load or create the index stops startup with a RuntimeException that
            // names the index.
            throw new RuntimeException("Could not load system index: " + theSystemIndexName, e);
        }
    }

    /**
     * Builds a new, empty disk index at the given path and refuses to run if that path already
     * exists.
     */
    private static Index createInternalIndex(final File theIndexFile, final IndexBulkLoaderFactory theBuilder) throws RuntimeException {
        Index aSysIndex = null;

        try {
            if (theIndexFile.exists()) {
                throw new RuntimeException("The index to be created already exists: " + theIndexFile.getAbsolutePath());
            }

            theIndexFile.mkdirs();

            IndexBulkLoader aLoader = theBuilder.createDiskIndexBulkLoader(theIndexFile, DiskOptions
                                                                   .defaults()
                                                                           // no automatic statistics updates for the system index
                                                                   .set(IndexOptions.AUTO_STATS_UPDATE,   false)

                                                                           // no limit on the size
                                                                   .set(IndexLimit.KEY, IndexLimit.UNLIMITED)

                                                                   .set(IndexOptions.INDEX_CONNECTION_TIMEOUT_MS, -1L));

            // A RuntimeException is rethrown as it is, and any other exception is wrapped with the
            // index path.
            aSysIndex = aLoader.build();

            return aSysIndex;
        }
        catch (final RuntimeException e) {
            throw e;
        }
        catch (final Exception e) {
            throw new RuntimeException("Could not create system index: " + theIndexFile.getAbsolutePath(), e);
        }
    }

    @Provides
    @Singleton
    Scheduler getScheduler() {
        Properties aProps = new Properties();
        // The scheduler uses 10 worker threads and keeps its jobs in memory only, so scheduled
        // jobs are lost on restart.
        aProps.put("org.quartz.threadPool.threadCount", "10");
        aProps.put("org.quartz.jobStore.class", "org.quartz.simpl.RAMJobStore");
        aProps.put("org.quartz.scheduler.skipUpdateCheck", "true");
        // Daemon threads keep the scheduler from holding the JVM open on shutdown.
        aProps.put("org.quartz.scheduler.makeSchedulerThreadDaemon","true");
        aProps.put("org.quartz.threadPool.makeThreadsDaemons","true");
        // A random instance name gives each scheduler built in the same JVM its own name in the
        // Quartz factory registry.
        aProps.put("org.quartz.scheduler.instanceName", UUID.randomUUID().toString());

        try {
            SchedulerFactory sf = new StdSchedulerFactory(aProps);
            Scheduler aScheduler = sf.getScheduler();
            // The scheduler is started before it is returned, so injected users can schedule jobs
            // right away.
            aScheduler.start();
            return aScheduler;
        }
        catch (SchedulerException e) {
            throw new RuntimeException("The Quartz scheduler could not be started.");
        }
    }
}
