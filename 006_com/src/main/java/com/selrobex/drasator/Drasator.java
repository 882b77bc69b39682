/*
 * Starts Drasator: it builds a Guice injector from a base module overridden by the home module,
 * the license and configuration bindings and every module that the configuration and license leave
 * enabled, then initializes the Kernel and hands out a ServerBuilder. The private constructor does
 * this work, and the package-level initialize methods choose the home folder for it. buildServer
 * keeps one shared instance in a static field. Logging is configured once per JVM from a
 * logging.properties file before the injector is built. Failures during setup end the process with
 * status 2, or with status 3 when the kernel itself reports a DrasatorException.
 */
package com.selrobex.drasator;

import com.selrobex.common.base.Option;
import com.selrobex.common.base.Options;
import com.selrobex.common.inject.Injectors;
import com.selrobex.common.protocols.server.Server;
import com.selrobex.common.protocols.server.ServerBuilder;
import com.selrobex.common.protocols.server.ServerFactory;
import com.selrobex.common.protocols.server.ServerOptions;
import com.selrobex.drasator.metadata.InfoProperty;
import com.selrobex.drasator.metadata.MetaProperty;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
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
import com.google.inject.ProvisionException;
import com.google.inject.spi.Message;
import com.google.inject.util.Modules;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.SocketAddress;
import java.util.Collection;
import java.util.Collections;
import java.util.logging.LogManager;

import javax.inject.Named;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>Entry point into using Drasator directly.</p>
 */
public final class Drasator {

	private static final Logger LOGGER = LoggerFactory.getLogger(Drasator.class);

	/**
	 * Whether the logging has been initialized
	 */
	private static boolean LOGGING_INITIALIZED = false;

	/**
	 * The injector which holds the specification
	 */
	private final Injector injector;

	/**
	 * Modules which are invalid for the user
	 */
	@SuppressWarnings("unchecked")
	private static final InfoProperty<Collection<String>> INVALID_MODULES = (InfoProperty) MetaProperty.info("disabled.modules", String.class, Sets.<String>newHashSet()).build();

	/**
	 * Patterns that apply only to a community license whose info carries no disabled.modules
	 * entry. Each is a regular expression matched against the whole simple class name, so a module
	 * class named PackModule or FooWatchdogModule is dropped.
	 */
	private static final Collection<String> DEFAULT_INVALID = ImmutableSet.of("Pack.*", ".*Watchdog.*");

	/**
	 * Set by the first buildServer call and reused by later ones.
	 */
	private static Drasator DRASATOR;

	/**
	 * Returns a predicate which is true if the given module is a valid one to include in the drasator system
	 *
	 * @param theLicense the license
	 * @param theConfiguration the configuration
	 * @return the predicate
	 */
	private static Predicate<DrasatorModule> onlyEnabled(final DrasatorLicense theLicense, final DrasatorConfiguration theConfiguration) {
		// The predicate reads the license info again for each module it tests, so a malformed
		// disabled.modules value is logged once per module.
		return new Predicate<DrasatorModule>() {

			@SuppressWarnings("unchecked")
            public <T> Optional<T> getData(DrasatorLicense theLicense, InfoProperty<T> theKey) {
				// License info values are stored as text and parsed with the property's own
				// TextIO. A missing key and an unparsable value both give absent, and an
				// unparsable value is also logged.
				String aValue = (String) theLicense.getInfo().getData().get(theKey.getName());
				try {
					if (aValue != null) {
						return Optional.of((T) theKey.getTextIO().read(aValue));
					}
				}
				catch (Exception e) {
					LOGGER.error("License contains invalid value for {}: '{}'.", theKey, aValue, e);
				}
				return Optional.absent();
			}

			@Override
            public boolean apply(final DrasatorModule theModule) {
				// first simple check to see if user has enable/disabled the module in the config
				if (!theModule.isEnabled(theConfiguration)) {
					return false;
				}

				Optional<Collection<String>> aInvalid = getData(theLicense, INVALID_MODULES);
				// An explicit disabled.modules list in the license wins, even if it is empty. The
				// default patterns are used only when that key is absent and the license is a
				// community one. In any other case no pattern applies.
				if (!aInvalid.isPresent() && theLicense.isCommunity()) {
					aInvalid = Optional.of(DEFAULT_INVALID);
				}
				for (String aPattern : aInvalid.or(Collections.<String>emptySet())) {
					// String.matches needs the whole simple name to match. For example, "Pack"
					// alone does not exclude FooPackModule, but "Pack.*" does exclude PackModule.
					if (theModule.getClass().getSimpleName().matches(aPattern)) {
						return false;
					}
				}
				return true;
            }
		};
	}

