package com.selrobex.drasator.logging;

import com.selrobex.common.base.Functions2;
import com.selrobex.common.base.Predicates2;
import com.selrobex.common.inject.OptionalConstructorParam;
import com.selrobex.common.util.EnhancedProperties;
import com.selrobex.drasator.KernelEvent;
import com.selrobex.drasator.KernelEventListener;
import com.selrobex.drasator.DrasatorConfiguration;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.DrasatorLicense;
import com.selrobex.drasator.DrasatorLicenseException;
import com.selrobex.drasator.metadata.InfoProperty;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.CharMatcher;
import com.google.common.base.Joiner;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;
import com.google.common.eventbus.Subscribe;
import com.google.inject.Inject;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>Listens to {@link KernelEvent} events and writes them out to each configured {@link Log} stream.</p>
 *
 * @see Log
 */
final class LogListener implements KernelEventListener {

    /**
     * Logger
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(LogListener.class);

    /**
     * Check to see if logging is allowed on the current license
     */
    private static final InfoProperty<Boolean> LOGGING_ALLOWED = DrasatorLicense.property("logging.allowed", Boolean.class);

    /**
     * The set of loggers for this configuration of the listener
     */
    private final Log[] mLoggers;

    /**
     * Reads the global Drasator configuration; absent providers give no loggers. Throws if logging
     * is configured but the license forbids it.
     */
    @Inject
    LogListener(final OptionalConstructorParam<Set<LogProvider>> theProviders,
                final DrasatorLicense theLicense) throws DrasatorLicenseException {
        this(createLoggers(theLicense, DrasatorConfiguration.get().asProperties(), theProviders.or(Collections.<LogProvider>emptySet())));
    }

    @VisibleForTesting
    LogListener(final Set<Log> theLoggers) {
        // The array is fixed after construction; event and isEnabled read it without copying.
        mLoggers = Iterables.toArray(theLoggers, Log.class);
        // A shutdown hook is added only when at least one logger exists; it gets an immutable copy
        // of the loggers.
        if (isEnabled()) {
            Runtime.getRuntime().addShutdownHook(new ShutdownThread(getLoggers()));
        }
    }

    /**
     * <p>Check the license and then create loggers if we have a license to do so.</p>
     * <p/>
     * <p>Note that if the license does not allow logging, but logging is configured, then an exception is thrown.</p>
     * <p/>
     *
     * @param theLicense     the license for the current drasator instance
     * @param theConfig      the configuration properties for logging
     * @param theProviders   the available log providers
     * @return the set of loggers
     * @throws DrasatorLicenseException if logging is not allowed by the current license
     */
    private static Set<Log> createLoggers(final DrasatorLicense theLicense,
                                          final EnhancedProperties theConfig,
                                          final Set<LogProvider> theProviders)
            throws DrasatorLicenseException {

        // Loggers are built before the license check, so providers run even when the license then
        // refuses them.
        Set<Log> aLoggers = createLoggersFromConfig(theConfig, theProviders);

        boolean aLoggingAllowed = theLicense.getData(LOGGING_ALLOWED);

        // With nothing configured, startup proceeds whatever the license says.
        if (!aLoggingAllowed && aLoggers.size() > 0) {
            throw new DrasatorLicenseException("Logging is enabled in your Drasator configuration file but is not allowed by your license. Please disable logging in your configuration to start Drasator.");
        }

        return aLoggers;
    }


    /**
     * Create the set of loggers from the input configuration
     *
     * @param theConfig  the configuration properties for logging
     * @param theProviders the log providers to create loggers from
     * @return the set of loggers for the configuration
     */
    @VisibleForTesting
    static Set<Log> createLoggersFromConfig(final EnhancedProperties theConfig, final Set<LogProvider> theProviders) {

        Set<Log> aLoggers = Sets.newHashSet();
        // Removed so the flag is not treated as a log section below; this changes the caller's
        // properties.
        final boolean aFailureFatal = theConfig.getPropertyAsBoolean("logging.create.failure.fatal", false);
        theConfig.remove("logging.create.failure.fatal");

        // Keys lose their first eight characters, e.g. "logging.audit.file" becomes "audit.file".
        final EnhancedProperties aCfg = theConfig.select(Predicates2.Strings.startsWith("logging"))
                                                 .transformKeys(Functions2.Strings.substring("logging.".length()));

        // Keys are grouped by their first segment, so "audit.file" and "audit.type" form one
        // section.
        Iterable<EnhancedProperties> aPropsIterable = aCfg.partitionByKeys(Functions2.Strings.substringUntil("."));

        for (EnhancedProperties aLogProperties : aPropsIterable) {
            if (aLogProperties.isEmpty()) {
                continue;
            }

            // The default message lists only this section's properties.
            String aErrorMsg = "No suitable LogProvider was found for properties: " + Joiner.on(", ").withKeyValueSeparator("=").join(aLogProperties);

            // Providers that return absent are skipped; the first that returns a log or throws
            // ends the search. With no providers the default message stands.
            for (LogProvider aProvider : theProviders) {
                try {
                    Optional<Log> aLog = aProvider.createLog(aLogProperties);
                    if (!aLog.isPresent()) {
                        continue;
                    }
                    aLoggers.add(aLog.get());
                    aErrorMsg = null;
                }
                catch (DrasatorException e) {
                    // A provider's failure stops the search; later providers are not tried for
                    // this section.
                    aErrorMsg = e.getMessage();
                }

                break;
            }

            if (aErrorMsg != null) {
                // The section name comes from its first key, e.g. "audit.file" gives "audit" once
                // the trailing dot is trimmed.
                String aLogType = Functions2.Strings.substringUntil(".").apply(aLogProperties.keySet().iterator().next().toString());
                aLogType = CharMatcher.is('.').trimTrailingFrom(aLogType);

                // used by the access log, but not an providers, so ignore
                if (aLogType.equals("connection")) {
                    continue;
                }
                String aMsg = String.format("Could not create a logger for the %s configuration: %s", aLogType, aErrorMsg);
                // When fatal, the first failing section aborts creation; otherwise it is skipped
                // with a warning.
                if (aFailureFatal) {
                    throw new RuntimeException(aMsg);
                }
                else {
                    LOGGER.warn(aMsg);
                }
            }
        }

        return aLoggers;
    }

    /**
     * Return an immutable copy of the loggers registered with this listener
     *
     * @return the loggers
     */
    @VisibleForTesting
    Set<Log> getLoggers() {
        // A copy, so callers cannot reach the internal array.
        return ImmutableSet.copyOf(mLoggers);
    }

    /**
     * Return true if this LogListener has any logger to write information out
     *
     * @return true if there are any loggers, false otherwise
     */
    @Override
    public boolean isEnabled() {
        return mLoggers.length > 0;
    }

    @Subscribe
    public void event(final KernelEvent theEvent) {
        // A failing log does not stop the others; only IOException is caught.
        for (Log aIO : mLoggers) {
            try {
                aIO.log(theEvent);
            }
            catch (IOException e) {
                LOGGER.error(String.format("There was an error from the %s log when processing the event: %s", aIO, theEvent), e);
            }
        }
    }

    /**
     * Closes every log at JVM exit; a failure to close one does not stop the rest.
     */
    private static final class ShutdownThread extends Thread {
        private final Collection<Log> mLoggers;

        private ShutdownThread(final Collection<Log> theLoggers) {
            mLoggers = theLoggers;
        }

        @Override
        public void run() {
            for (Log aLog : mLoggers) {
                try {
                    aLog.close();
                }
                catch (IOException e) {
                    LOGGER.error(aLog  + " failed to close", e);
                }
            }
        }
    }
}
