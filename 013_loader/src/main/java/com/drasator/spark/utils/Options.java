/*
 * Registers each option the loaders know in one name-keyed map while the static constants are
 * initialised, with a parser chosen by its factory: the text as is, true/false, or a whole number.
 * Lookups go through get, which also answers for unregistered source options by their prefix, and
 * all, which lists the registered options in declaration order.
 */
package com.drasator.spark.utils;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

/**
 * The options the Spark loaders know. Options are grouped by the prefix of their names: <code>drasator.</code> (the
 * target server), <code>write.</code> (how rows are written), <code>jdbc.</code> and <code>csv.</code> (the source).
 */
public final class Options {

    /**
     * Filled by register while the constants below are initialised, in declaration order. It must
     * stay declared above them: static fields are set top to bottom, so otherwise the first
     * constant would find this map still null.
     */
    private static final Map<String, Option<?>> OPTIONS = new LinkedHashMap<>();

    public static final Option<String> DRASATOR_SERVER = string("drasator.server", "URL of the Drasator server");
    public static final Option<String> DRASATOR_DATABASE = string("drasator.database", "Database to write into");
    public static final Option<String> DRASATOR_USERNAME = string("drasator.username", "User name for the Drasator server");
    public static final Option<String> DRASATOR_PASSWORD = string("drasator.password", "Password for the Drasator server");
    public static final Option<String> DRASATOR_TOKEN = string("drasator.token", "Access token for the Drasator server");
    public static final Option<Boolean> IS_TOKEN_AUTHENTICATION = bool("drasator.token.authentication", "Whether the passwords given are base64-encoded access tokens");
    public static final Option<String> DRASATOR_SAVE = string("drasator.save", "'temp' to write the RDF into a local file instead of a server");

    public static final Option<String> WRITE_SMS = string("write.input.sms", "SMS2 mapping (file or text) that turns rows into RDF");
    public static final Option<String> WRITE_NAMED_GRAPH = string("write.ng.iri", "Named graph to write into");
    public static final Option<Boolean> WRITE_CLEAR = bool("write.clear", "Clear the target before writing");
    public static final Option<Integer> WRITE_BUFFER_SIZE = integer("write.buffer.size", "Statements sent per write request");

    /**
     * Kept as text, not as an integer, because its value may hold two numbers joined by a dash.
     */
    public static final Option<String> REPARTITION = string("spark.dataset.repartition", "Partitions of the dataset, or 'partitions-bufferSize'");
    public static final Option<String> SPARK_VERSION = string("spark.version", "Version of Spark running the loader (set by the loader)");
    public static final Option<String> LOADER_PROPERTIES = string("loader.properties", "Properties file with further options");

    public static final Option<String> JDBC_URL = string("jdbc.url", "JDBC URL of the source");
    public static final Option<String> JDBC_DRIVER = string("jdbc.driver", "JDBC driver class of the source");
    public static final Option<String> JDBC_USER = string("jdbc.username", "User name for the source");
    public static final Option<String> JDBC_PASSWORD = string("jdbc.password", "Password for the source");
    public static final Option<String> JDBC_SQL = string("jdbc.sql", "SQL query (file or text) whose rows are loaded");

    public static final Option<String> CSV_LOCATION = string("csv.location", "Location of the CSV file(s)");
    public static final Option<String> CSV_SEPARATOR = string("csv.separator", "Field separator of the CSV");
    public static final Option<String> CSV_QUOTE = string("csv.quote", "Quote character of the CSV");
    public static final Option<String> CSV_ESCAPE = string("csv.escape", "Escape character of the CSV");

    private Options() {
    }

    /**
     * Adds the option under its name and returns it, so each factory registers and returns in one
     * expression. A repeated name would replace the earlier map entry but keep that entry's place
     * in the order.
     */
    private static <T> Option<T> register(Option<T> theOption) {
        OPTIONS.put(theOption.getName(), theOption);
        return theOption;
    }

    private static Option<String> string(String theName, String theDescription) {
        return register(new Option<>(theName, theDescription, Function.identity()));
    }

    /**
     * Boolean.parseBoolean gives true only for "true" in any letter case; other text, such as
     * "yes" or "1", parses as false rather than failing.
     */
    private static Option<Boolean> bool(String theName, String theDescription) {
        return register(new Option<>(theName, theDescription, Boolean::parseBoolean));
    }

    /**
     * Integer.valueOf throws NumberFormatException when parse gets text that is not an int, such
     * as "64k" or "3000000000".
     */
    private static Option<Integer> integer(String theName, String theDescription) {
        return register(new Option<>(theName, theDescription, Integer::valueOf));
    }

    /**
     * The known option of the given name; options of the source (<code>jdbc.*</code>, <code>csv.*</code>) that Spark
     * itself reads are known by their prefix. Null for an unknown name.
     */
    public static Option<?> get(String theName) {
        Option<?> aOption = OPTIONS.get(theName);
        // An unregistered jdbc. or csv. name such as jdbc.fetchsize gets a new string option on
        // each call that is never registered, so all() does not list it. Other unknown names give
        // null.
        if (aOption == null && (theName.startsWith("jdbc.") || theName.startsWith("csv."))) {
            return new Option<>(theName, "Source option passed to Spark", Function.identity());
        }
        return aOption;
    }

    /**
     * A read-only view of the registry, not a copy. Registration happens only during class
     * initialisation, so its contents do not change afterwards.
     */
    public static Map<String, Option<?>> all() {
        return Collections.unmodifiableMap(OPTIONS);
    }
}
