package com.selrobex.drasator;

/**
 * Utility class for working with schema names.
 *
 */
public final class Schemas {

    public static final String DEFAULT = "default";

    /**
     * A null schema name. isDefault(NULL) returns false.
     */
    public static final String NULL = null;

    private Schemas() {
        // Throws even if called through reflection, so the class is never instantiated.
        throw new AssertionError();
    }

    /**
     * Returns true if theSchema is the default schema
     */
    public static boolean isDefault(final String theSchema) {
        return DEFAULT.equals(theSchema);
    }
}
