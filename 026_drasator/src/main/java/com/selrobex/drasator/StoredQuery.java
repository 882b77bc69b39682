package com.selrobex.drasator;

import java.util.regex.Pattern;

/**
 * A stored query definition.
 *
 */
public interface StoredQuery {

    /**
     * Pattern to indicate that a stored query is global to all databases
     */
    String ALL_DATABASES = "*";

    /**
     * Pattern for valid stored query names.
     */
    Pattern VALID_NAME_PATTERN = Pattern.compile("[A-Za-z]{1}[A-Za-z0-9_-]*");

    /**
     * Get the name of the query.
     */
    String getName();

    /**
     * Get the query string.
     */
    String getQuery();

    /**
     * Get the user that created the query.
     */
    String getCreator();

    /**
     * Get the database this stored query applies to.
     */
    String getDatabase();

    /**
     * Whether other users are allowed to see the query.
     */
    boolean isShared();

    /**
     * Verify that a stored query is a valid name.
     */
    static boolean isValidName(String name) { return VALID_NAME_PATTERN.matcher(name).matches(); }
}
