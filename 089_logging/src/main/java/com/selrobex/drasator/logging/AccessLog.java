/*
 * Builds the access log, which keeps only client access events from the kernel event stream and
 * hands them to a writer built from the access.* settings. The provider returns a log only when
 * access.enabled is true; otherwise it returns absent so the listener can try another provider.
 */
package com.selrobex.drasator.logging;

import com.selrobex.common.base.Functions2;
import com.selrobex.common.inject.OptionalConstructorParam;
import com.selrobex.common.util.EnhancedProperties;
import com.selrobex.drasator.KernelEvent;
import com.selrobex.drasator.KernelEventType;
import com.selrobex.drasator.DrasatorException;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.Set;

/**
 * A {@link Log} for client access logs.
 *
 */
@Singleton
final class AccessLog extends BaseLog {

    @Inject
    private AccessLog(final LogWriter theWriter) {
        super(new AccessLogPredicate(), theWriter);
    }

    /**
     * {@link Predicate} to filter for events related to client access, i.e. all connections other than open and close events
     *
     */
    private static final class AccessLogPredicate implements Predicate<KernelEvent> {

        @Override
        public boolean apply(final KernelEvent theEvent) {
            // Because && binds tighter than ||, an Authentication event passes on its own, while
            // any other event must be a connection event that is neither ConnectionOpen nor
            // ConnectionClose.
            return theEvent.getType() == KernelEventType.Authentication
                || KernelEventType.isConnectionEvent(theEvent.getType()) && theEvent.getType() != KernelEventType.ConnectionOpen && theEvent.getType() != KernelEventType.ConnectionClose;
        }
    }

    /**
     * The provider for creating the {@link AccessLog log}
     *
     */
    @Singleton
    static final class AccessLogProvider extends AbstractLogProvider {

        @Inject
        protected AccessLogProvider(final OptionalConstructorParam<Set<LogWriterFactory>> theWriterFactories,
                                    final OptionalConstructorParam<Set<FileRotationStrategyFactory>> theStrategyFactories) {
            super(theWriterFactories, theStrategyFactories);
        }

        @Override
        public Optional<Log> createLog(final EnhancedProperties theConfig) throws DrasatorException {
            if (theConfig.getPropertyAsBoolean("access.enabled", false)) {
                // The listener groups settings by their first key segment, so this group holds
                // access.* keys, and cutting seven characters turns access.file into file; with no
                // file set, access.log is used.
                return Optional.of((Log) new AccessLog(createLogWriter(theConfig.transformKeys(Functions2.Strings.substring("access.".length())), "access.log")));
            }

            return Optional.absent();
        }
    }
}
