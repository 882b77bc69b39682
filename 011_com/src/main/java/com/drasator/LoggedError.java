package com.drasator;

/**
 * An error that may already have been logged where it happened, so that the handlers it reaches later do not log it
 * again.
 */
public interface LoggedError {

    /**
     * Whether the error has been logged.
     */
    boolean isLogged();
}
