/*
 * Boots an embedded kernel and builds network servers on it. The private constructor checks the
 * home, reads the configuration and license, and takes an inter-process kernel lock. It then
 * builds a Guice injector from a base module overridden by home, license, configuration, metrics,
 * lock and enabled-module bindings, initializes the kernel, registers the embedded driver and can
 * migrate data from an old home. Servers come from DrasatorServerBuilder, which fills any unset
 * option from the configuration before calling the server factory. buildServer lazily creates one
 * shared instance, while DrasatorBuilder collects a home and options for create().
 */
package com.selrobex.drasator;

import com.codahale.metrics.MetricRegistry;
import com.selrobex.common.base.Option;
import com.selrobex.common.base.Options;
import com.selrobex.common.base.Streams;
import com.selrobex.common.inject.Injectors;
import com.selrobex.common.protocols.server.Server;
import com.selrobex.common.protocols.server.ServerBuilder;
import com.selrobex.common.protocols.server.ServerFactory;
import com.selrobex.common.protocols.server.ServerOptions;
import com.selrobex.drasator.api.DriverManager;
import com.selrobex.drasator.api.EmbeddedDriver;
import com.selrobex.drasator.db.ObsoleteConnectableException;
import com.selrobex.drasator.locks.InterProcessLocks;
import com.selrobex.drasator.locks.KernelLock;
import com.selrobex.drasator.locks.DrasatorLockObtainException;
import com.selrobex.drasator.metadata.InfoProperty;
import com.selrobex.drasator.metadata.MetaProperty;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;
import com.google.inject.AbstractModule;
import com.google.inject.CreationException;
import com.google.inject.Guice;
import com.google.inject.Inject;
import com.google.inject.Injector;
import com.google.inject.Module;
import com.google.inject.ProvisionException;
import com.google.inject.name.Named;
import com.google.inject.spi.Message;
import com.google.inject.util.Modules;
import com.drasator.common.metrics.Metrics;

import java.io.File;
import java.net.MalformedURLException;
import java.net.SocketAddress;
import java.util.Collection;
import java.util.Collections;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Entry point for creating an embedded Drasator kernel and building servers on top of it.
 */
public final class Drasator {
	private static final Logger LOGGER = LoggerFactory.getLogger(Drasator.class);
	/**
	 * Injector used to get drasator components.
	 */
	private final Injector injector;

	/**
	 * List of modules that will be disabled
	 */
	private static final InfoProperty<Collection<String>> INVALID_MODULES = (InfoProperty) MetaProperty.info("disabled.modules", String.class, Sets.<String>newHashSet()).build();

	/**
	 * Default modules disabled for community
	 */
	private static final Collection<String> DEFAULT_INVALID = ImmutableSet.of("Pack.*", ".*Watchdog.*", "Geospatial.*", "Virtual.*");
	
	/**
	 * The drasator home directory
	 */
	private final File mHome;
	
	/**
	 * The drasator configuration
	 */
	private final DrasatorConfiguration mConfiguration;

