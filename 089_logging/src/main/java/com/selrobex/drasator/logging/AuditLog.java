package com.selrobex.drasator.logging;

import com.selrobex.common.base.Functions2;
import com.selrobex.common.inject.OptionalConstructorParam;
import com.selrobex.common.util.EnhancedProperties;
import com.selrobex.drasator.DrasatorException;
import com.google.common.base.Optional;
import com.google.common.base.Predicates;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.Set;

/**
 * A {@link com.selrobex.drasator.logging.Log} used for tracking the events and
 * operations occurring on the database for auditing purposes.
 *
 */
final class AuditLog extends BaseLog {

    /**
     * Construct a new {@link BaseLog} for auditing actions in Drasator
     *
     * @param theWriter the log writer
     */
    AuditLog(final LogWriter theWriter) {
        // Every event passes the filter, so this log records everything the listener hands it.
        super(Predicates.alwaysTrue(), theWriter);
    }

    /**
     * Provider to setup a {@link com.selrobex.drasator.logging.AuditLog}
     *
     */
    @Singleton
    static final class AuditLogProvider extends AbstractLogProvider {

        @Inject
        protected AuditLogProvider(final OptionalConstructorParam<Set<LogWriterFactory>> theWriterFactories,
                                   final OptionalConstructorParam<Set<FileRotationStrategyFactory>> theStrategyFactories) {
            super(theWriterFactories, theStrategyFactories);
        }

        @Override
        public Optional<Log> createLog(final EnhancedProperties theConfig) throws DrasatorException {
            // The log is created only when audit.enabled is true. Otherwise the result is absent
            // and the listener tries the next provider.
            if (theConfig.getPropertyAsBoolean("audit.enabled", false)) {
                // The "audit." prefix is cut from the keys; the file defaults to audit.log under
                // the home directory.
                return Optional.of((Log) new AuditLog(createLogWriter(theConfig.transformKeys(Functions2.Strings.substring("audit.".length())), "audit.log")));
            }

            return Optional.absent();
        }
    }
}