	/**
	 * Create a new Drasator instance which will use the specified home folder.
	 *
	 * @param theHome the home folder to use.
	 */
	private Drasator(final File theHome) {
		// The license and configuration are built before the injector because the enabled-module
		// predicate needs both of them to choose which modules to load.
		Kernels.checkHome(theHome);

		final DrasatorLicense aLicense = new DrasatorLicense(theHome);
		final DrasatorConfiguration aConfig = new DrasatorConfiguration(theHome);

        // Logging is set up before the injector is created, so errors raised while creating it go
        // to the configured handlers.
        initLogging(theHome.getAbsolutePath());
        Injector aInjector = null;
        try {
            // Bindings from the home module, the license/config module and the enabled modules
            // override those of BaseDrasatorModule.
            aInjector = Guice.createInjector(Modules.override(new BaseDrasatorModule()).with(
                            Iterables.concat(ImmutableList.of(DrasatorModules.homeModule(theHome),
                                                              new LicenseAndConfigModule(aLicense, aConfig)),
                                             DrasatorModules.all(onlyEnabled(aLicense, aConfig)))));
        }
        catch (Exception e) {
            Iterable<Message> aErrors = Collections.<Message>emptyList();
            // Guice can wrap a CreationException in other exceptions, so the whole causal chain is
            // searched for one. Only its messages are printed in the readable form. Any other
            // failure is logged with its stack trace instead.
            Optional<Throwable> aOpt = Iterables.tryFind(Throwables.getCausalChain(e),
                                                         Predicates.instanceOf(CreationException.class));
            if (aOpt.isPresent()) {
                aErrors = ((CreationException) aOpt.get()).getErrorMessages();
            }
            if (!Iterables.isEmpty(aErrors)) {
                System.err.println("There was an error initializing Drasator; one or more dependencies " +
                                   "could not be satisfied. Please verify your classpath is correct.");
                System.err.println("The initialization errors were: ");
                Injectors.prettyPrintErrors(aErrors);
            }
            else {
                LOGGER.error("There was an error while creating the injector", e);
            }
            // Status 2 marks an injector failure, the same code initKernel uses for non-kernel
            // failures.
            System.exit(2);
            Throwables.propagate(e);
        }
        injector = aInjector;

        // This needs the injector field to be assigned already, because initKernel asks it for the
        // Kernel.
        initKernel();
	}

    /**
     * A DrasatorException from the kernel exits with status 3. Other failures exit with status 2,
     * with provisioning errors printed when present.
     */
    private void initKernel() {
        try {
            injector.getInstance(Kernel.class).initialize();
        }
        catch (DrasatorException e) {
            LOGGER.error("There was an error during kernel init", e);
            System.out.println("There was a fatal error while initializing the kernel, see logs for more details");
            System.exit(3);
        }
        catch (Exception e) {
            // A ProvisionException anywhere in the causal chain means a dependency of the Kernel
            // could not be built. Its messages are printed the same way the constructor prints
            // creation errors.
            Iterable<Message> aErrors = Collections.<Message>emptyList();
            Optional<Throwable> aOpt = Iterables.tryFind(Throwables.getCausalChain(e),
                                                         Predicates.instanceOf(ProvisionException.class));
            if (aOpt.isPresent()) {
                aErrors = ((ProvisionException) aOpt.get()).getErrorMessages();
            }
            if (!Iterables.isEmpty(aErrors)) {
                System.err.println("There was an error initializing Drasator; one or more dependencies " +
                                   "could not be satisfied. Please verify your classpath is correct.");
                System.err.println("The initialization errors were: ");
                Injectors.prettyPrintErrors(aErrors);
            }
            else {
                LOGGER.error("There was an error while creating the kernel", e);
            }
            System.exit(2);
        }
    }

    /**
     * Guice can inject its own Injector, so this constructor reuses an existing injector and skips
     * module selection. It still sets up logging and initializes the kernel.
     */
    @Inject
    @VisibleForTesting
	Drasator(Injector theInjector, @Named("drasator.home") File theHome) {
	    initLogging(theHome.getAbsolutePath());
	    injector = theInjector;
        initKernel();
    }

    /**
     * The first call builds the shared Drasator instance; later calls reuse it.
     */
    public static ServerBuilder buildServer() {
        if (DRASATOR == null) {
            DRASATOR = initialize();
        }

        // Each call asks the injector for a DrasatorServerBuilder, and that builder gets its SPEC
        // factory, home folder and configuration from the bindings.
        return DRASATOR.server();
    }

    /**
     * Home folder lookup order: the drasator.home system property, then the DRASATOR_HOME
     * environment variable, then the working directory.
     */
    static Drasator initialize() {
        return initialize(new File((System.getProperty("drasator.home") != null)
                                           ? System.getProperty("drasator.home")
                                           : (System.getenv("DRASATOR_HOME") != null)
                                             ? System.getenv("DRASATOR_HOME")
                                             : System.getProperty("user.dir")));
    }

    /**
     * Null is rejected here, before Kernels.checkHome or any file access can see it.
     */
    static Drasator initialize(File theHome) {
        Preconditions.checkNotNull(theHome);

        return new Drasator(theHome);
    }

