package com.selrobex.drasator;

/**
 * Version information about Drasator.
 *
 */
public final class DrasatorVersion {

    /**
     * Version String
     */
    public static final String VERSION = "5.2.0";

    /**
     * The public release date
     */
    public static final String RELEASE_DATE = "9 Jan 2018";

    /**
     * Holds constants only; throwing here also stops creation through reflection.
     */
    private DrasatorVersion() {
        throw new AssertionError();
    }
}
