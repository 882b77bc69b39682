/*
 * Gathers the string names used to build and read administrative HTTP requests and responses: path
 * words for collections and operations, query parameter names, property keys in posted option
 * data, response field names, health check names and one transaction header. Every field is an
 * implicitly public static final String literal, so each is a compile-time constant copied into
 * any class that uses it, and changing a value means recompiling those classes too.
 */
package com.selrobex.drasator.protocols.http;

/**
 * HTTP administrative request constants for currently supported API
 * 
 */
public interface HTTPAdminProtocolConsts {
	
	/* GENERAL */

    public static final String ADMIN = "admin";

	/* COLLECTIONS */

	public static final String COLLECTION_DBS = "databases";

	public static final String COLLECTION_USERS = "users";
	public static final String COLLECTION_ROLES = "roles";
	public static final String COLLECTION_PERM = "permissions";
	public static final String COLLECTION_QUERIES = "queries";
	public static final String COLLECTION_FUNCTIONS = "functions";

	/* QUERY PARAMS */

	public static final String STORED = "stored";
	public static final String TO = "to";
	public static final String FROM = "from";
	public static final String FORCE = "force";

	public static final String USER = "user";
	public static final String ROLE = "role";

	public static final String EFFECTIVE = "effective";

	/* OPERATIONS and/or COMMAND TYPES */

	public static final String OP_DELETE = "delete";
	public static final String OP_OPTIMIZE = "optimize";
	public static final String OP_ONLINE = "online";
	public static final String OP_OFFLINE = "offline";
	public static final String OP_OPTIONS = "options";
	public static final String OP_DATABASE = "database";
	public static final String OP_BACKUP = "backup";
	public static final String OP_BACKUP_ALL = "backup_all";
	public static final String OP_RESTORE = "restore";
	public static final String OP_RESTORE_ALL = "restore_all";
	public static final String OP_REPAIR = "repair";

	public static final String OP_CHANGEPWD = "pwd";
	public static final String OP_ENABLED = "enabled";
	public static final String OP_SUPERUSER = "superuser";

    public static final String OP_SHUTDOWN = "shutdown";
	public static final String OP_IS_VALID = "valid";

    /* OPTIONS POST DATA PROPERTIES */
    
    public static final String KEY_ENABLED = "enabled";
	public static final String KEY_SUPERUSER = "superuser";
	public static final String KEY_ROLES = "roles";
	public static final String KEY_PERMISSIONS = "permissions";
	public static final String KEY_USERNAME = "username";
	public static final String KEY_PASSWORD = "password";
	public static final String KEY_ROLENAME = "rolename";

	/* RESPONSE MODEL */

	public static final String STATUS = "status";
	public static final String NAME = "name";

	/* HEALTH CHECK DETAILS */

	public static final String HEALTH_CHECK = "healthcheck";
	public static final String ALIVE_CHECK = "alive";

	/* HTTP Headers */

	public static final String HEADER_ADMIN_TX = "SD-Admin-TxId";
}
