package com.drasator.starrocks;

/**
 * Raised out of a native operation when its {@link NativeProgressListener} asks it to stop.
 */
public class ProgressException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public ProgressException(final String theMessage) {
        super(theMessage);
    }
}
