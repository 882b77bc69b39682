package com.selrobex.drasator;

import com.codahale.metrics.MetricRegistry;
import com.selrobex.common.base.SystemUtil;
import com.selrobex.common.protocols.server.ServerFactory;
import com.selrobex.drasator.protocols.http.server.ServiceDescription;
import com.selrobex.drasator.protocols.http.server.UndertowServerFactory;
import com.selrobex.lifecycle.Lifecycle;
import com.selrobex.mvcc.api.IsolationLevel;
import com.selrobex.mvcc.api.Txn;
import com.selrobex.mvcc.impl.oracle.TxnImpl;
import com.selrobex.drasator.analytics.services.PredictService;
import com.selrobex.drasator.db.DatabaseFactory;
import com.selrobex.drasator.db.DatabaseFactoryImpl;
import com.selrobex.drasator.db.DatabaseOptions;
import com.selrobex.drasator.db.ObsoleteConnectableException;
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
import com.selrobex.drasator.index.mvcc.NativeIndex;
import com.selrobex.drasator.index.mvcc.NativeIndexData;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.plan.eval.service.DefaultServiceRegistry;
import com.selrobex.drasator.plan.eval.service.SPARQLService;
import com.selrobex.drasator.plan.eval.service.Service;
import com.selrobex.drasator.plan.eval.service.ServiceRegistry;
import com.selrobex.drasator.security.SecurityConstants;
import com.selrobex.drasator.security.DummySecurityManager;
import com.selrobex.drasator.security.DummySecurityResourceFactory;
import com.selrobex.drasator.security.PasswordFile;
import com.selrobex.drasator.security.PermissionManager;
import com.selrobex.drasator.security.RoleManager;
import com.selrobex.drasator.security.SecurityOptions;
import com.selrobex.drasator.security.SecurityResourceFactory;
import com.selrobex.drasator.security.ShiroUtils;
import com.selrobex.drasator.security.DrasatorSecurityException;
import com.selrobex.drasator.security.DrasatorSecurityManager;
import com.selrobex.drasator.security.SystemSecurityManager;
import com.selrobex.drasator.security.SystemSecurityManagerFactory;
import com.selrobex.drasator.security.UserManager;
import com.selrobex.drasator.security.shiro.RealmFactory;
import com.google.common.base.Splitter;
import com.google.common.base.Throwables;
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
import com.drasator.common.metrics.BackUpdatingGaugeSet;
import com.drasator.common.metrics.NativeMetrics;
import com.drasator.starrocks.index.NativeDatabase;
import com.drasator.starrocks.metrics.NativeDatabaseStatistics;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Supplier;

import org.apache.shiro.authz.Authorizer;
import org.apache.shiro.realm.Realm;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SchedulerFactory;
import org.quartz.impl.StdSchedulerFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>Attempt to create a core module for the essential components that are used across all configurations</p>
 */
final class BaseDrasatorModule extends AbstractDrasatorModule implements DrasatorModule {

