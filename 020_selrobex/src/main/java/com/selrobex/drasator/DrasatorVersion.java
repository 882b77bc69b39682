/*
 * Holds the release version and date as constants; the class cannot be instantiated.
 */
package com.selrobex.drasator;

public final class DrasatorVersion {

    public static final String VERSION = "12.0.0";
    public static final String RELEASE_DATE = "05 Feb 2026";

    private DrasatorVersion() {
        throw new AssertionError();
    }

}
