package com.selrobex.drasator.logging;

import com.selrobex.common.base.Durations;
import com.selrobex.common.base.Functions2;
import com.selrobex.common.inject.OptionalConstructorParam;
import com.selrobex.common.util.EnhancedProperties;
import com.selrobex.drasator.KernelEvent;
import com.selrobex.drasator.KernelEventType;
import com.selrobex.drasator.QueryInfo;
import com.selrobex.drasator.DrasatorException;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.Set;

/**
 * <p>Identifies queries which take longer to run than a given amount of time.</p>
 *
 */
final class SlowQueryLog extends BaseLog {

    /**
     * The default execution time from which a query is logged as slow
     */
    private static final String DEFAULT_TIMEOUT = "1m";

    /**
     * The key used to identify this log, which also references the section in the configuration file to place
     * the settings of this log
     */
    public static final String NAME = "slow_query";

    /**
     * Private constructor
     */
    private SlowQueryLog(final LogWriter theWriter, final EnhancedProperties theConfig) {
        super(slowQueryPredicate(theConfig), theWriter);
    }

    private static Predicate<KernelEvent> slowQueryPredicate(final EnhancedProperties theConfig) {
        // Parsed once when the log is created. A query counts as slow when its execution time is
        // at or above this threshold; "time" defaults to 1m.
        final long mSlowQueryTime = Durations.parse(theConfig.getProperty("time", DEFAULT_TIMEOUT));

        return new Predicate<KernelEvent>() {
            @Override
            public boolean apply(final KernelEvent theEvent) {
                // The type test comes first, so the QueryInfo cast is applied only to QueryEnd
                // events.
                return theEvent.getType() == KernelEventType.QueryEnd
                    && ((QueryInfo) theEvent.getValue()).getExecutionTime() >= mSlowQueryTime;
            }
        };
    }

    /**
     * The provider for creating the {@link com.selrobex.drasator.logging.SlowQueryLog}
     *
     */
    @Singleton
    static final class Provider extends AbstractLogProvider {

        @Inject
        protected Provider(final OptionalConstructorParam<Set<LogWriterFactory>> theWriterFactories,
                           final OptionalConstructorParam<Set<FileRotationStrategyFactory>> theStrategyFactories) {
            super(theWriterFactories, theStrategyFactories);
        }

        @Override
        public Optional<Log> createLog(final EnhancedProperties theConfig) throws DrasatorException {
            if (theConfig.getPropertyAsBoolean(NAME + ".enabled", false)) {
                EnhancedProperties aProps = theConfig.transformKeys(Functions2.Strings.substring((NAME + ".").length()));

                // When no type is given, the slow_query writer factory is used, which produces
                // SlowQueryLogWriter output.
                if (!aProps.containsKey("type")) {
                    aProps.setProperty("type", NAME);
                }

                // The same stripped props feed both the writer and the threshold, so
                // slow_query.time sets the threshold. The file defaults to slow_query.log.
                return Optional.of((Log) new SlowQueryLog(createLogWriter(aProps, NAME + ".log"), aProps));
            }

            return Optional.absent();
        }
    }
}
