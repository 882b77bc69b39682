package com.selrobex.drasator.protocols.http;

/**
 * Every field here is implicitly public, static and final, so implementing classes can use them
 * unqualified. Some values are shared: ICV_ADD, ICV_REMOVE and ICV_CLEAR hold the same strings as
 * ADD, REMOVE and CLEAR. A plain string comparison cannot tell them apart, and only the
 * surrounding ICV context decides which one is meant. A changed value only takes effect where the
 * constant is referenced, and any literal copy elsewhere keeps the old string.
 */
public interface HTTPProtocolConsts {
	/**
	 * The default port used by the HTTP protocol
	 */
	int DEFAULT_PORT = 5820;

	/**
	 * Used internally to make sure the protocol version of the client and server are the same
	 */
	String HEADER_PROTOCOL = "SD-Protocol";

	/**
	 * The header for a response that is used to communicate a custom Drasator error code
	 */
	String HEADER_DRASATOR_ERROR_CODE = "SD-Error-Code";

	/**
	 * The header for a result that communicates the query ID
	 */
	String HEADER_QUERY_ID = "SD-Query-Id";

	/**
	 * The header for a request that communicates the user that the operation should be run as
	 */
	String HEADER_RUN_AS = "SD-Run-As";

	/**
	 * Header to communicate the connection type (standard, pooled)
	 */
	String HEADER_CONNECTION_TYPE = "SD-Connection-Type";

	/**
	 * The current protocol version
	 */
	int VERSION = 4;

	/**
	 * The transaction service
	 */
	String TRANSACTION = "transaction";

	/**
	 * A parameter for {@link #TRANSACTION} indicating a new transaction should begin
	 */
	String BEGIN = "begin";

	/**
	 * A parameter for {@link #TRANSACTION} indicating the given transaction should be rolled back
	 */
	String ROLLBACK = "rollback";

	/**
	 * A parameter for {@link #TRANSACTION} indicating the given transaction should be committed
	 */
	String COMMIT = "commit";

	/**
	 * The add service; data sent with this service is generally assumed to be added to the system for querying
	 */
	String ADD = "add";

	/**
	 * The remove service; data sent with this service is generally assumed to be removed from the system
	 */
	String REMOVE = "remove";

	/**
	 * The query service; data sent to this service is intended to be used to answer a query over the system
	 */
	String QUERY = "query";

	/**
	 * The clear service; data the system should be reset
	 */
	String CLEAR = "clear";

	/**
	 * The size service; will get the number of explicit statements in the system
	 */
	String SIZE = "size";

	/**
	 * The explain service; will explain the reasoning done by a reasoner
	 */
	String EXPLAIN = "explain";

	/**
	 * The inconsistency service; will check the consistency of the system
	 */
	String INCONSISTENCY = "inconsistency";

	/**
	 * The update service
	 */
	String UPDATE = "update";

	/**
	 * The export service; the system's data will be output
	 */
	String EXPORT = "export";
	
	/**
	 * Authentication service
	 */
	String AUTH = "authenticate";

	/**
	 * The prefix which identifies bindings in other request arguments
	 */
	String BINDINGS_PREFIX = "$";
	String HINT_PREFIX = "pragma.";

	/**
	 * The associated key/value for model export
	 */
	String MODEL = "model";

	/**
	 * The input data dialect
	 */
	String INPUT = "input";

	/**
	 * The output data dialect
	 */
	String OUTPUT = "output";

	/**
	 * Query option: The search query
	 */
	String SEARCH = "search";

	/**
	 * The default graph
	 */
	String DEFAULT = "default";

	/**
	 * The named graph argument for creating an empty graph
	 */
	String GRAPH_URI = "graph-uri";

	/**
	 * The transaction id parameter
	 */
	String TX_ID = "tid";

	/**
	 * The database parameter
	 */
	String KB = "kb";

	/**
	 * The alias to use for the database
	 */
	String DB = "db";

	/**
	 * Is the server-side (true) storage format, or an external (false) format
	 */
	String SERVER_SIDE = "server-side";

	/**
	 * The format the data should be input in/output as
	 */
	String FORMAT = "format";

	/**
	 * The type of compression the data is
	 */
	String COMPRESSION = "compression";

	/**
	 * Obfuscate the name graph URIs in export
	 */
	String OBF = "obf";

	/**
	 * The maximum number of results to return
	 */
	String LIMIT = "limit";