	/**
	 * Accepts a module only if its own configuration check passes and its simple class name fully
	 * matches none of the disabled patterns. The patterns come from the license entry
	 * "disabled.modules"; a community license without that entry uses DEFAULT_INVALID.
	 * String.matches needs the whole name to match, so "Pack.*" rejects PackModule but not
	 * DrasatorPackModule.
	 */
	static Predicate<DrasatorModule> onlyEnabled(final DrasatorLicense theLicense, final DrasatorConfiguration theConfiguration) {
			// Reads the license info entry named by the property and parses it with the property's
			// TextIO. A missing entry and a value that fails to parse both give an empty result;
			// the failure is only logged, so a malformed license value is handled as if it were
			// absent.
			Function<InfoProperty<?>, Optional<?>> GET_VALUE = new Function<InfoProperty<?>, Optional<?>>() {
			private <T> Optional<T> getData(DrasatorLicense theLicense, InfoProperty<T> theKey) {
				final String aValue = theLicense.getInfo().getData().get(theKey.getName());
				try {
					if (aValue != null) {
						return Optional.<T>of(theKey.getTextIO().read(aValue));
					}
				}
				catch (Exception e) {
					LOGGER.error("License contains invalid value for {}: '{}'.", theKey, aValue, e);
				}
				return Optional.empty();
			}
			
			@Override
			public Optional<?> apply(InfoProperty<?> theProperty) {
				return getData(theLicense, theProperty);
			}
		};

		// The license lookup runs again on every test call, once for each candidate module, rather
		// than once when the predicate is built.
		return new Predicate<DrasatorModule>() {
			@Override
			public boolean test(DrasatorModule theModule) {
				// The module's own configuration check runs first, so a module the configuration
				// disables is rejected before any pattern is consulted.
				if (!theModule.isEnabled(theConfiguration)) {
					return false;
				}
	
				Optional<Collection<String>> aInvalid = (Optional<Collection<String>>) GET_VALUE.apply(INVALID_MODULES);
				// The defaults apply only when the entry is absent or unparseable. A parseable
				// entry replaces them even for a community license, and a non-community license
				// without the entry gets no patterns, so every module passing its own check is
				// kept.
				if (!aInvalid.isPresent() && theLicense.isCommunity()) {
					aInvalid = Optional.<Collection<String>>of(DEFAULT_INVALID);
				}
	
				for (String aPattern : aInvalid.orElse(Collections.<String>emptySet())) {
					if (theModule.getClass().getSimpleName().matches(aPattern)) {
						return false;
					}
				}
	
				return true;
			}
		};
	}

	private Drasator(File theHome, Options theOptions) {
		Environment.checkHome(theHome);

		// get the kernel configuration
		DrasatorConfiguration aConfig = new DrasatorConfiguration(theHome, theOptions);

		// Unless LICENSE_LOCATION is configured, the home directory itself is passed to
		// DrasatorLicense.
		File aLicenseFile = theHome;
		final String aLicensePath = aConfig.get(DrasatorConfiguration.LICENSE_LOCATION);
		if (aLicensePath != null) {
			aLicenseFile = new File(aLicensePath);
		}
		
		final DrasatorLicense aLicense = new DrasatorLicense(aLicenseFile);

		mHome = theHome;
		mConfiguration = aConfig;
		
		// The lock is taken before the injector is created and is then bound as KernelLock, so
		// injected components get this same lock object; failing to obtain it ends construction
		// with an unchecked wrapper.
		KernelLock aSystemLock = InterProcessLocks.forKernel(mHome);
		Injector aInjector = null;
		try {
			aSystemLock.tryLock();
		}
		catch (DrasatorLockObtainException e) {
			throw new RuntimeException(e);
		}
		
		// Modules.override lets every binding from the listed modules replace a matching one in
		// BaseDrasatorModule. The metrics registry comes from the METRICS option when it is set;
		// otherwise a fresh registry is used.
		try {
			// create the injector
			aInjector = Guice.createInjector(Modules.override(new BaseDrasatorModule())
												.with(Iterables.concat(ImmutableList.of(DrasatorModules.homeModule(theHome),
																new LicenseAndConfigModule(aLicense, aConfig),
																(Module) b -> b.bind(MetricRegistry.class).toInstance(MoreObjects.firstNonNull(theOptions.get(Metrics.METRICS), new MetricRegistry())), 
																(Module) b -> b.bind(KernelLock.class).toInstance(aSystemLock)),
														  DrasatorModules.all(onlyEnabled(aLicense, aConfig)))));
		}
		catch (KernelException | ObsoleteConnectableException e) {
			System.err.println("Drasator could not be initialized: " + e.getMessage());
			// These two types reach here unwrapped and are rethrown with no throws clause, so they
			// must be unchecked. Only their message is printed.
			throw e;
		}
		catch (Exception e) {
			// Scans the causal chain for the first Guice creation or provision exception and
			// prints its messages. With no such cause, the whole exception is logged instead.
			Iterable<Message> aErrors = Collections.emptyList();

			for (Throwable aThrowable : Throwables.getCausalChain(e)) {
				if (aThrowable instanceof CreationException) {
					aErrors = ((CreationException) aThrowable).getErrorMessages();
					break;
				}
				else if (aThrowable instanceof ProvisionException) {
					aErrors = ((ProvisionException) aThrowable).getErrorMessages();
					break;
				}
			}

			if (!Iterables.isEmpty(aErrors)) {
				System.err.println("There was an error initializing Drasator; one or more dependencies could not be satisfied. Please verify your classpath is correct.");
				System.err.println("The initialization errors were: ");
				Injectors.prettyPrintErrors(aErrors);
			}
			else {
				LOGGER.error("There was an error while creating the injector", e);
			}

			// propagate always throws, so the null aInjector is never stored after a failure.
			Throwables.propagate(e);
		}

		// The field must be set before initKernel, which reads the kernel and driver from it.
		injector = aInjector;

		Kernel aKernel = initKernel();

		// Migration runs only after the kernel has initialized and only when the builder supplied
		// MIGRATE_FROM.
		File aOldHome = theOptions.get(MIGRATE_FROM);
		if (aOldHome != null) {
			aKernel.migrate(aOldHome);
		}
	}

