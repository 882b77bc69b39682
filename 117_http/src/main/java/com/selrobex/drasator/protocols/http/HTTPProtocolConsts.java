/*
 * Collects the general HTTP protocol vocabulary: an Error enum, two header names, a protocol
 * version number, and the string names of transaction, query, search, ICV operations and request
 * parameters. Members of an interface are implicitly public, static and final. The String and int
 * values are compile-time constants copied into every class that reads them, so an edited value
 * only reaches classes that are recompiled.
 */
package com.selrobex.drasator.protocols.http;

public interface HTTPProtocolConsts {
	/**
	 * Error constants carry no fields of their own, so their identity is the declared name and
	 * position. Renaming one changes what name() returns and what valueOf() accepts, and
	 * reordering changes ordinal().
	 */
	public enum Error {
		Authentication, Authorization, QueryEval, MalformedQuery,

		UnknownQuery, UnknownTx, UnknownDatabase, DatabaseExists, InvalidDatabaseName, ResourceExists,

		InvalidConnectionConfiguration, InvalidDatabaseState, ResourceInUse, ResourceNotFound, NotSupported, InvalidPassword
	}
	/* Protocols supported by HTTP */
	public static final String HEADER_PROTOCOL = "SD-Protocol";
	/* Error Code Header */
	public static final String HEADER_DRASATOR_ERROR_CODE = "SD-Error-Code";
	/* VERSION OF THE PROTOCOL */
	public static final int VERSION = 4;

	/* TRANSACTION OPERATION */
	public static final String TRANSACTION = "transaction";
	/* TRANSACTION BEGIN OPERATION */
	public static final String BEGIN = "begin";
	/* TRANSACTION ROLLBACK OPERATION */
	public static final String ROLLBACK = "rollback";
	/* TRANSACTION COMMIT OPERATION */
	public static final String COMMIT = "commit";
	/* TRANSACTION ADD OPERATION */
	public static final String ADD = "add";
	/* TRANSACTION REMOVE OPERATION */
	public static final String REMOVE = "remove";
	/* TRANSACTION QUERY OPERATION */
	public static final String QUERY = "query";
	/* FEDERATION CLEAR OPERATION */
	public static final String CLEAR = "clear";
	/* FEDERATION SIZE OPERATION */
	public static final String SIZE = "size";
	/* EXPLAIN OPERATION */
	public static final String EXPLAIN = "explain";
	/* INCONSISTENCY OPERATION */
	public static final String INCONSISTENCY = "inconsistency";
	/* UPDATE OPERATION */
	public static final String UPDATE = "update";
	/* EXPORT OPERATION */
	public static final String EXPORT = "export";
	/* AUTHENTICATE OPERATION */
	public static final String AUTH = "authenticate";
	/* BINDINGS PREFIX */
	public static final String BINDINGS_PREFIX = "$";
	/* SEARCH OPERATION */
	public static final String SEARCH = "search";

	/* DEFAULT GRAPH CONSTANT */
	public static final String DEFAULT = "DEFAULT";

	/* REDEFINED PARAMETERS */
	public static final String GRAPH_URI = "graph-uri";
	/**
	 * Parameter keys do not follow one style: TX_ID is "tid" while BASE_URI keeps camel case as
	 * "baseURI", so comparisons must use the exact values.
	 */
	public static final String TX_ID = "tid";
	public static final String KB = "kb";
	public static final String DB = "db";
	public static final String SERVER_SIDE = "server-side";
	public static final String FILE = "file";

	public static final String OBF = "obf";
	/* REDEFINED PARAMETERS */
	public static final String LIMIT = "limit";
	public static final String OFFSET = "offset";
	public static final String THRESHOLD = "threshold";
	public static final String BASE_URI = "baseURI";

	/**
	 * These four keys are hyphenated lowercase forms, in the same style as GRAPH_URI above.
	 */
	public static final String DEFAULT_GRAPH_URI = "default-graph-uri";
	public static final String NAMED_GRAPH_URI = "named-graph-uri";
	public static final String USING_GRAPH_URI = "using-graph-uri";
	public static final String USING_NAMED_GRAPH_URI = "using-named-graph-uri";
	/* SEARCH PROPERTIES */
	public static final String SEARCH_SCORE = "score";
	public static final String SEARCH_INDEX = "index";
	public static final String SEARCH_HIT = "hit";

	public static final String REASONING = "reasoning";
	public static final String CONSISTENCY = "consistency";
	public static final String ICV = "icv";
	/**
	 * The ICV_ values are bare words with no "icv" prefix, so a parameter string such as
	 * "validate" is distinguished from other keys only by where it is read.
	 */
	public static final String ICV_VALIDATE = "validate";
	public static final String ICV_VIOLATIONS = "violations";
	public static final String ICV_CONVERT = "convert";
}
