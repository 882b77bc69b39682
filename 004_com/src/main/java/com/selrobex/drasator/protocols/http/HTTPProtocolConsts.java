/*
 * Holds the shared names and values of the main HTTP protocol: the default port, the protocol
 * version, SD- header names, path and parameter words for transactions, queries, search, reasoning
 * and integrity constraint checks, a Netty channel attribute key and the set of error kinds. The
 * String and int fields are compile-time constants inlined into the classes that read them, while
 * KEEP_ALIVE is an object created when the interface is initialized.
 */
package com.selrobex.drasator.protocols.http;

import io.netty.util.AttributeKey;

/**
 * HTTP request constants for currently supported API
 *
 */
public interface HTTPProtocolConsts {

	public static final int DEFAULT_PORT = 5820;

	public static final String HEADER_PROTOCOL = "SD-Protocol";

	public static final String HEADER_DRASATOR_ERROR_CODE = "SD-Error-Code";

	public static final String HEADER_QUERY_ID = "SD-Query-Id";

	public static final int VERSION = 4;

	/* TRANSACTION */

	public static final String TRANSACTION = "transaction";

	public static final String BEGIN = "begin";
	public static final String ROLLBACK = "rollback";
	public static final String COMMIT = "commit";

	public static final String ADD = "add";
	public static final String REMOVE = "remove";

	/* QUERY TYPES */

	public static final String QUERY = "query";
    public static final String CLEAR = "clear";
	public static final String SIZE = "size";
    public static final String EXPLAIN = "explain";
    public static final String INCONSISTENCY = "inconsistency";
	public static final String UPDATE = "update";
    public static final String EXPORT = "export";
    public static final String AUTH = "authenticate";

    public static final String BINDINGS_PREFIX = "$";

    public static final String SEARCH = "search";

    /* BASIC QUERY PARAMS */

	public static final String DEFAULT = "default";
	public static final String GRAPH_URI = "graph-uri";

	public static final String TX_ID = "tid";
	public static final String KB = "kb";
	public static final String DB = "db";

	public static final String SERVER_SIDE = "server-side";

	/* FORMATS */

	public static final String FORMAT = "format";

	public static final String COMPRESSION = "compression";

	public static final String OBF = "obf";

	/* QUERY OPTIONS */

	public static final String LIMIT = "limit";
	public static final String OFFSET = "offset";
	public static final String TIMEOUT = "timeout";
	public static final String THRESHOLD = "threshold";

	public static final String BASE_URI = "baseURI";

	public static final String DEFAULT_GRAPH_URI = "default-graph-uri";
	public static final String NAMED_GRAPH_URI = "named-graph-uri";
	public static final String USING_GRAPH_URI = "using-graph-uri";
	public static final String USING_NAMED_GRAPH_URI = "using-named-graph-uri";

	public static final String INSERT_GRAPH_URI = "insert-graph-uri";
	public static final String REMOVE_GRAPH_URI = "remove-graph-uri";

	public static final String SEARCH_SCORE = "score";
	public static final String SEARCH_INDEX = "index";
	public static final String SEARCH_HIT = "hit";	

	public static final String REASONING = "reasoning";

	public static final String EXACT_SIZE = "exact";
	
	public static final String INFER = "infer";
    public static final String CONSISTENCY = "consistency";

	public static final String SCHEMA = "schema";
	
	public static final String ICV = "icv";
	public static final String ICV_VALIDATE = "validate";
	public static final String ICV_VIOLATIONS = "violations";
	public static final String ICV_CONVERT = "convert";
    public static final String ICV_REPORT = "report";

    /**
     * Declared without public, yet fields of an interface are always implicitly public, static and
     * final, so these are as visible as the rest; unlike the others they use dotted property-style
     * names rather than plain path words.
     */
    static final String PATH_START_VARS_COUNT = "paths.start.vars.count";
    static final String PATH_END_VARS_COUNT = "paths.end.vars.count";    

	/**
	 * AttributeKey.valueOf returns the pooled key for the name "keep-alive", so any other call
	 * with that same name in the process gets this same key; its Boolean type fixes what
	 * Channel.attr(KEEP_ALIVE) can get and set.
	 */
	public static final AttributeKey<Boolean> KEEP_ALIVE = AttributeKey.valueOf("keep-alive");

	/**
	 * Adding, removing or reordering constants changes their ordinal() values, and renaming one
	 * changes name(); any code that turns an error into text or a number through those will then
	 * produce different values.
	 */
	public static enum Error {
		Authentication, Authorization, QueryEval, MalformedQuery, UnknownQuery, UnknownTx, UnknownDatabase, 
	    DatabaseExists, QueryExists, InvalidDatabaseName, ResourceExists, InvalidConnectionConfiguration,
	    InvalidDatabaseState, ResourceInUse, ResourceNotFound, NotSupported, NotInCluster, InvalidPassword,
        FunctionNotFound, FunctionExists, Shutdown
	}

}
