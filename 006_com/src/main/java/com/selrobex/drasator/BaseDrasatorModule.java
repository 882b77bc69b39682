/*
 * Guice module for the server core: configure binds security, system info, database, index, event
 * bus, kernel and lock types, and the @Provides methods build the Shiro security manager,
 * configuration, system index and Quartz scheduler. The @Singleton providers run at most once per
 * injector. getSystemIndex reads the drasator.home File bound elsewhere and the index name bound
 * in configure, then loads, repairs or creates the index on disk through IndexIO and
 * createInternalIndex.
 */
package com.selrobex.drasator;

import com.selrobex.drasator.db.DatabaseFactory;
import com.selrobex.drasator.db.DatabaseFactoryImpl;
import com.selrobex.drasator.db.index.ConnectableIndexModule;
import com.selrobex.drasator.index.Index;
import com.selrobex.drasator.index.IndexBulkLoader;
import com.selrobex.drasator.index.IndexBulkLoaderFactory;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexLimit;
import com.selrobex.drasator.index.IndexModule;
import com.selrobex.drasator.index.IndexOptions;
import com.selrobex.drasator.index.disk.DiskOptions;
import com.selrobex.drasator.index.io.IndexIO;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.security.PermissionManager;
import com.selrobex.drasator.security.RoleManager;
import com.selrobex.drasator.security.DrasatorSecurityManager;
import com.selrobex.drasator.security.UserManager;
import com.selrobex.drasator.security.impl.DummyRealm;
import com.selrobex.drasator.security.impl.DummySecurityManager;
import com.google.common.base.Throwables;
import com.google.common.eventbus.AsyncEventBus;
import com.google.common.eventbus.EventBus;
import com.google.inject.Inject;
import com.google.inject.Provides;
import com.google.inject.Singleton;
import com.google.inject.multibindings.Multibinder;
import com.google.inject.name.Named;
import com.google.inject.name.Names;

import java.io.File;
import java.io.IOException;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.shiro.mgt.DefaultSecurityManager;
import org.apache.shiro.realm.Realm;
import org.apache.shiro.session.mgt.AbstractSessionManager;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SchedulerFactory;
import org.quartz.impl.StdSchedulerFactory;

/**
 * Bind all the base drasator guice objects
 */
final class BaseDrasatorModule extends AbstractDrasatorModule implements DrasatorModule {
    /**
     * {@inheritDoc}
     */
    @Override
    protected void configure() {

        // This same realm instance is installed into the Shiro security manager by
        // getSecurityManager.
        bind(Realm.class).to(DummyRealm.class).in(Singleton.class);

        // One DummySecurityManager type backs all four manager interfaces; only the
        // DrasatorSecurityManager binding is scoped as a singleton here.
        bind(RoleManager.class).to(DummySecurityManager.class);
        bind(UserManager.class).to(DummySecurityManager.class);
        bind(PermissionManager.class).to(DummySecurityManager.class);
        bind(DrasatorSecurityManager.class).to(DummySecurityManager.class).in(Singleton.class);

        bind(SystemInfo.class).to(RdfSystemInfo.class).in(Singleton.class);

        // Name of the system index directory under drasator.home; getSystemIndex injects it.
        bind(String.class).annotatedWith(Names.named("system.index.name")).toInstance("system");

        // Unscoped, so every injection point gets a new DatabaseFactoryImpl.
        bind(DatabaseFactory.class).to(DatabaseFactoryImpl.class);

        // Bindings from these modules join this injector; a key bound twice makes injector
        // creation fail.
        install(new IndexModule());
        install(new ConnectableIndexModule());

        // Events posted to this bus are delivered on DrasatorExecutor's threads, not on the posting
        // thread.
        EventBus kernelBus = new AsyncEventBus(DrasatorExecutor.get());
        // Bound as an instance, so every injected EventBus is this one bus.
        bind(EventBus.class).toInstance(kernelBus);

        bind(Kernel.class).to(DrasatorKernel.class);
        // Unscoped: each injection gets its own ReentrantReadWriteLock, so classes share a lock
        // only by sharing the object holding it.
        bind(ReadWriteLock.class).to(ReentrantReadWriteLock.class);

        // Adds to the injected Set<SystemStatusProvider>, which other modules can extend.
        Multibinder.newSetBinder(binder(), SystemStatusProvider.class).addBinding().to(DrasatorSystemStatusProvider.class).in(Singleton.class);
    }

    @Provides
    @Singleton
    public org.apache.shiro.mgt.SecurityManager getSecurityManager(Realm theRealm) {
        DefaultSecurityManager aRealmSecurityManager = new DefaultSecurityManager();

        aRealmSecurityManager.setRealm(theRealm);

        // Only AbstractSessionManager exposes the global timeout; a negative value means Shiro
        // sessions never expire, otherwise the default timeout stays.
        if (aRealmSecurityManager.getSessionManager() instanceof AbstractSessionManager) {
            ((AbstractSessionManager) aRealmSecurityManager.getSessionManager()).setGlobalSessionTimeout(-1L);
        }

        return aRealmSecurityManager;
    }

    /**
     * Needs a File bound as drasator.home to be injectable; the object itself comes from the
     * static DrasatorConfiguration.get().
     */
    @Provides
    @Singleton
    public DrasatorConfiguration getDrasatorConfiguration(@Named("drasator.home") File theSystemDir) {
        return DrasatorConfiguration.get();
    }