	/**
	 * Gets the kernel from the injector, initializes it and registers the embedded driver with the
	 * global DriverManager. On any failure, a kernel that was already obtained is shut down before
	 * the error leaves. aKernel stays null when getInstance itself throws, so shutdown is skipped
	 * then.
	 */
	private Kernel initKernel() {
		Kernel aKernel = null;
		
		try {
			aKernel = injector.getInstance(Kernel.class);

			aKernel.initialize();

			// manually register the embedded driver
			DriverManager.getInstance().register(injector.getInstance(EmbeddedDriver.class));

			return aKernel;
		}
		catch (final DrasatorException e) {
			LOGGER.error("There was an error during kernel init", e);
			System.err.format("Drasator could not be initialized%s%n", e.getMessage() != null ? ": " + e.getMessage() : "");
			
			if (aKernel != null) {
				Kernels.shutdownQuietly(aKernel);
			}
			throw e;
		}
		catch (KernelException | ObsoleteConnectableException e) {
			if (aKernel != null) {
				Kernels.shutdownQuietly(aKernel);
			}
			throw e; 
		}
		catch (final Exception e) {
			LOGGER.debug("There was an error during kernel init", e);
			Iterable<Message> aErrors = Collections.emptyList();

			// Looks for a Guice provision failure whose message is caused by
			// ObsoleteConnectableException. That cause is rethrown unwrapped, so callers see the
			// same type as in the branch above.
			Optional<Throwable> aOpt = Throwables.getCausalChain(e).stream()
					.filter(ex -> ex instanceof ProvisionException)
					.findFirst();

			if (aOpt.isPresent()) {
				aErrors = ((ProvisionException) aOpt.get()).getErrorMessages();
			}

			Optional<Message> aFirst = (aOpt.isPresent() ? Streams.stream(aErrors) : Stream.<Message>empty())
										         .filter(aMsg -> aMsg.getCause() instanceof ObsoleteConnectableException)
										         .findFirst();
			
			if (aFirst.isPresent()) {
				if (aKernel != null) {
					Kernels.shutdownQuietly(aKernel);
				}
				throw (ObsoleteConnectableException) aFirst.get().getCause();
			}
			else if (!Iterables.isEmpty(aErrors)) {
				System.err.println("There was an error initializing Drasator; one or more dependencies could not be satisfied. Please verify your classpath is correct.");
				System.err.println("The initialization errors were: ");
				Injectors.prettyPrintErrors(aErrors);
			}
			else {
				System.err.println("Drasator could not be initialized: " + e.getMessage());
			}

			if (aKernel != null) {
				Kernels.shutdownQuietly(aKernel);
			}

			// Runtime exceptions leave as they are; checked exceptions are wrapped in a
			// RuntimeException on the next line.
			Throwables.propagateIfInstanceOf(e, RuntimeException.class);

			throw new RuntimeException(e);
		}
	}