	/**
	 * Logger.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(BaseDrasatorModule.class);

	/**
	 * If set as a system property, recover/validate the system index during starting.
	 *
	 * @see SystemUtil#getPropertyAsBoolean(String, boolean)
	 */
	private static final boolean REPAIR_SYSTEM_INDEX = SystemUtil.getPropertyAsBoolean("com.selrobex.drasator.system.repair", false);

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void configure() {
		// The role, user and permission managers all bind to DummySecurityManager, but only the
		// DrasatorSecurityManager binding is scoped Singleton here, so these three get their own
		// instance unless the class itself is scoped.
		bind(RoleManager.class).to(DummySecurityManager.class);
		bind(UserManager.class).to(DummySecurityManager.class);
		bind(PermissionManager.class).to(DummySecurityManager.class);
		bind(DrasatorSecurityManager.class).to(DummySecurityManager.class).in(Singleton.class);
		bind(new TypeLiteral<SecurityResourceFactory>() { }).to(DummySecurityResourceFactory.class).in(Singleton.class);
		bind(SystemInfo.class).to(RdfSystemInfo.class).in(Singleton.class);

		// Name of the system index directory; getSystemIndex resolves it under drasator.home, so it
		// becomes <home>/system.
		bind(String.class).annotatedWith(Names.named("system.index.name")).toInstance("system");

		bind(DatabaseFactory.class).to(DatabaseFactoryImpl.class);

		install(new IndexModule());
		install(new ConnectableIndexModule());

		// create here, so that it can also be injected somewhere else
		// if needed and it'll be the same instance
		AsyncEventBus bus = new AsyncEventBus(DrasatorExecutor.get());

		// Binding this one instance makes every injected EventBus the async bus, so subscribers
		// run on DrasatorExecutor threads, not on the poster's thread.
		bind(EventBus.class).toInstance(bus);

		// Unscoped provider: each injection point gets a fresh random id, so anything needing a
		// stable kernel id must keep the value it was given.
		bind(String.class).annotatedWith(Names.named("kernel.id")).toProvider(() -> UUID.randomUUID().toString());
		bind(Kernel.class).to(DrasatorKernel.class);
		// the HTTP server is the server Drasator starts; services of other modules add their descriptions
		bind(ServerFactory.class).to(UndertowServerFactory.class);
		Multibinder.newSetBinder(binder(), ServiceDescription.class);
		// Eager so the Lifecycle exists when the injector is built, before providers such as
		// getSystemIndex register shutdown hooks on it.
		bind(Lifecycle.class).asEagerSingleton();
		// Unscoped, so each injection point receives a separate lock, not a shared one.
		bind(ReadWriteLock.class).to(ReentrantReadWriteLock.class);
		bind(ServiceRegistry.class).to(DefaultServiceRegistry.class).in(Singleton.class);
		// Services go into one multibound set; the kernel database service and the SPARQL service
		// below are both members.
		Multibinder.newSetBinder(binder(), Service.class).addBinding().to(KernelDatabaseService.class).in(Singleton.class);
		bind(PasswordFile.class).annotatedWith(Names.named("service.pwdfile")).toInstance(PasswordFile.getServicesFile());

		Multibinder.newSetBinder(binder(), Service.class).addBinding().to(SPARQLService.class).in(Singleton.class);
		Multibinder.newSetBinder(binder(), Service.class).addBinding().to(PredictService.class).in(Singleton.class);
		Multibinder.newSetBinder(binder(), Service.class).addBinding().to(StoredQueryService.class).in(Singleton.class);

		// use a MetricRegistry that will then be populated
		bind(MetricRegistry.class).toInstance(new MetricRegistry());
	}

	/**
	 * Builds the Shiro security manager from the comma-separated REALMS option. For example,
	 * "ldap, drasator" splits to [ldap, drasator]. Each name takes the first factory whose name
	 * matches ignoring case, and the linked set keeps that order.
	 */
	@Provides
	@Singleton
	public org.apache.shiro.mgt.SecurityManager getSecurityManager(final DrasatorConfiguration theDrasatorConfiguration,
	                                                               final Set<RealmFactory> theRealmFactories) {
		List<String> aRealmNames = Splitter.on(",").trimResults().omitEmptyStrings().splitToList(theDrasatorConfiguration.get(SecurityOptions.REALMS));
		boolean aAuthz = false;
		Set<Realm> aRealms = Sets.newLinkedHashSetWithExpectedSize(aRealmNames.size());
		Realm aRealm;
		for (String aRealmName: aRealmNames) {
			for (RealmFactory aFactory: theRealmFactories) {
				if (aFactory.getName().equalsIgnoreCase(aRealmName)) {
					aRealm = aFactory.create();
					// Records whether at least one chosen realm can authorize, not only
					// authenticate.
					aAuthz = aAuthz || aRealm instanceof Authorizer;
					aRealms.add(aRealm);
					break;
				}
			}
		}

		// Falls back when nothing matched or no chosen realm authorizes. The "drasator" realm is
		// added alongside any realms already matched, and its name must match exactly, case
		// included.
		if (aRealms.isEmpty() || !aAuthz){
			LOGGER.warn("Realms {} were specified, but no implementations were provided.  Using default Drasator realm.",
			            theDrasatorConfiguration.get(SecurityOptions.REALMS));

			for (RealmFactory aFactory: theRealmFactories) {
				if (aFactory.getName().equals("drasator")) {
					aRealms.add(aFactory.create());
				}
			}

		}

		return ShiroUtils.createSecurityManager(aRealms);
	}

