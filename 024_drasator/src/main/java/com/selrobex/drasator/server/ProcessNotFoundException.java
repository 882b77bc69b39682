package com.selrobex.drasator.server;

import com.selrobex.drasator.DrasatorException;

/**
 * An exception that occurs when a process is not found.
 *
 */
public final class ProcessNotFoundException extends DrasatorException {

    public ProcessNotFoundException(final String theMessage) {
        super(theMessage);
    }

    /**
     * Builds the exception with a fixed message that names the process ID that was not found.
     */
    public static ProcessNotFoundException create(final String theProcessId) {
        return new ProcessNotFoundException(String.format("Process not found: %s", theProcessId));
    }
}
