/*
 * Predicate IRIs read from a stored query service pattern. SQSContext.create compares each
 * constant scan predicate against these values and rejects any other predicate as unrecognized.
 */
package com.selrobex.drasator;

public final class SQSVocabulary {
    public static final String SCHEME = "query://";
    public static final String PREFIX = "tag:drasator:api:sqs:";
    /**
     * The stored query variable's name follows this prefix directly, so the part after the prefix
     * is the variable name.
     */
    public static final String VAR_PREFIX = PREFIX + "var:";
    public static final String VARS = PREFIX + "vars";
    public static final String DEFAULT_GRAPH = PREFIX + "default-graph";
    public static final String NAMED_GRAPH = PREFIX + "named-graph";
    public static final String INPUT = PREFIX + "inputs";
    public static final String LIMIT = PREFIX + "limit";
    public static final String OFFSET = PREFIX + "offset";
}