	/**
	 * Unlike getSecurityManager, this compares the whole REALMS value rather than split names, so
	 * "ldap,drasator" matches only a factory named exactly that, ignoring case. If several
	 * factories match, the last one wins.
	 */
	@Provides
	@Singleton
	public SystemSecurityManager getSystemSecurityManager(final DrasatorConfiguration theDrasatorConfiguration,
	                                                      final Set<SystemSecurityManagerFactory> theFactories) {
		String aAuthc = theDrasatorConfiguration.get(SecurityOptions.REALMS);
		SystemSecurityManager aSystemSecurityManager = null;
		// the realms in their order (as getSecurityManager reads them, e.g. "drasator,api-token-realm"): the first
		// manager made stands alone, the next ones are made on top of it (the token realm's decorates the drasator one)
		for (String aRealmName : Splitter.on(",").trimResults().omitEmptyStrings().split(aAuthc)) {
			for (SystemSecurityManagerFactory aSystemSecurityManagerFactory: theFactories) {
				try {
					if (aSystemSecurityManagerFactory.getName().equalsIgnoreCase(aRealmName)) {
						aSystemSecurityManager = aSystemSecurityManager == null
						                         ? aSystemSecurityManagerFactory.create()
						                         : aSystemSecurityManagerFactory.create(aSystemSecurityManager);
					}
				}
				catch (DrasatorSecurityException e){
					if (aSystemSecurityManager != null) {
						throw new RuntimeException("There was an error creating the " + aRealmName + " system security", e);
					}
					LOGGER.error("There was an error creating the {} system security", aRealmName, e);
				}
			}
		}

		// aSystemSecurityManager is still null here when no factory name matched or every matching
		// factory failed: the default (drasator) one is used
		if (aSystemSecurityManager == null) {
			LOGGER.warn("{} was specified for the system security, but an implementation was not provided.  Using the default implementation",
					   aAuthc);
			for (SystemSecurityManagerFactory aSystemSecurityManagerFactory: theFactories) {
				if (aSystemSecurityManagerFactory.getName().equals(SecurityConstants.REALM)) {
					try {
						aSystemSecurityManager = aSystemSecurityManagerFactory.create();
					}
					catch (DrasatorSecurityException e){
						LOGGER.error("There was an error creating the {} system security", SecurityConstants.REALM, e);
					}
				}
			}
		}
		return aSystemSecurityManager;
	}

	@Provides
	@Singleton
	public DrasatorConfiguration getDrasatorConfiguration(final @Named("drasator.home") File theSystemDir) {
		return new DrasatorConfiguration(theSystemDir);
	}