    @VisibleForTesting
	public ServerBuilder server() {
		return injector.getInstance(DrasatorServerBuilder.class);
	}

    private static void initLogging(String theHome) {
        // The static flag makes every call after the first do nothing. This holds even across
        // different Drasator instances and home folders.
        if (LOGGING_INITIALIZED) {
            return;
        }

        LOGGING_INITIALIZED = true;

		// If the JVM was given a logging configuration file through the system property, that file
		// is left in charge and nothing is read here.
		if (System.getProperty("java.util.logging.config.file") == null) {
            try {
                InputStream aStream = null;

                // Lookup order: logging.properties in the home folder, then logging.properties at
                // the classpath root, then a logging.properties resource resolved relative to this
                // class's package.
                File aFile = new File(theHome + "/logging.properties");

                if (aFile.exists()) {
                    aStream = new FileInputStream(aFile);
                }
                else {
                    aStream = Drasator.class.getResourceAsStream("/logging.properties");
                    if (aStream == null) {
                        aStream = Drasator.class.getResourceAsStream("logging.properties");
                    }
                }

                if (aStream != null) {
                    try {
                        LogManager.getLogManager().readConfiguration(aStream);
                    }
                    finally {
                        // Closed in finally, so the stream is released even when readConfiguration
                        // throws.
                        aStream.close();
                    }
                }
            }
            catch (IOException e) {
            }
        }
	}

	private static class DrasatorServerBuilder implements ServerBuilder {

        private final ServerFactory mServerFactory;

        /**
         * Options collect across set, setAll and bind calls on the same builder, so a keystore
         * filled in by one bind stays for the next.
         */
        private final Options mMetadata = ServerOptions.defaults();

        private final File mHome;

        private final DrasatorConfiguration mConfiguration;

        @Inject
        private DrasatorServerBuilder(@Named("SPEC") ServerFactory theServerFactory,
                                     @Named("drasator.home") File theHome,
                                     DrasatorConfiguration theConfiguration) {
            mServerFactory = theServerFactory;
            mHome = theHome;
            mConfiguration = theConfiguration;
        }

        @Override
        public ServerBuilder setAll(Options theOptions) {
            mMetadata.setAll(theOptions);
            return this;
        }

        @Override
        public <V> ServerBuilder set(Option<V> theOption, V theValue) {
            mMetadata.set(theOption, theValue);
            return this;
        }

        @Override
        public Server bind(SocketAddress theAddress) {
            Preconditions.checkNotNull(theAddress, "Address to bind to cannot be null");
            // Values already set on the builder take precedence. Otherwise the keystore comes from
            // the javax.net.ssl.keyStore configuration property. Failing that, it comes from a
            // file named keystore in the home folder, passed as a file URL.
            if (!mMetadata.contains(ServerOptions.KEY_STORE)) {
                if (mConfiguration.contains("javax.net.ssl.keyStore")) {
                    mMetadata.set(ServerOptions.KEY_STORE,
                                  mConfiguration.getProperty("javax.net.ssl.keyStore"));
                }
                else {
                    File aFile = new File(mHome, "keystore");
                    if (aFile.exists()) {
                        try {
                            mMetadata.set(ServerOptions.KEY_STORE,
                                          aFile.toURI().toURL().toString());
                        }
                        catch (MalformedURLException e) {
                            // ignore
                        }
                    }
                }
            }
            if (!mMetadata.contains(ServerOptions.KEY_STORE_TYPE)
                && mConfiguration.contains("javax.net.ssl.keyStoreType")) {
                mMetadata.set(ServerOptions.KEY_STORE_TYPE,
                              mConfiguration.getProperty("javax.net.ssl.keyStoreType"));
            }
            // The store type and the password have no file fallback; they are filled in only from
            // the configuration. The password is turned into a char array for the option.
            if (!mMetadata.contains(ServerOptions.KEY_STORE_PASSWD)
                && mConfiguration.contains("javax.net.ssl.keyStorePassword")) {
                mMetadata.set(ServerOptions.KEY_STORE_PASSWD,
                              mConfiguration.getProperty("javax.net.ssl.keyStorePassword").toCharArray());
            }
            // The factory receives copy() of the collected options rather than the builder's own
            // Options object.
            return mServerFactory.createServer(theAddress, mMetadata.copy());
        }
    }

	/**
	 * Binds the same license and configuration objects that the module predicate read, so injected
	 * code sees the exact values that decided which modules were loaded.
	 */
	private static final class LicenseAndConfigModule extends AbstractModule {

		private final DrasatorLicense mLicense;
		private final DrasatorConfiguration mConfiguration;

	    private LicenseAndConfigModule(DrasatorLicense theLicense,
                            DrasatorConfiguration theConfiguration) {
            mLicense = theLicense;
            mConfiguration = theConfiguration;
        }

		@Override
		protected void configure() {
			bind(DrasatorLicense.class).toInstance(mLicense);
			bind(DrasatorConfiguration.class).toInstance(mConfiguration);
		}
	}
}