	/**
	 * The number of results to offset
	 */
	String OFFSET = "offset";

	/**
	 * The query timeout
	 */
	String TIMEOUT = "timeout";

	/**
	 * For input, the number of triples in a set to figure out what to do with them
	 */
	String THRESHOLD = "threshold";

	/**
	 * The base url to use when parsing input data
	 */
	String BASE_URI = "baseURI";

	/**
	 * The default graph URI
	 */
	String DEFAULT_GRAPH_URI = "default-graph-uri";

	/**
	 * The named graph URI
	 */
	String NAMED_GRAPH_URI = "named-graph-uri";

	/**
	 * A graph taken out of the default and named graphs
	 */
	String EXCLUDE_GRAPH_URI = "exclude-graph-uri";

	/**
	 * Whether an explain runs the query and gives its profile
	 */
	String PARAM_PROFILE = "profile";

	/**
	 * The using graph URI
	 */
	String USING_GRAPH_URI = "using-graph-uri";

	/**
	 * The using named graph URI
	 */
	String USING_NAMED_GRAPH_URI = "using-named-graph-uri";

	/**
	 * The insert graph URI
	 */
	String INSERT_GRAPH_URI = "insert-graph-uri";

	/**
	 * The remove graph URI
	 */
	String REMOVE_GRAPH_URI = "remove-graph-uri";

	/**
	 * The score of a text match
	 */
	String SEARCH_SCORE = "score";

	/**
	 * Name of the index used for text search
	 */
	String SEARCH_INDEX = "index";

	/**
	 * The hit of the text match
	 */
	String SEARCH_HIT = "hit";

	/**
	 * Whether or not to enable reasoning for a query
	 */
	String REASONING = "reasoning";

	/**
	 * Whether or not to be verbose with query explains
	 */
	String VERBOSE = "verbose";

	/**
	 * Whether or not to get the exact size of the database
	 */
	String EXACT_SIZE = "exact";

	/**
	 * Whether or not to prettify the explains syntax
	 */
	String PRETTIFY = "prettify";

	/**
	 * Which reasoning type to use for inference
	 */
	String INFER = "infer";

	/**
	 * Whether or not to check for consistency
	 */
	String CONSISTENCY = "consistency";

	/**
	 * The schema service
	 */
	String SCHEMA = "schema";

	/**
	 * Prefix shared by all integrity constraint validation (ICV) operations.
	 */
	String ICV = "icv";

	/**
	 * ICV service parameter for validating given input against the current
	 * ICV constraints.
	 *
	 * The operation returns a list of validation violations
	 * That is, nodes that do not validate against the provided constraints.
	 */
	String ICV_VALIDATE = "validate";

	/**
	 * ICV service parameter for getting the current total number of violations
	 */
	String ICV_VIOLATIONS = "violations";

	/**
	 * ICV service parameter for converting a given set of ICs to SPARQL
	 */
	String ICV_CONVERT = "convert";

	/**
	 * ICV service parameter for getting a full report of valid/invalid nodes against the current ICs
	 */
	String ICV_REPORT = "report";

	/**
	 * ICV service parameter that clears the current ICV constraints
	 */
	String ICV_CLEAR = "clear";

	/**
	 * ICV service parameter to remove a combination of IC specifications from the db
	 */
	String ICV_REMOVE = "remove";

	/**
	 * ICV service parameter to add a combination of IC specifications to the db
	 */
	String ICV_ADD = "add";

	/**
	 * The raw var count of the start values (used for writing query results)
	 */
	String PATH_START_VARS_COUNT = "paths.start.vars.count";

	/**
	 * The raw var count of the end values (used for writing query results)
	 */
	String PATH_END_VARS_COUNT = "paths.end.vars.count";

	/**
	 * Nested in an interface, this enum is implicitly static and public. Its constant names are
	 * what name() and valueOf() work with. Renaming one makes valueOf() throw
	 * IllegalArgumentException for the old spelling, and valueOf() never matches a name with
	 * different case. Ordinals follow declaration order, so inserting or reordering constants
	 * shifts ordinal() and compareTo() results for everything after the change.
	 */
	public enum Error {
		/**
		 * Authentication is ordinal 0 and Shutdown is ordinal 20, one less than values().length of
		 * 21.
		 */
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
		/**
		 * The trailing comma is legal Java and leaves the list open. Adding new constants after
		 * this one keeps every existing ordinal unchanged.
		 */
		Shutdown,
	}
}
