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
import com.google.inject.Inject;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>Subscribes to Drasator {@link KernelEvent events} and sends them to the various
 * {@link Log loggers}</p>
 *
 */
final class LogListener implements KernelEventListener {

    /**
     * The logger
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(LogListener.class);

    /**
     * Property which determines if the features are enabled with the current license
     */
    private static final InfoProperty<Boolean> LOGGING_ALLOWED = DrasatorLicense.property("logging.allowed", Boolean.class);

    /**
     * The loggers managed by this listener
     */
    private final Log[] mLoggers;

    /**
     * Create a new {@link com.selrobex.drasator.logging.LogListener}
     *
     * @param theProviders Providers used to create logs
     * @param theLicense the license
     * @param theConfiguration the Drasator configuration
     * @throws DrasatorLicenseException if the license does not allow logging
     */
    @Inject
    LogListener(final OptionalConstructorParam<Set<LogProvider>> theProviders,
                final DrasatorLicense theLicense,
                final DrasatorConfiguration theConfiguration) throws DrasatorLicenseException {
        // An absent provider set means no logs are created.
        this(createLoggers(theLicense,
                           theConfiguration.asProperties(),
                           theProviders.or(Collections.<LogProvider>emptySet())));
    }

    /**
     * Create a new listener with the given loggers
     *
     * @param theLoggers the loggers to use
     */
    @VisibleForTesting
    LogListener(final Set<Log> theLoggers) {
        mLoggers = Iterables.toArray(theLoggers, Log.class);
        // The shutdown hook that closes the logs is registered only when at least one log exists.
        // It gets an immutable copy of the set.
        if (isEnabled()) {
            Runtime.getRuntime().addShutdownHook(new ShutdownThread(getLoggers()));
        }
    }

    /**
     * Return a set of logs ready to process events
     *
     * @param theLicense the license
     * @param theConfig the Drasator config
     * @param theProviders providers used to create logs
     * @return a set of loggers
     * @throws com.selrobex.drasator.DrasatorLicenseException if logging is enabled in the config but not allowed by the license
     */
    private static Set<Log> createLoggers(final DrasatorLicense theLicense,
                                          final EnhancedProperties theConfig,
                                          final Set<LogProvider> theProviders) throws DrasatorLicenseException {

        Set<Log> aLoggers = createLoggersFromConfig(theConfig, theProviders);

        // The license is checked after the logs are built. An empty set passes even when the
        // license does not allow logging.
        boolean aLoggingAllowed = theLicense.getData(LOGGING_ALLOWED);

        if (!aLoggingAllowed && aLoggers.size() > 0) {
            throw new DrasatorLicenseException("Logging is enabled in your Drasator configuration file but is not allowed by your license. Please disable logging in your configuration to start Drasator.");
        }

        return aLoggers;
    }

    /**
     * Return a set of {@link Log} instances from the given config
     *
     * @param theConfig the config used to create loggers
     * @param theProviders a registry of {@link com.selrobex.drasator.logging.LogProvider}
     * @return    a set of loggers describing what actions to take on the {@link KernelEvent events}
     */
    @VisibleForTesting
    static Set<Log> createLoggersFromConfig(final EnhancedProperties theConfig, final Set<LogProvider> theProviders) {
        Set<Log> aLoggers = Sets.newHashSet();

        // This flag is removed before the keys are split. Otherwise logging.create.failure.fatal
        // would become a group named "create".
        boolean aFailureFatal = theConfig.getPropertyAsBoolean("logging.create.failure.fatal", false);
        theConfig.remove("logging.create.failure.fatal");

        // "logging." is stripped from the keys, e.g. logging.audit.enabled becomes audit.enabled.
        // The keys are then grouped by the text before the first dot, so each group holds one
        // log's settings.
        EnhancedProperties p = theConfig.select(Predicates2.Strings.startsWith("logging"))
                                                     .transformKeys(Functions2.Strings.substring("logging.".length()));

        Iterable<EnhancedProperties> aPropsIterable = p.partitionByKeys(Functions2.Strings.substringUntil("."));

        for (EnhancedProperties aLogProperties: aPropsIterable) {
            if (aLogProperties.isEmpty()) {
                continue;
            }

            // This default message lists the current group. It remains set when no provider
            // returns a log.
            String aErrorMsg = "No suitable LogProvider was found for properties: " + Joiner.on(", ").withKeyValueSeparator("=").join(aLogProperties);

            // providers without a log for these properties are skipped; the first one that creates a log or fails ends the search
            for (LogProvider aProvider : theProviders) {
                try {
                    Optional<Log> aLog = aProvider.createLog(aLogProperties);
                    if (!aLog.isPresent()) {
                        continue;
                    }
                    aLoggers.add(aLog.get());
                    // A null message marks success for this group.
                    aErrorMsg = null;
                }
                catch (DrasatorException e) {
                    aErrorMsg = e.getMessage();
                }
                break;
            }

            if (aErrorMsg != null) {
                // The log type comes from the first key of the group, e.g. audit.enabled gives
                // "audit". Any trailing dot is trimmed.
                String aLogType = Functions2.Strings.substringUntil(".").apply(aLogProperties.keySet().iterator().next().toString());
                aLogType = CharMatcher.is('.').trimTrailingFrom(aLogType);

                // connection logger types are not reported
                if (aLogType.equals("connection")) {
                    continue;
                }

                String aMsg = String.format("Could not create a logger for the %s configuration: %s", aLogType, aErrorMsg);
                // When logging.create.failure.fatal is true, a failure aborts creation of all
                // loggers. Otherwise only a warning is logged and the remaining groups are still
                // processed.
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
     * Get the loggers for this listener
     *
     * @return the loggers used by this listener to write events to logs
     */
    @VisibleForTesting
    Set<Log> getLoggers() {
        return ImmutableSet.copyOf(mLoggers);
    }

    /**
     * Check if the logger is enabled
     *
     * @return {@code true} if the logger is enabled, {@code false} otherwise
     */
    public boolean isEnabled() {
        return mLoggers.length > 0;
    }

    /**
     * Call for all events which get processed by the system
     *
     * @param theEvent the event that occurred
     */
    @Override
    public void handleEvent(final KernelEvent<?> theEvent) {
        // An IOException from one log is logged and does not stop the other logs from receiving
        // the event.
        for (Log aIO : mLoggers) {
            try {
                aIO.log(theEvent);
            }
            catch (IOException e) {
                LOGGER.error(String.format("There was an error from the %s log when processing the event: %s", aIO, theEvent), e);
            }
        }
    }

    private static final class ShutdownThread extends Thread {

        private final Collection<Log> mLoggers;

        private ShutdownThread(final Collection<Log> theLoggers) {
            mLoggers = theLoggers;
        }

        @Override
        public void run() {
            // Each log is closed on its own; a failure is logged and the remaining logs are still
            // closed.
            for (Log aLog : mLoggers) {
                try {
                    aLog.close();
                } catch (IOException e) {
                    LOGGER.error(aLog + " failed to close", e);
                }
            }
        }
    }
}
