/*
 * ConnectableFactory whose create and restore yield nothing; its real work is initialize(). On the
 * first call, initialize() prepares the cached dataset registry and the virtual graph registry
 * against the kernel. If auto-registration is on, it then ensures a local "drasator-cache"
 * database exists before registering this host as a cache target. The order matters: the database
 * is made first, so the registered target is built to skip creating it.
 */
package com.selrobex.drasator.pack.cache;

import com.selrobex.common.base.Options;
import com.selrobex.common.view.Views;
import com.selrobex.drasator.Kernel;
import com.selrobex.drasator.DrasatorConfiguration;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.KernelAdminConnection;
import com.selrobex.drasator.cache.CacheTargetImpl;
import com.selrobex.drasator.cache.CachedDatasetRegistry;
import com.selrobex.drasator.cache.db.CacheConnectable;
import com.selrobex.drasator.db.ConnectableFactory;
import com.selrobex.drasator.db.ConnectableMetadata;
import com.selrobex.drasator.index.Index;
import com.selrobex.drasator.security.ShiroUtils;
import com.selrobex.drasator.util.backup.Backup;
import com.selrobex.drasator.virtual.VirtualGraphRegistry;
import com.google.common.base.Throwables;
import com.drasator.http.server.ServerOptions;

import java.io.PrintStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Optional;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

import org.apache.shiro.subject.Subject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class CacheTargetSetup implements ConnectableFactory<CacheConnectable> {

	private static final Logger LOGGER = LoggerFactory.getLogger(CacheTargetSetup.class);

	/**
	 * The kernel is resolved through a provider only when initialize runs, not at construction.
	 */
	private final Provider<Kernel> mKernel;

	private final CachedDatasetRegistry mCachedDatasetRegistry;

	private final VirtualGraphRegistry mVirtualGraphRegistry;

	/**
	 * Set in the finally block, so a failed registry init is never retried on later calls.
	 */
	private boolean mInitialized = false;

	private final DrasatorConfiguration mConfiguration;

	@Inject
	public CacheTargetSetup(final Provider<Kernel> theKernel,
	                        final CachedDatasetRegistry theCacheRegistry,
	                        final VirtualGraphRegistry theVirtualGraphRegistry,
	                        final DrasatorConfiguration theConfiguration) {

		mKernel = theKernel;
		mCachedDatasetRegistry = theCacheRegistry;
		mVirtualGraphRegistry = theVirtualGraphRegistry;
		mConfiguration = theConfiguration;
	}

	/**
	 * Only the registry init is guarded by the flag; the auto-registration branch runs again on
	 * every call.
	 */
	public void initialize() {
		Kernel aKernel = mKernel.get();

		if (!mInitialized) {
			try {
				// The cached dataset registry is initialized first; if it throws, the virtual
				// graph registry is not initialized.
				mCachedDatasetRegistry.init(aKernel);
				mVirtualGraphRegistry.init(aKernel);
			}
			catch (Exception e) {
				// DrasatorException passes through unchanged; anything else is wrapped in one.
				Throwables.throwIfInstanceOf(e, DrasatorException.class);

				throw new DrasatorException(e);
			}
			finally {
				mInitialized = true;
			}
		}

		if (mConfiguration.get(CacheTargetModule.CACHE_TARGET_AUTOREGISTER)) {
			LOGGER.info("Auto-registering the cache target as {}", mConfiguration.get(CacheTargetModule.CACHE_TARGET_NAME));
			createCacheDb(aKernel);
			registerAsTarget();
		}
	}

	private void createCacheDb(Kernel theKernel) {
		// Works as a super user subject, and the admin connection is closed by try-with-resources.
		final Subject subj = ShiroUtils.createSuperUser(theKernel.getSecurityManager(), "admin");
		try (KernelAdminConnection conn = new KernelAdminConnection(theKernel, subj, Options.empty(), Views.empty())) {
			// The existence check lets repeated calls leave an existing database in place.
			if (!conn.list().contains("drasator-cache")) {
				conn.newDatabase("drasator-cache")
					.create();
			}
		}
	}

	private void registerAsTarget() {
		String targetName = mConfiguration.get(CacheTargetModule.CACHE_TARGET_NAME);
		// A null name arises when the host name could not be resolved at class load and no name
		// was configured.
		if (targetName == null || targetName.equals("")) {
			throw new DrasatorException("The cache target name must be set to use the automatic registration feature");
		}

		final String user = mConfiguration.get(CacheTargetModule.CACHE_TARGET_USERNAME);
		final String pass = mConfiguration.get(CacheTargetModule.CACHE_TARGET_PASSWORD);

		try {
			Integer port = mConfiguration.get(ServerOptions.PORT);
			// The target host is looked up again here; a resolution failure is rethrown wrapped in
			// DrasatorException.
			mCachedDatasetRegistry.addTarget(
				new CacheTargetImpl(mConfiguration.get(CacheTargetModule.CACHE_TARGET_NAME),
			                        InetAddress.getLocalHost().getCanonicalHostName(),
			                        port, user, pass) {
					// The cache database was already created locally by createCacheDb(Kernel), so
					// this target skips that step.
					@Override
					public void createCacheDb() {
						// do nothing
					}
			});
		}
		catch (UnknownHostException e) {
			throw new DrasatorException(e);
		}
	}

	@Override
	public Optional<CacheConnectable> create(final ConnectableMetadata theMetadata,
	                                         final Index theIndex) {
		// Always empty: this factory never produces a connectable.
		return Optional.empty();
	}

	@Override
	public Optional<CacheConnectable> restore(final ConnectableMetadata theMetadata,
	                                          final Index theIndex,
	                                          final Backup theBackup,
	                                          final PrintStream thePrintStream) {
		// Always empty, even when a backup is given.
		return Optional.empty();
	}
}
