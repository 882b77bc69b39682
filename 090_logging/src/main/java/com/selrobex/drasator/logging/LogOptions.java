/*
 * Declares the typed configuration options for audit, access and slow-query logging, each pairing
 * a key with a default, plus string constants for default file names, rotation type and format
 * values. Several option defaults repeat these constants as literals, so a change to one must be
 * mirrored in the other.
 */
package com.selrobex.drasator.logging;

import com.selrobex.common.base.Option;

/**
 *
 * Log options for complex or testable options
 *
 */
public final class LogOptions {

    /**
     * All three logging features are off unless configured.
     */
    public static final Option<Boolean> LOG_AUDIT            = Option.create("logging.audit.enabled", false);
    public static final Option<Boolean> LOG_ACCESS           = Option.create("logging.access.enabled", false);
    public static final Option<Boolean> LOG_SLOW_QUERY       = Option.create("logging.slow_query.enabled", false);
    public static final Option<String>  LOG_AUDIT_TYPE       = Option.create("logging.audit.type", "text");
    public static final Option<String>  LOG_ACCESS_TYPE      = Option.create("logging.access.type", "text");
    public static final Option<String>  LOG_AUDIT_FILE       = Option.create("logging.audit.file", "audit.log");
    public static final Option<String>  LOG_ACCESS_FILE      = Option.create("logging.access.file", "access.log");
    /**
     * The type default repeats ROTATION_SIZE as a literal; the limit is a plain byte count (500 MiB).
     */
    public static final Option<String>  LOG_AUDIT_ROTATION_TYPE  = Option.create("logging.audit.rotation.type", "size");
    public static final Option<String>  LOG_AUDIT_ROTATION_LIMIT = Option.create("logging.audit.rotation.limit", "524288000");
    /**
     * The default is duration text rather than a number, so it stays a String option.
     */
    public static final Option<String>  LOG_SLOW_QUERY_TIMEOUT   = Option.create("logging.slow_query.time", "1m");

    public static final String ROTATION_SIZE = "size";
    public static final String DEFAULT_AUDIT_FILE = "audit.log";
    public static final String DEFAULT_ACCESS_FILE = "access.log";

    // Audit and Access Log Output Format Values
    public static final String LOG_FORMAT_TEXT = "text";
    /**
     * Neither type option defaults to this value; both default to the text format.
     */
    public static final String LOG_FORMAT_BINARY = "binary";
}