	/**
	 * Order matters: first make sure the home directory exists, then read the existing index
	 * (optionally repairing it) or create a new one. The close hook and metrics are attached only
	 * once an index is in hand.
	 */
	@Provides
	@Singleton
	@Named("system.index")
	@Inject
	public Index getSystemIndex(final @Named("drasator.home") File theSystemDir,
								final @Named("system.index.name") String theSystemIndexName,
								final DrasatorConfiguration theConfiguration,
								final IndexBulkLoaderFactory theBuilder,
								final IndexIO theIndexIO,
								final Lifecycle theLifecycle,
								final MetricRegistry theMetricRegistry) {
		final File aSystemIndex = new File(theSystemDir, theSystemIndexName);
		Index aSysIndex = null;
		Path theSystemDirPath = theSystemDir.toPath();
		// The home directory has to exist before createInternalIndex makes the index directory
		// beneath it.
		if (Files.notExists(theSystemDirPath)) {
			try {
				Files.createDirectories(theSystemDirPath);
				// even if drasator home is absent/malformed, system index will be also created from scratch immediately
			} catch (IOException theE) {
				throw new RuntimeException("System directory does not exist and could not be created, unable to start Drasator", theE);
			}
		}
		try {
			if (aSystemIndex.exists()) {

				try {
					// With the repair property set, repair runs before the first read; its result
					// is ignored and the read goes ahead either way.
					if (REPAIR_SYSTEM_INDEX && theIndexIO.repair(aSystemIndex, System.out)) {
						// noop;
					}

					aSysIndex = theIndexIO.read(aSystemIndex);
				}
				catch (Exception e) {
					LOGGER.debug("Cannot load system database", e);

					// An obsolete format is rethrown without a repair attempt, and the outer catch
					// lets it through unwrapped.
					if (e instanceof ObsoleteConnectableException) {
						throw e;
					}

					// don't run the repair again if it's already been done once
					if (!REPAIR_SYSTEM_INDEX) {
						// The read is retried only if repair reports success. A failed repair is
						// logged, and the original exception is then thrown below.
						try {
							if (theIndexIO.repair(aSystemIndex, System.out)) {
								aSysIndex = theIndexIO.read(aSystemIndex);
							}
						} catch (Exception repairException) {
							LOGGER.error("System information is invalid and the repair failed: " + repairException.getMessage(), repairException);
						}
					}

					if (aSysIndex == null) {
						throw e;
					}
				}

				// check if system index has LAST_COMMITTED_TX option
				// and if not, upgrade the metadata to put it in.

				if (!aSysIndex.getOptions().contains(IndexOptions.LAST_COMMITTED_TX)) {
					Metadata aMetadata = aSysIndex.getOptions();

					DrasatorKernel.MetadataUpgrade aUpgrade = new DrasatorKernel.MetadataUpgrade(true);
					// Upgrades from metadata version 1. Changes recorded under the "system" key
					// are laid over the result before it is written back.
					aMetadata = aUpgrade.apply(1, aMetadata);

					Metadata sysMetaChanges = aUpgrade.getMetadataChanges().get("system");
					if (sysMetaChanges != null) {
						aMetadata.setAll(sysMetaChanges);
					}

					aSysIndex.updateMetadata(aMetadata);
				}
			}
			else {
				aSysIndex = createInternalIndex(aSystemIndex, theBuilder);
			}

			// Registered only after a successful read or create, so a failed start adds no hook.
			theLifecycle.addShutdownHook((AutoCloseable) aSysIndex::close);
			attachMetrics(aSysIndex, theConfiguration, theMetricRegistry);
			return aSysIndex;
		}
		catch(Exception e) {
			// Lets ObsoleteConnectableException escape as is; everything else is wrapped with the
			// index name.
			Throwables.propagateIfInstanceOf(e, ObsoleteConnectableException.class);
			throw new RuntimeException("Could not load system index: " + theSystemIndexName, e);
		}
	}

