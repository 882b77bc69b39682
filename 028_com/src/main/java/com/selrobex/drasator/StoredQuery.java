package com.selrobex.drasator;

import com.google.common.collect.Multimap;
import com.drasator.stark.IRI;
import com.drasator.stark.Value;

import java.util.regex.Pattern;

/**
 * A stored query
 *
 */
public interface StoredQuery {

    /**
     * A reserved database name indicating that a stored query can be run against any database.
     */
    String ALL_DATABASES = "*";

     /**
     * The following pattern represents what "valid named" for a QuerySpec means.
     */
    Pattern VALID_NAME_PATTERN = Pattern.compile("[A-Za-z]{1}[A-Za-z0-9_-]*");

    /**
     * Returns the QuerySpec name.
     */
    String getName();

    /**
     * Returns the user defined description of the query; may be null
     */
    String getDescription();

    /**
     * Returns the query string.
     */
    String getQuery();

    /**
     * Returns the username of the creator of the query.
     */
    String getCreator();

    /**
     * Returns the database to execute the query against.
     *
     * @return The database to execute the query against
     */
    String getDatabase();

    /**
     * Returns <code>true</code> if the StoredQuery is SHARED, <code>false</code> otherwise
     */
    boolean isShared();

    /**
     * Returns <code>true</code> if the StoredQuery has reasoning enabled
     */
    boolean isReasoning();

    /**
     * Returns the schema to use when the stored query has reasoning enabled
     */
    String getSchema();

    /**
     * Returns the user defined annotations for this stored query
     */
    Multimap<IRI, Value> getAnnotations();

    /**
     * Returns true if theName is valid for a stored query.
     */
    static boolean isValidName(final String theName) {
        // matches() needs the whole name to fit the pattern: an ASCII letter, then letters,
        // digits, '_' or '-'. "q_1" is valid; "1q", "" and "q 1" are not. A null name throws
        // NullPointerException.
        return VALID_NAME_PATTERN.matcher(theName).matches();
    }
}
