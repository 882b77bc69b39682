/*
 * Holds the shared vocabulary of the HTTP protocol layer: an enum of error kinds, two custom
 * response header names, an integer protocol version, request keywords, query-parameter names and
 * a Netty channel attribute key. As interface fields, every constant is implicitly public, static
 * and final, so implementing or importing types read them without qualification.
 */
package com.selrobex.drasator.protocols.http;

import io.netty.util.AttributeKey;

public interface HTTPProtocolConsts {

	/**
	 * Declaration order fixes each constant's ordinal, so inserting a value in the middle shifts
	 * the ordinal of every later one.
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
		InvalidDatabaseName,
		ResourceExists,
		InvalidConnectionConfiguration,
		InvalidDatabaseState,
		ResourceInUse,
		ResourceNotFound, NotSupported, InvalidPassword
	}
	
	String HEADER_PROTOCOL = "SD-Protocol";
	String HEADER_DRASATOR_ERROR_CODE = "SD-Error-Code";
	
	int VERSION = 4;

	String TRANSACTION = "transaction";
	String BEGIN = "begin";
	String ROLLBACK = "rollback";
	String COMMIT = "commit";
	String ADD = "add";

	String REMOVE = "remove";
	String QUERY = "query";
	String CLEAR = "clear";

	String SIZE = "size";
	String EXPLAIN = "explain";
	String INCONSISTENCY = "inconsistency";
	String UPDATE = "update";
	String EXPORT = "export";
	String AUTH = "authenticate";

	String BINDINGS_PREFIX = "$";

	String SEARCH = "search";

	String DEFAULT = "DEFAULT";
	
	String GRAPH_URI = "graph-uri";
	String TX_ID = "tid";
	String KB =  "kb";
	String DB = "db";
	String SERVER_SIDE = "server-side";
	String FILE = "file";
	String OBF = "obf";
	String LIMIT = "limit";
	String OFFSET = "offset";
	String THRESHOLD = "threshold";
	String BASE_URI = "baseURI";
	
	String DEFAULT_GRAPH_URI = "default-graph-uri";
	String NAMED_GRAPH_URI = "named-graph-uri";
	
	String USING_GRAPH_URI =  "using-graph-uri";
	String USING_NAMED_GRAPH_URI = "using-named-graph-uri";

	String SEARCH_SCORE = "score";
	String SEARCH_INDEX = "index";
	String SEARCH_HIT = "hit";
	
	String REASONING = "reasoning";
	String CONSISTENCY = "consistency";

	String ICV_2 = "icv";
	String ICV_VALIDATE = "validate";
	String ICV_VIOLATIONS = "violations";
	String ICV_CONVERT = "convert";
	
	/**
	 * AttributeKey.valueOf pools keys by name, so every call with this name yields the same key
	 * for reading and writing a Boolean channel attribute.
	 */
	AttributeKey<Boolean> KEEP_ALIVE = AttributeKey.valueOf("keep-alive");
}