	/**
	 * <p>Creates an internal index used for bookkeeping data</p>
	 *
	 * @param theIndexFile   the location to place the index
	 * @param theBuilder     the {@link IndexBulkLoaderFactory}
	 * @return the created {@link Index}
	 * @throws RuntimeException if the index already exists or could not be created
	 */
	private static Index createInternalIndex(final File theIndexFile, IndexBulkLoaderFactory theBuilder) throws RuntimeException {

		// Refuses an existing path, so an existing index is never built over; getSystemIndex calls
		// this only when the directory is absent.
		try {
			if (theIndexFile.exists()) {
				throw new RuntimeException("The index to be created already exists: " + theIndexFile.getAbsolutePath());
			}

			try {
				Files.createDirectories(theIndexFile.toPath());
			} catch (IOException theE) {
				throw new DrasatorException("Unable to make system index. Could not create index directories", theE);
			}

			// Named "system" whatever the directory is called, with automatic statistics updates
			// off and no index size limit.
			IndexBulkLoader aLoader = theBuilder
				.createDiskIndexBulkLoader(theIndexFile,
										   DiskOptions.defaults()
											   .set(DatabaseOptions.NAME, "system")
											   .set(IndexOptions.AUTO_STATS_UPDATE, false)
											   .set(IndexLimit.KEY, IndexLimit.UNLIMITED));

			return aLoader.build();
		}
		catch(Exception e) {
			throw new RuntimeException("Could not create system index: " + theIndexFile.getAbsolutePath(), e);
		}
	}

	/**
	 * Ten daemon threads, so scheduled jobs never keep the JVM alive. Jobs live in RAM only and do
	 * not survive a restart. A random instance name stops StdSchedulerFactory from returning a
	 * scheduler of the same name already in the JVM. The scheduler is started before it is
	 * returned.
	 */
	@Provides
	@Singleton
	Scheduler getScheduler() {
		final Properties aProps = new Properties();
		aProps.put("org.quartz.threadPool.threadCount", "10");
		aProps.put("org.quartz.jobStore.class", "org.quartz.simpl.RAMJobStore");
		aProps.put("org.quartz.scheduler.skipUpdateCheck", "true");
		aProps.put("org.quartz.scheduler.makeSchedulerThreadDaemon", "true");
		aProps.put("org.quartz.threadPool.makeThreadsDaemons", "true");
		aProps.put("org.quartz.scheduler.instanceName", UUID.randomUUID().toString());

		try {
			SchedulerFactory sf = new StdSchedulerFactory(aProps);
			final Scheduler aScheduler = sf.getScheduler();
			aScheduler.start();
			return aScheduler;
		} catch (SchedulerException e) {
			throw new RuntimeException("The Quartz scheduler could not be started.");
		}
	}

	private static void attachMetrics(final Index theSysIndex, final DrasatorConfiguration theConfig, final MetricRegistry theMetricRegistry) {
		// Only a NativeIndex exposes native statistics; other index types get no gauges.
		if (!(theSysIndex instanceof NativeIndex)) {
			return;
		}

		Supplier<NativeDatabaseStatistics> reloader = () -> {
			// A throwaway read-uncommitted transaction just to reach the index data; the supplier
			// yields null when no native database is present.
			Txn t = new TxnImpl(1, -1, IsolationLevel.READ_UNCOMMITTED, Txn.State.ACTIVE, false);

			try {
				NativeDatabase ndb = ((NativeIndex) theSysIndex).indexData(t).map(d -> ((NativeIndexData) d).getNativeDatabase()).orElse(null);
				if (ndb == null) {
					return null;
				}
				return ndb.statistics();
			} catch (IndexException | java.io.IOException the) {
				throw new DrasatorException(the);
			}
		};

		// Gauges reload through the supplier, with a timeout of NATIVE_METRICS_REPORTING_INTERVAL
		// in milliseconds, and are registered under the "system" name.
		BackUpdatingGaugeSet.Builder<NativeDatabaseStatistics> nativeStatsBuilder = new BackUpdatingGaugeSet.Builder<NativeDatabaseStatistics>()
			.reloadWith(reloader)
			.setTimeout((theConfig.get(DatabaseOptions.NATIVE_METRICS_REPORTING_INTERVAL.asOption()).getMillis()), TimeUnit.MILLISECONDS);
		NativeMetrics.totalNativeMetrics("system", nativeStatsBuilder);
		theMetricRegistry.registerAll(nativeStatsBuilder.build());
	}
}
