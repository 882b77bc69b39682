package com.selrobex.drasator.util;

/**
 * An action run by a {@link Sink}
 *
 */
@FunctionalInterface
public interface SinkExecutor {

    /**
     * Runs the action once each time MaterializationSink accepts it.
     */
    void execute();
}
