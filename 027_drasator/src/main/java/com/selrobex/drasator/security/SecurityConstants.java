package com.selrobex.drasator.security;

/**
 * <p>
 * Constants and regular expression patterns for different aspects of the security implementation.
 * </p>
 *
 */
public interface SecurityConstants {

	/**
	 * Maximum number of characters for names
	 */
	int MAX_NAME_LENGTH = 64;

	/**
	 * Prefix for resources that are database-level objects only
	 */
	String DB_RESOURCES = "db.resources";
	
	/**
	 * Realm value for security info
	 */
	String REALM = "drasator";

	
	// Target String Constituents
	
	String NAME_REGEX = "[A-Za-z_]{1}[A-Za-z0-9_-]*";
	/**
	 * A target is a bare name, "*", or a type keyword or "*" followed by any number of
	 * ":"-separated names or "*". Examples are "db:myDb" and "named-graph:*:g1".
	 */
	String FULL_TARGET_REGEX = "([A-Za-z_]{1}[A-Za-z0-9_-]*|\\*|((user|role|db|named-graph|metadata|admin|\\*)(:(\\*|([A-Za-z_]{1}[A-Za-z0-9_-]*)))*))";
	
	String ROLENAME_REGEX = NAME_REGEX;
	/**
	 * Matches comma-joined names such as "a,b", and also "a,b," with a trailing comma. The empty
	 * string matches too.
	 */
	String ROLENAME_REGEX_CSV = "(([A-Za-z_]{1}[A-Za-z0-9_-]*)+(,)?)*";

	/**
	 * Matches the empty string. Under default flags '.' does not match line terminators.
	 */
	String PW_REGEX = "(.)*"; // can be any string
	
	// Actions (permissions)
	
	String ACTION_REGEX = "(create|delete|read|write|revoke|grant|execute|all)";
	
	// Special string values
	
	String ALL_PERMISSION = "all";
	/**
	 * ALL_TYPE and ALL_RESOURCE share "*", the same label as
	 * DrasatorGenericSecurityResourceType.ALL.
	 */
	String ALL_TYPE = "*";
	String ALL_RESOURCE = "*";
	
	// Actions
	
	/**
	 * Create action
	 */
	String CREATE_PERMISSION = "create";
	/**
	 * Delete action
	 */
	String DELETE_PERMISSION = "delete";
	/**
	 * Read action
	 */
	String READ_PERMISSION = "read";
	/**
	 * Write action
	 */
	String WRITE_PERMISSION = "write";
	/**
	 * Grant action
	 */
	String GRANT_PERMISSION = "grant";
	/**
	 * Revoke action
	 */
	String REVOKE_PERMISSION = "revoke";
	/**
	 * Execute action
	 */
	String EXECUTE_PERMISSION = "execute";
	
	// Security object types
	
	/**
	 * User type
	 */
	String USER_TYPE = "user";
	/**
	 * Role type
	 */
	String ROLE_TYPE = "role";
	/**
	 * Role assignment type
	 */
	String ROLE_ASSIGNMENT_TYPE = "role-assignment";
	/**
	 * Permission type
	 */
	String PERMISSION_TYPE = "permission";
	/**
	 * Database type
	 */
	String DATABASE_TYPE = "db";
	/**
	 * Named graph type
	 */
	String NAMED_GRAPH_TYPE = "named-graph";
	/**
	 * Database metadata type
	 */
	String DATABASE_METADATA_TYPE = "metadata";
	/**
	 * Database administration type
	 */
	String DATABASE_ADMIN_TYPE = "admin";
	
	// Permission string format values

	/**
	 * Special permission first part (prefix) 
	 */
	String DRASATOR_PERMISSION_PREFIX = "drasator";
	/**
	 * Delimiter
	 */
	String PERMISSION_STRING_DELIMITER = ":";

}
