/*
 * Unchecked failure thrown for a missing required option or an unreadable properties file,
 * optionally with its cause.
 */
package com.drasator.spark.loader;

/**
 * A failure of a Spark loader.
 */
public class LoaderException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public LoaderException(String theMessage) {
        super(theMessage);
    }

    public LoaderException(String theMessage, Throwable theCause) {
        super(theMessage, theCause);
    }
}
