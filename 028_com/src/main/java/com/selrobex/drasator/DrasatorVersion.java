/*
 * Holds the product version and release date as constants; constructing the class always throws
 * AssertionError.
 */
package com.selrobex.drasator;

/**
 * Drasator version and release date.
 *
 */
public final class DrasatorVersion {

    public static final String VERSION = "7.4.5";

    public static final String RELEASE_DATE = "16 Dec 2020";

    private DrasatorVersion() {
        throw new AssertionError();
    }
}