    /**
     * Return the system {@link com.selrobex.drasator.index.Index}.
     *
     * @param theSystemDir        the physical location (i.e. directory) of the Drasator server index.
     * @param theSystemIndexName  the logical name of the system index.
     * @param theBuilder          for building necessary indices.
     * @param theIndexIO          for retrieving indices.
     * @return                    a {@link com.selrobex.drasator.index.Index}.
     */
    @Provides @Singleton
    @Named("system.index") @Inject
    public Index getSystemIndex(@Named("drasator.home") File theSystemDir,
                                @Named("system.index.name") String theSystemIndexName,
                                IndexBulkLoaderFactory theBuilder,
                                IndexIO theIndexIO) {
        // The system index lives at <drasator.home>/<system.index.name>, which is "system" as bound
        // in configure.
        File aSystemIndex = new File(theSystemDir, theSystemIndexName);
        Index aSysIndex = null;

        try {
            // Home and missing parent directories are created first; a mkdirs failure is rewrapped
            // by the final catch.
            if (!theSystemDir.exists()) {
                if (!theSystemDir.mkdirs()) {
                    throw new RuntimeException("System directory does not exist and could not be created, unable to start Drasator");
                }
            }

            if (aSystemIndex.exists()) {
                // DATABASE_TO_REPAIR=system forces a repair before the first read; otherwise a
                // repair is only tried after a read fails.
                boolean aRepairFirst = "system".equals(System.getProperty("DATABASE_TO_REPAIR"));

                try {
                    if (aRepairFirst) {
                        theIndexIO.repair(aSystemIndex);
                    }
                    aSysIndex = theIndexIO.readSystemIndex(aSystemIndex);
                } catch (Exception e) {
                    // Example: property unset, read throws, repair returns true, second read
                    // succeeds. If repair returns false or throws, or it already ran up front,
                    // aSysIndex stays null.
                    if (!aRepairFirst) {
                        // Try a repair once to see if that works
                        try {
                            if (theIndexIO.repair(aSystemIndex)) {
                                aSysIndex = theIndexIO.readSystemIndex(aSystemIndex);
                            }
                        } catch (Exception repairException) {
                            System.err.println("System information is invalid and the repair failed: " + repairException.getMessage());
                        }
                    }

                    if (aSysIndex == null) { // either it wasn't repaired or it wasn't repairable
                        // IndexException and IOException are rethrown as is, anything else is
                        // wrapped in IndexException; the outer catch then wraps it again.
                        Throwables.propagateIfInstanceOf(e, IndexException.class);
                        Throwables.propagateIfInstanceOf(e, IOException.class);

                        throw new IndexException(e);
                    }
                }

                // make sure the system index is not closed until server shutdown
                if (!aSysIndex.getOptions().contains(IndexOptions.INDEX_CONNECTION_TIMEOUT_MS)) {
                    // Written only when missing, so a timeout already saved in the index metadata
                    // is kept.
                    aSysIndex.updateMetadata(Metadata.of(IndexOptions.INDEX_CONNECTION_TIMEOUT_MS, -1L));
                }
            }
            else {
                aSysIndex = createInternalIndex(aSystemIndex, theBuilder);
            }

            return aSysIndex;
        } catch (Exception e) {
            // Every failure here, including the two propagated above, reaches Guice as a
            // RuntimeException whose message names the index.
            throw new RuntimeException("Could not load system index: " + theSystemIndexName);
        }
    }

    /**
     * Create a named internal index (with automatic statistics updates disabled) at the given location.
     *
     * @param theIndexFile  the location of the index.
     * @param theBuilder    to build the index.
     * @return              the newly created index.
     */
    private static Index createInternalIndex(File theIndexFile, IndexBulkLoaderFactory theBuilder) throws RuntimeException {
        Index aSysIndex = null;
        try {
            // This method never builds over an existing file or directory.
            if (theIndexFile.exists()) {
                throw new RuntimeException("The index to be created already exists: " + theIndexFile.getAbsolutePath());
            }

            theIndexFile.mkdirs();

            // Auto statistics off, no key limit and a connection timeout of -1, matching what
            // getSystemIndex writes into a loaded index lacking one; the index name is the
            // directory's last element, e.g. system for <home>/system.
            IndexBulkLoader aLoader = theBuilder.createDiskIndexBulkLoader(DiskOptions.diskDefault(theIndexFile.getName(), theIndexFile)
                    .set(IndexOptions.AUTO_STATS_UPDATE, false)
                    .set(IndexLimit.KEY, IndexLimit.UNLIMITED)
                    .set(IndexOptions.INDEX_CONNECTION_TIMEOUT_MS, -1L));
            aSysIndex = aLoader.build();
            return aSysIndex;
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException("Could not create system index: " + theIndexFile.getAbsolutePath(), e);
        }
    }

    @Provides @Singleton
    Scheduler getScheduler() {
        Properties aProps = new Properties();

        // Ten worker threads, jobs held only in memory by RAMJobStore so none survive a restart,
        // and no online update check.
        aProps.put("org.quartz.threadPool.threadCount", "10");
        aProps.put("org.quartz.jobStore.class", "org.quartz.simpl.RAMJobStore");
        aProps.put("org.quartz.scheduler.skipUpdateCheck", "true");
        // Daemon threads, so scheduled jobs do not keep the JVM alive.
        aProps.put("org.quartz.scheduler.makeSchedulerThreadDaemon", "true");
        aProps.put("org.quartz.threadPool.makeThreadsDaemons", "true");
        // A random name makes StdSchedulerFactory build a new scheduler rather than return one
        // registered under the same name.
        aProps.put("org.quartz.scheduler.instanceName", UUID.randomUUID().toString());

        try {
            SchedulerFactory sf = new StdSchedulerFactory(aProps);
            Scheduler aScheduler = sf.getScheduler();

            // Started before Guice hands it out, so every injected user gets a running scheduler.
            aScheduler.start();

            return aScheduler;
        } catch (SchedulerException e) {
            throw new RuntimeException("The Quartz scheduler could not be started.");
        }
    }
}
