package com.selrobex.drasator.protocols.http;

import io.netty.util.AttributeKey;

/**
 * <p>Shared constructs to aid in the encoding and decoding of the HTTP protocol.</p>
 */
public interface HTTPProtocolConsts {

	/**
	 * The default port number for Drasator servers, {@value}.
	 */
	int DEFAULT_PORT = 5820;

	/**
	 * The header for the protocol version, {@value}.
	 */
	String HEADER_PROTOCOL = "SD-Protocol";

	/**
	 * The header for the Drasator Protocol Error Code.
	 */
	String HEADER_DRASATOR_ERROR_CODE = "SD-Error-Code";

	/**
	 * The version of the protocol supported by the client.
	 */
	int VERSION = 4;

	/**
	 * Root-level resource path for transactions resources, {@value}.
	 */
	String TRANSACTION = "transaction";

	// transaction paths
	/**
	 * Path for starting a transaction {@value}.
	 */
	String BEGIN = "begin";
	/**
	 * Path for rolling back a transaction {@value}.
	 */
	String ROLLBACK = "rollback";
	/**
	 * Path for committing a transaction {@value}.
	 */
	String COMMIT = "commit";

	String ADD = "add";

	String REMOVE = "remove";

	/**
	 * Subresource path for queries, {@value}.
	 */
	String QUERY = "query";

	String CLEAR = "clear";

	String SIZE = "size";

	String EXPLAIN = "explain";

	String INCONSISTENCY = "inconsistency";

	String UPDATE = "update";

	String EXPORT = "export";

	/**
	 * Root-level resource path, {@value}.
	 */
	String AUTH = "authenticate";

	/**
	 * Special prefix used for binding variables when making a request to the server.
	 */
	String BINDINGS_PREFIX = "$";

	/**
	 * Root level resource path for full text search, {@value}.
	 */
	String SEARCH = "search";

	/**
	 * Flag to indicate whether the default graph should be queryable {@value}.
	 */
	String DEFAULT = "default";

	/**
	 * "graph-uri" is a different name from DEFAULT_GRAPH_URI, NAMED_GRAPH_URI and the
	 * using/insert/remove variants. Each needs matching text on both ends.
	 */
	String GRAPH_URI = "graph-uri";

	/**
	 * Param for passing in the transaction context identifier {@value}.
	 */
	String TX_ID = "tid";

	/**
	 * Param for users who still like to use the knowledge base terminology {@value}.
	 */
	String KB = "kb";

	/**
	 * Param for users who like to use the database terminology {@value}.
	 */
	String DB = "db";

	/**
	 * Indicates that additional metadata associated with a result set or graph should be included {@value}.
	 */
	String SERVER_SIDE = "server-side";

	String FORMAT = "format";

	/**
	 * The param to use for the HTTP methods for in-line (compressed) query responses {@value}.
	 */
	String COMPRESSION = "compression";


	String OBF = "obf";

	/**
	 * The query param to use for requesting a limited number of results to be returned {@value}.
	 */
	String LIMIT = "limit";

	/**
	 * The query param to use for setting an offset for the results to return {@value}.
	 */
	String OFFSET = "offset";

	/**
	 * The query param to use for setting a timeout for query and update operations {@value}.
	 */
	String TIMEOUT = "timeout";

	/**
	 * The query param to use for setting a cardinality threshold for query operations {@value}.
	 */
	String THRESHOLD = "threshold";

	/**
	 * The query param to use for setting the base URI for query and update operations {@value}.
	 */
	String BASE_URI = "baseURI";

	/**
	 * The query param to use for setting the default graph from which to query for query and update operations
	 * {@value}.
	 */
	String DEFAULT_GRAPH_URI = "default-graph-uri";

	/**
	 * The query param to use for setting a named graph from which to query for query and update operations
	 * {@value}.
	 */
	String NAMED_GRAPH_URI = "named-graph-uri";

	/**
	 * The query param to use for setting the default graph from which to query for update operations {@value}.
	 */
	String USING_GRAPH_URI = "using-graph-uri";

	/**
	 * The query param to use for setting a named graph from which to query for update operations {@value}.
	 */
	String USING_NAMED_GRAPH_URI = "using-named-graph-uri";

	String INSERT_GRAPH_URI = "insert-graph-uri";

	String REMOVE_GRAPH_URI = "remove-graph-uri";

	/**
	 * The values are the short words "score", "index" and "hit", without a search prefix. They can
	 * collide with any other parameter or field that uses the same word.
	 */
	String SEARCH_SCORE = "score";
	String SEARCH_INDEX = "index";
	String SEARCH_HIT = "hit";

	/**
	 * The values are bare words without the constant prefixes, e.g. ICV_VALIDATE is "validate" and
	 * ICV_CONVERT is "convert".
	 */
	String REASONING = "reasoning";
	String INFER = "infer";
	String CONSISTENCY = "consistency";
	String SCHEMA = "schema";
	String ICV = "icv";
	String ICV_VALIDATE = "validate";
	String ICV_VIOLATIONS = "violations";
	String ICV_CONVERT = "convert";

	/**
	 * These values are dotted names, unlike the hyphenated or single-word parameters elsewhere
	 * here. Both ends must use this exact text.
	 */
	String PATH_START_VARS_COUNT = "paths.start.vars.count";

	String PATH_END_VARS_COUNT = "paths.end.vars.count";

	/**
	 * This is a Netty channel attribute key, not a path, parameter or header. AttributeKey.valueOf
	 * returns the single key registered under "keep-alive", so every lookup by that name reaches
	 * the same attribute.
	 */
	AttributeKey<Boolean> KEEP_ALIVE = AttributeKey.valueOf("keep-alive");

	/**
	 * Renaming, reordering or removing a constant changes its name() or ordinal(). Any encoding of
	 * these values that relies on either will change with it.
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
		InvalidPassword,
		FunctionNotFound,
		FunctionExists
	}
}
