/*
 * Collects the names, prefixes and numbers of the main HTTP protocol as constants of one
 * interface, together with an Error enum that names the kinds of failure. Every class that
 * implements or refers to the interface reads the same literals, so a value changed here changes
 * for all of them. Values starting with "SD-" sit beside plain lowercase words. Some of those
 * words appear again under a second constant name.
 */
package com.selrobex.drasator.protocols.http;

public interface HTTPProtocolConsts {
    int DEFAULT_PORT = 5820;

    String HEADER_PROTOCOL = "SD-Protocol";

    String HEADER_DRASATOR_ERROR_CODE = "SD-Error-Code";

    /**
     * Unlike the other header values beside it, this one does not start with "SD-".
     */
    String HEADER_DRASATOR_ERROR_MESSAGE = "Drasator-Error-Message";
    String HEADER_QUERY_ID = "SD-Query-Id";
    String HEADER_RUN_AS = "SD-Run-As";
    String HEADER_CONNECTION_TYPE = "SD-Connection-Type";

    int VERSION = 4;

    String TRANSACTION = "transaction";

    String BEGIN = "begin";
    String ROLLBACK = "rollback";
    String COMMIT = "commit";
    String ADD = "add";
    String REMOVE = "remove";
    String QUERY = "query";

    String QUERY_ID = "id";

    String CLEAR = "clear";

    String SIZE = "size";
    String EXPLAIN = "explain";

    String INCONSISTENCY = "inconsistency";

    String UPDATE = "update";

    String EXPORT = "export";

    String AUTH = "authenticate";


    String BINDINGS_PREFIX = "$";
    String HINT_PREFIX = "pragma.";

    String MODEL = "model";
    String INPUT = "input";
    String OUTPUT = "output";
    String SEARCH = "search";
    String DEFAULT = "default";

    String GRAPH_URI = "graph-uri";

    String TX_ID = "txid";

    String KB = "kb";
    String DB = "db";

    String SERVER_SIDE = "server-side";

    /**
     * The format of the data
     */
    String FORMAT = "format";

    /**
     * How the data is compressed
     */
    String COMPRESSION = "compression";

    String OBF = "obf";
    String LIMIT = "limit";
    String OFFSET = "offset";
    String TIMEOUT = "timeout";
    String THRESHOLD = "threshold";
    String BASE_URI = "baseURI";
    String DEFAULT_GRAPH_URI = "default-graph-uri";
    String NAMED_GRAPH_URI = "named-graph-uri";

    String USING_GRAPH_URI = "using-graph-uri";
    String USING_NAMED_GRAPH_URI = "using-named-graph-uri";
    String INSERT_GRAPH_URI = "insert-graph-uri";
    String REMOVE_GRAPH_URI = "remove-graph-uri";

    String SEARCH_SCORE = "score";
    String SEARCH_INDEX = "index";
    String SEARCH_HIT = "hit";


    String REASONING = "reasoning";
    String VERBOSE = "verbose";
    String PROFILE = "profile";
    String REFRESH_GRAPH_ALIASES = "refresh_ga";

    String EXACT_SIZE = "exact";

    String PRETTIFY = "prettify";
    String USE_NAMESPACES = "useNamespaces";
    String CACHE = "cache";

    String INFER = "infer";

    //transaction params
    String CONSISTENCY = "consistency";
    /**
     * The ICV values are short lowercase words, and several of them repeat earlier constants.
     */
    String SCHEMA = "schema";
    String ICV = "icv";
    String ICV_VALIDATE = "validate";
    String ICV_VIOLATIONS = "violations";
    String ICV_CONVERT = "convert";
    String ICV_REPORT = "report";
    /**
     * ICV_CLEAR, ICV_REMOVE and ICV_ADD hold the same values as CLEAR, REMOVE and ADD above, so a
     * string alone cannot tell the two groups apart.
     */
    String ICV_CLEAR = "clear";
    String ICV_REMOVE = "remove";
    String ICV_ADD = "add";

    String MATCHER = "matcher";

    /**
     * These two values use dots between their words, like HINT_PREFIX, where the graph URI names
     * use hyphens.
     */
    String PATH_START_VARS_COUNT = "paths.start.vars.count";
    String PATH_END_VARS_COUNT = "paths.end.vars.count";

    /**
     * Each constant's name() is its spelling as written here. Renaming one changes the string it
     * produces and makes Error.valueOf throw IllegalArgumentException for the old spelling.
     * Inserting one in the middle shifts the ordinal of every constant after it.
     */
    enum Error {
        Authentication,
        Authorization,
        QueryEval,
        MalformedQuery,
        UnknownQuery,
        UnknownTx,
        UnknownDatabase,
        DatabaseExists,
        QueryExists,
        InvalidDatabaseName,
        ResourceExists,
        InvalidConnectionConfiguration,
        InvalidDatabaseState,
        ResourceInUse,
        ResourceNotFound,
        NotSupported,
        NotInCluster,
        InvalidPassword,
        FunctionNotFound,
        FunctionExists,
        Shutdown;
    }
}