	/**
	 * Create a Drasator instance from an existing injector; used mostly for testing.
	 *
	 * @param theInjector the injector to use when creating the server and kernel.
	 */
	@Inject
	@VisibleForTesting
	Drasator(Injector theInjector, @Named("drasator.home") File theHome) {
		mHome = theHome;
		mConfiguration = theInjector.getInstance(DrasatorConfiguration.class);
		injector = theInjector;
		initKernel();
	}

	/**
	 * Create a Drasator instance from an existing injector; used mostly for testing.
	 *
	 * @param theInjector the injector to use when creating the server and kernel.
	 */
	@VisibleForTesting
	Drasator(Injector theInjector, File theHome, Options theOptions) {
		mHome = theHome;
		mConfiguration = new DrasatorConfiguration(theHome, theOptions);
		injector = theInjector;
		initKernel();
	}

	/**
	 * Synchronized on the class, so concurrent first calls create only one shared instance, using
	 * the default home and empty options. Later calls reuse it and just ask it for a server
	 * builder.
	 */
	public static synchronized ServerBuilder buildServer() {
		if (DRASATOR == null) {
			DRASATOR = new Drasator(defaultHome(), Options.empty());
		}

		return DRASATOR.newServer();
	}
	
	public static DrasatorBuilder builder() {
		return new DrasatorBuilder();
	}
	
	private static File defaultHome() {
		return new File(Environment.getHome());
	}

	/**
	 * Asks the injector for the Kernel and passes it to Kernels.shutdownQuietly.
	 */
	public void shutdown() {
		Kernels.shutdownQuietly(injector.getInstance(Kernel.class));
	}

	public ServerBuilder newServer() {
		return injector.getInstance(DrasatorServerBuilder.class);
	}
	
	public DrasatorConfiguration getConfiguration() {
		return mConfiguration;
	}
	
	public File getHome() {
		return mHome;
	}
	
	/**
	 * Optional injection leaves mOptions null when no "server.options" set is bound; value() then
	 * returns an empty set.
	 */
	private static final class ServerOptionsParam {
		@Inject(optional = true) 
		@Named("server.options") 
		Set<Option> mOptions = null;
		
		public Set<Option> value() {
			return MoreObjects.firstNonNull(mOptions, Collections.<Option>emptySet());
		}
	}

	/**
	 * Collects server options, starting from ServerOptions.defaults(). bind fills the remaining
	 * gaps from the configuration and the home directory.
	 */
	private static class DrasatorServerBuilder implements ServerBuilder {
		private final ServerFactory mServerFactory;
		private final Options mMetadata;
		private final File mHome;
		private final DrasatorConfiguration mConfiguration;
		private final Set<Option> mServerOptions;
		private final MetricRegistry mMetrics;
		
		@Inject
		private DrasatorServerBuilder(ServerFactory theServerFactory, @Named("drasator.home") File theHome, ServerOptionsParam theOptions, DrasatorConfiguration theConfiguration, MetricRegistry theMetrics) {
			mMetadata = ServerOptions.defaults();
			mServerFactory = theServerFactory;
			mHome = theHome;
			mConfiguration = theConfiguration;
			mServerOptions = theOptions.value();
			mMetrics = theMetrics;
		}
		
		public ServerBuilder setAll(Options theOptions) {
			mMetadata.setAll(theOptions);
			return this;
		}
		
		public <V> ServerBuilder set(Option<V> theOption, V theValue) {
			mMetadata.set(theOption, theValue);
			return this;
		}

