/*
 * Holds the string constants and defaults that the HTTP layer shares: the default port and local
 * server address, URL path segments, path variable names, query parameter names and values, and
 * keys for error, response and request JSON bodies. The interface declares no methods, so code
 * uses it only through its fields, which Java makes public, static and final.
 */
package com.drasator.http;

import java.net.InetSocketAddress;

public interface HTTPProtocol {

	/**
	 * The default Drasator port to use
	 */
	int DEFAULT_PORT = 5820;

	/**
	 * The default Drasator Server
	 */
	InetSocketAddress DEFAULT_ADDRESS = new InetSocketAddress("localhost", DEFAULT_PORT);

	// paths
	String PATH_DATABASES = "databases";

	/**
	 * Same string as PARAM_QUERY, and PATH_UPDATE, PATH_REASONING and PATH_SCHEMA likewise match
	 * their PARAM_ counterparts, so a search on the value finds both uses.
	 */
	String PATH_QUERY = "query";

	String PATH_SIZE = "size";

	String PATH_STATUS = "status";

	String PATH_STORE = "store";

	String PATH_SYSTEM = "system";

	String PATH_UPDATE = "update";

	String PATH_TX = "tx";

	String PATH_COMMIT = "commit";

	String PATH_ROLLBACK = "rollback";

	String PATH_EXPLAIN = "explain";
    
  String PATH_EXPORT = "export";

  String PATH_NAMESPACES = "namespaces";
	
  String PATH_REASONING = "reasoning";

  String PATH_CONSISTENCY = "consistency";

  String PATH_INCONSISTENCY = "inconsistency";

	String PATH_SCHEMA = "schema";

	// variables
	String VAR_DB = "db";

	String VAR_TX = "txid";

	String VAR_START_TX = "stxid";

	String VAR_END_TX = "etxid";

	String VAR_TX_OP = "tx_op";

	// query parameters
	String PARAM_QUERY = "query";
	
	String PARAM_UPDATE = "update";

	String PARAM_LIMIT = "limit";

	String PARAM_OFFSET = "offset";

  String PARAM_TIMEOUT = "timeout";

	String PARAM_TX_ACTION = "op";

	String PARAM_TX_ACTION_ADD = "add";

	String PARAM_TX_ACTION_REMOVE = "remove";

  String PARAM_BASE_URI = "baseURI";

	String PARAM_DEFAULT_GRAPH_URI = "default-graph-uri";

	String PARAM_NAMED_GRAPH_URI = "named-graph-uri";

	String PARAM_USING_GRAPH_URI = "using-graph-uri";

	String PARAM_USING_NAMED_GRAPH_URI = "using-named-graph-uri";

	String PARAM_INSERT_GRAPH_URI = "insert-graph-uri";

	String PARAM_REMOVE_GRAPH_URI = "remove-graph-uri";

	String PARAM_GRAPH_URI = "graph-uri";

	String PARAM_GRAPH = "graph";

	String PARAM_REASONING = "reasoning";
	
	String PARAM_SCHEMA = "schema";

  /**
   * Unlike the other PARAM_ constants, this is a one-character prefix rather than a full parameter
   * name.
   */
  String PARAM_BINDINGS_PREFIX = "$";

  String PARAM_FORMAT = "format";

  String PARAM_SERVER_SIDE = "server-side";
  
  String PARAM_OBF = "obf";

  String PARAM_COMPRESSION = "compression";
  
  String PARAM_FLUSH_RESPONSE_HEADERS = "flushResponseHeaders";
  
  String PARAM_USE_NAMESPACES = "useNamespaces";
  
  String PARAM_VALUE_DEFAULT = "default";

  String PARAM_VERBOSE = "verbose";

	// error keys
	String ERROR_CODE = "code";

	String ERROR_MESSAGE = "message";

  // response keys
  String KEY_PROGRESS = "progress";

  String KEY_MAX_PROGRESS = "maxProgress";

  String KEY_TRIPLES = "triples";

  // request keys
  String KEY_OPTIONS = "options";
  String KEY_CONTEXT = "context";

  String KEY_FILENAME = "filename";
	
  String KEY_FILES = "files";

  String KEY_NAME = "name";
  
  /**
   * Sits among the request keys but has no KEY_ prefix; its JSON name is "standbyid".
   */
  String STANDBY_UUID = "standbyid";
	
	// variables
  String VAR_MODEL_INPUT = "input";

  String VAR_MODEL_OUTPUT = "output";

}
