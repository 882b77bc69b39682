/*
 * Holds the shared vocabulary of the main HTTP protocol: an enum of error kinds, the default port,
 * custom header names, a protocol version number, path and operation words, query parameter names,
 * ICV sub-operations and the keys of an error payload. All fields are implicitly public static
 * final. The strings and ints are compile-time constants, so each value is copied into the code
 * that uses it when that code is compiled.
 */
package com.selrobex.drasator.protocols.http;

public interface HTTPProtocolConsts {

	/**
	 * Nested in an interface, the enum is implicitly static. Renaming a constant changes its
	 * name() string, and inserting one before the end shifts the ordinal() of each constant after
	 * it.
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
		Shutdown
	}

	int DEFAULT_PORT = 5820;

	String HEADER_PROTOCOL = "SD-Protocol";
	String HEADER_DRASATOR_ERROR_CODE = "SD-Error-Code";
	/**
	 * Unlike the other header names here, this one has no SD- prefix, so anything reading it must
	 * match this exact value.
	 */
	String HEADER_DRASATOR_ERROR_MESSAGE = "Drasator-Error-Message";
	String HEADER_QUERY_ID = "SD-Query-Id";
	String HEADER_RUN_AS = "SD-Run-As";
	String HEADER_CONNECTION_TYPE = "SD-Connection-Type";
	String HEADER_PAYLOAD_SIGNATURE = "SD-Signature";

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

	/* parameter names */

	String TX_ID = "txid";
	String KB = "kb";
	String DB = "db";
	String SERVER_SIDE = "server-side";
	String FORMAT = "format";
	String COMPRESSION = "compression";
	String OBF = "obf";
	String LIMIT = "limit";	
	String OFFSET = "offset";
	String TIMEOUT = "timeout";
	String THRESHOLD = "threshold";
	String BASE_URI = "baseURI";
	String DEFAULT_GRAPH_URI = "default-graph-uri";
	String NAMED_GRAPH_URI = "named-graph-uri";
	String EXCLUDE_GRAPH_URI = "exclude-graph-uri";
	String USING_GRAPH_URI = "using-graph-uri";
	String USING_NAMED_GRAPH_URI = "using-named-graph-uri";
	String INSERT_GRAPH_URI = "insert-graph-uri";
	String REMOVE_GRAPH_URI = "remove-graph-uri";
	String PARAM_REASONING = "reasoning";
	String PARAM_VERBOSE = "verbose";
	String PARAM_PROFILE = "profile";
	String PARAM_INCLUDE = "include";
	String PARAM_EXCLUDE = "exclude";
	String REFRESH_GRAPH_ALIASES = "refresh_ga";
	String EXACT_SIZE = "exact";
	String PRETTIFY = "prettify";
	String USE_NAMESPACES = "useNamespaces";
	String CACHE = "cache";
	String INFER = "infer";
	String CONSISTENCY = "consistency";
	String SCHEMA = "schema";

	/**
	 * ICV_CLEAR, ICV_REMOVE and ICV_ADD hold the same strings as CLEAR, REMOVE and ADD above, so
	 * the two sets cannot be told apart by value.
	 */
	String ICV = "icv";
	String ICV_VALIDATE = "validate";
	String ICV_VIOLATIONS = "violations";
	String ICV_CONVERT = "convert";
	String ICV_REPORT = "report";
	String ICV_CLEAR = "clear";
	String ICV_REMOVE = "remove";
	String ICV_ADD = "add";

	String MATCHER = "matcher";

	String PATH_START_VARS_COUNT = "paths.start.vars.count";
	String PATH_END_VARS_COUNT = "paths.end.vars.count";

	String ERROR_MESSAGE = "message";
	String ERROR_CODE = "code";
	String ERROR_STACKTRACE = "stacktrace";
	String ERROR_STACKTRACE_BINARY = "stacktraceBinary";
	String ERROR_TIMESTAMP = "timestamp";
}