		@Override
		public Server bind(SocketAddress theAddress) {

			Preconditions.checkNotNull(theAddress, "Address to bind to cannot be null");

			// Keystore precedence: an explicitly set option first, then the javax.net.ssl.keyStore
			// configuration property, then a file named "keystore" in the home, given as a file
			// URL. If none applies, the option stays unset.
			if (!mMetadata.contains(ServerOptions.KEY_STORE)) {
				if (mConfiguration.contains("javax.net.ssl.keyStore")) {
					mMetadata.set(ServerOptions.KEY_STORE, mConfiguration.getProperty("javax.net.ssl.keyStore"));
				}
				else {
					File aFile = new File(mHome, "keystore");
					if (aFile.exists()) {
						try {
							mMetadata.set(ServerOptions.KEY_STORE, aFile.toURI().toURL().toString());
						}
						catch (MalformedURLException e) {
							// won't happen
						}
					}
				}
			}

			// Keystore type and password come only from the configuration; the password is stored
			// as a char array.
			if (!mMetadata.contains(ServerOptions.KEY_STORE_TYPE) && mConfiguration.contains("javax.net.ssl.keyStoreType")) {
				mMetadata.set(ServerOptions.KEY_STORE_TYPE, mConfiguration.getProperty("javax.net.ssl.keyStoreType"));
			}

			if (!mMetadata.contains(ServerOptions.KEY_STORE_PASSWD) && mConfiguration.contains("javax.net.ssl.keyStorePassword")) {
				mMetadata.set(ServerOptions.KEY_STORE_PASSWD, mConfiguration.getProperty("javax.net.ssl.keyStorePassword").toCharArray());
			}

			// Keystore settings above were written into mMetadata and persist for later bind
			// calls. Everything below goes into this copy only, so the builder's own options are
			// not changed by configuration defaults.
			Options aOpts = mMetadata.copy();

			if (!aOpts.contains(com.drasator.http.server.ServerOptions.WEB_ROOT) && mConfiguration.contains("web.root")) {
				aOpts.set(com.drasator.http.server.ServerOptions.WEB_ROOT, java.nio.file.Paths.get(mConfiguration.getProperty("web.root")));
			}

			// CORS origins, both pool sizes, Kerberos debug mode and the disable-password flag are
			// copied from the configuration whenever they are unset. The other Kerberos options
			// are copied only when the configuration holds a non-null value.
			if (!aOpts.contains(ServerOptions.CORS_ALLOWED_ORIGINS)) {
				aOpts.set(ServerOptions.CORS_ALLOWED_ORIGINS, mConfiguration.get(DrasatorConfiguration.CORS_ALLOWED_ORIGINS));
			}

			if (!aOpts.contains(ServerOptions.USER_THREAD_POOL_SIZE)) {
				aOpts.set(ServerOptions.USER_THREAD_POOL_SIZE, mConfiguration.get(DrasatorConfiguration.THREAD_POOL_USER_SIZE));
			}

			if (!aOpts.contains(ServerOptions.ADMIN_THREAD_POOL_SIZE)) {
				aOpts.set(ServerOptions.ADMIN_THREAD_POOL_SIZE, mConfiguration.get(DrasatorConfiguration.THREAD_POOL_ADMIN_SIZE));
			}

			if ((!aOpts.contains(ServerOptions.KRB5_PRINCIPAL_NAME) && mConfiguration.get(DrasatorConfiguration.KRB5_PRINCIPAL_NAME) != null)) {
				aOpts.set(ServerOptions.KRB5_PRINCIPAL_NAME, mConfiguration.get(DrasatorConfiguration.KRB5_PRINCIPAL_NAME));
			}

			if ((!aOpts.contains(ServerOptions.KRB5_KEYTAB) && mConfiguration.get(DrasatorConfiguration.KRB5_KEYTAB) != null)) {
				aOpts.set(ServerOptions.KRB5_KEYTAB, mConfiguration.get(DrasatorConfiguration.KRB5_KEYTAB));
			}

			if (!aOpts.contains(ServerOptions.KRB5_DEBUG_MODE)) {
				aOpts.set(ServerOptions.KRB5_DEBUG_MODE, mConfiguration.get(DrasatorConfiguration.KRB5_DEBUG_MODE));
			}

			if ((!aOpts.contains(ServerOptions.KRB5_USERNAME_TRANSLATION) && mConfiguration.get(DrasatorConfiguration.KRB5_USERNAME_TRANSLATION) != null)) {
				aOpts.set(ServerOptions.KRB5_USERNAME_TRANSLATION, mConfiguration.get(DrasatorConfiguration.KRB5_USERNAME_TRANSLATION));
			}

			if ((!aOpts.contains(ServerOptions.KRB5_ADMIN_PRINCIPAL) && mConfiguration.get(DrasatorConfiguration.KRB5_ADMIN_PRINCIPAL) != null)) {
				aOpts.set(ServerOptions.KRB5_ADMIN_PRINCIPAL, mConfiguration.get(DrasatorConfiguration.KRB5_ADMIN_PRINCIPAL));
			}

			if (!aOpts.contains(ServerOptions.SECURITY_DISABLE_PASSWORD)) {
				aOpts.set(ServerOptions.SECURITY_DISABLE_PASSWORD, mConfiguration.get(DrasatorConfiguration.SECURITY_DISABLE_PASSWORD));
			}

			// The configuration key is no longer applied; it only triggers a warning.
			if (mConfiguration.contains("http.max.line.length")) {
				LOGGER.warn("The option http.max.line.length has been removed");
			}

			// Each extra option bound under "server.options" that is still unset gets the
			// configuration value stored under that same option.
			for (Option aServerOpt : mServerOptions) {
				if (!aOpts.contains(aServerOpt)) {
					aOpts.set(aServerOpt, mConfiguration.get(aServerOpt));
				}
			}
			
			// The factory receives the address, the merged option copy and the registry shared
			// with the kernel.
			return mServerFactory.createServer(theAddress, aOpts, mMetrics);
		}
	}
	
