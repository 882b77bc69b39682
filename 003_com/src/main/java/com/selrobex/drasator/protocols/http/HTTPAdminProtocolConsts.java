/*
 * Gathers the string literals of the admin side of the HTTP protocol in one interface, so every
 * class that implements or refers to it uses the same spellings. Each field is implicitly public,
 * static and final, and changing a value here changes it for all of those classes at once. Several
 * constants share one value, so a string alone does not tell which constant produced it.
 */
package com.selrobex.drasator.protocols.http;

public interface HTTPAdminProtocolConsts {

	String ADMIN = "admin";

	/**
	 * The collection names are lowercase words, and the multi-word ones are joined with
	 * underscores, as in "config_properties" and "filekey_list".
	 */
	String COLLECTION_DBS = "databases";
	String COLLECTION_USERS = "users";
	String COLLECTION_ROLES = "roles";
	String COLLECTION_PERM = "permissions";
	String COLLECTION_QUERIES = "queries";
	String COLLECTION_FUNCTIONS = "functions";
	String COLLECTION_SERVER_PROPERTIES = "properties";
	String COLLECTION_CONFIG_PROPERTIES = "config_properties";
	String COLLECTION_FILEKEY_LIST = "filekey_list";
	String COLLECTION_CHECKPOINTS = "checkpoints";
	String COLLECTION_PROCESSES = "processes";

	String STORED = "stored";
	String TO = "to";
	String FROM = "from";
	String FORCE = "force";
	String ALL = "all";
	String USER = "user";
	String ROLE = "role";
	String EFFECTIVE = "effective";

	String OP_DELETE = "delete";
	String OP_OPTIMIZE = "optimize";
	String OP_ONLINE = "online";
	String OP_OFFLINE = "offline";
	String OP_OPTIONS = "options";

	/**
	 * OP_DATABASE and CHECKPOINT_DATABASE are both "database", and OP_RESTORE and
	 * CHECKPOINT_RESTORE are both "restore", so code that matches on one of these strings also
	 * matches the other.
	 */
	String OP_DATABASE = "database";
	String OP_BACKUP = "backup";
	String OP_BACKUP_ALL = "backup_all";
	String OP_RESTORE = "restore";

	String OP_CHECKPOINT = "checkpoint";

	String OP_REPAIR = "repair";
	String OP_VERIFY = "verify";

	String OP_ENCRYPTION = "encryption";
	/**
	 * Unlike the lowercase words around them, these two values are uppercase and joined with
	 * hyphens.
	 */
	String ENCRYPTION_PASSPHRASS = "X-ACCESS-PASSPHRASE";
	String ENCRYPTION_NEW_PASSPHRASS = "X-NEW-PASSPHRASE";
	String ENCRYPTION_DATAKEYS = "encrypt_data_keys";
	String ENCRYPTION_DATA = "encrypt_data";


	String OP_CHANGEPWD = "pwd";
	String OP_ENABLED = "enabled";
	String OP_SUPERUSER = "superuser";
	String OP_SHUTDOWN = "shutdown";
	String OP_IS_VALID = "valid";
	String OP_DETAILED_LIST = "list";

	// body parameter key names
	String KEY_ENABLED = "enabled";
	/**
	 * KEY_ROLES and KEY_PERMISSIONS hold the same values as COLLECTION_ROLES and COLLECTION_PERM,
	 * and KEY_ENABLED holds the same value as OP_ENABLED.
	 */
	String KEY_SUPERUSER = "superuser";
	String KEY_ROLES = "roles";
	String KEY_PERMISSIONS = "permissions";

	String KEY_USERNAME = "username";
	String KEY_PASSWORD = "password";
	String KEY_PASSWORD_HASH = "passwordHash";
	String KEY_SHA1_HASH = "sha1";
	String KEY_ROLENAME = "rolename";
	String KEY_PW_TIME_CHANGED_TIME = "pwchangedtime";
	String KEY_PLAN = "plan";
	String KEY_VERBOSE = "verbose";

	String STATUS = "status";
	String NAME = "name";

	/**
	 * CHECKPOINT_LIST has the same value, "list", as OP_DETAILED_LIST.
	 */
	String CHECKPOINT_LIST = "list";
	String CHECKPOINT_CREATE = "create";
	String CHECKPOINT_RESTORE = "restore";
	String CHECKPOINT_DATABASE = "database";
	String CHECKPOINT_DESCRIPTION = "description";

	String HEALTH_CHECK = "healthcheck";
	String ALIVE_CHECK = "alive";

	String DIAGNOSTICS = "diagnostics";
	
	/**
	 * This is mixed-case and hyphenated and starts with "SD-", like the header values in
	 * HTTPProtocolConsts.
	 */
	String HEADER_ADMIN_TX = "SD-Admin-TxId";

}
