/*
 * Holds a shared logger and one static switch that decides whether reported errors are only logged
 * or rethrown as unchecked exceptions.
 */
package com.selrobex.drasator.graph.util;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.graph.impl.DrasatorPrimitives;
import com.selrobex.drasator.gremlin.structure.RuntimeDrasatorException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Random utility methods.
 */
public final class Pawprints {

    /**
     * Logs under the DrasatorPrimitives category, not under this class.
     */
    public static final Logger LOGGER = LoggerFactory.getLogger(DrasatorPrimitives.class);

    /**
     * Throwing here blocks instances even when the constructor is reached through reflection.
     */
    private Pawprints() {
        throw new AssertionError();
    }

    /**
     * Defaults to true; while true, logOrThrow logs the cause and returns normally.
     */
    public static boolean SWALLOW_EXCEPTIONS = true;

    public static void logOrThrow(final String theMessage, final Exception theCause) {
        if (SWALLOW_EXCEPTIONS) {
            LOGGER.error(theMessage, theCause);
        } else {
            if (theCause instanceof DrasatorException) {
                // Keeps the DrasatorException type recoverable by wrapping it in
                // RuntimeDrasatorException.
                throw new RuntimeDrasatorException(theMessage, (DrasatorException) theCause);
            } else {
                // Any other cause, checked or not, is wrapped in a plain RuntimeException carrying
                // the given message.
                throw new RuntimeException(theMessage, theCause);
            }
        }
    }
}