	/**
	 * Binds the exact license and configuration objects the constructor built, so injected
	 * components see the same instances.
	 */
	private final static class LicenseAndConfigModule extends AbstractModule {
		private final DrasatorLicense mLicense;
		private final DrasatorConfiguration mConfiguration;

		private LicenseAndConfigModule(DrasatorLicense theLicense, DrasatorConfiguration theConfiguration) {
			mLicense = theLicense;
			mConfiguration = theConfiguration;
		}

		@Override
		protected void configure() {
			bind(DrasatorLicense.class).toInstance(mLicense);
			bind(DrasatorConfiguration.class).toInstance(mConfiguration);
		}
	}
	
	/** 
	 * Option holding an old home directory to migrate from.
	 */
	private static final Option<File> MIGRATE_FROM = Option.create("migrate.from");
	
	/**
	 * Assigned only inside buildServer, under the class lock; builder() and create() never touch
	 * it.
	 */
	private static Drasator DRASATOR;
	
	/**
	 * The home defaults to the environment's home and is validated by the constructor; home() and
	 * migrateFrom() also check their argument as soon as it is given, rejecting null, missing or
	 * non-directory files.
	 */
	public static final class DrasatorBuilder {
		private File mHome = defaultHome();
		private final Options mOptions;
		
		private DrasatorBuilder() {
			mOptions = Options.create();
		}
		
		public DrasatorBuilder home(File theHome) {
			Preconditions.checkNotNull(theHome, "Drasator home cannot be null");
			Preconditions.checkArgument(theHome.exists(), "Drasator home must exist");
			Preconditions.checkArgument(theHome.isDirectory(), "Drasator home must be a directory");
			mHome = theHome;
			return this;
		}
		
		/**
		 * Stores the old home under MIGRATE_FROM, where the constructor picks it up after kernel
		 * initialization.
		 */
		public DrasatorBuilder migrateFrom(File theHome) {
			Preconditions.checkNotNull(theHome, "Drasator home cannot be null");
			Preconditions.checkArgument(theHome.exists(), "Drasator home must exist");
			Preconditions.checkArgument(theHome.isDirectory(), "Drasator home must be a directory");
			mOptions.set(MIGRATE_FROM, theHome);
			return this;
		}
		
		public <V> DrasatorBuilder set(Option<V> theOption, V theValue) {
			mOptions.set(theOption, theValue);
			return this;
		}
		
		public DrasatorBuilder setAll(Options theOptions) {
			mOptions.setAll(theOptions);
			return this;
		}
		
		/**
		 * Every call constructs a new instance from the same option set, and each instance tries
		 * to take the kernel lock for its home again.
		 */
		public Drasator create() {
			return new Drasator(mHome, mOptions);
		}
	}
}
