/*
 * Gathers the string names the HTTP admin protocol is built from: admin resource collections,
 * request parameters, operation names, JSON payload keys, checkpoint sub-commands and payload
 * fields, the health, diagnostics, logs and usage endpoints, and one header. Every field of an
 * interface is implicitly public, static and final, and each one here is a compile-time constant.
 * Code that uses one therefore gets the value copied in when it is compiled, and must be
 * recompiled when a value changes.
 */
package com.selrobex.drasator.protocols.http;

public interface HTTPAdminProtocolConsts {

	/* resources */
	String ADMIN = "admin";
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

	/* param names */
	String STORED = "stored";
	String TO = "to";
	String FROM = "from";
	String FORCE = "force";
	String ALL = "all";
	String USER = "user";
	String ROLE = "role";
	String EFFECTIVE = "effective";

	/* operation names */
	String OP_DELETE = "delete";
	String OP_OPTIMIZE = "optimize";
	String OP_ONLINE = "online";
	String OP_OFFLINE = "offline";
	String OP_OPTIONS = "options";
	String OP_RENAME = "rename";
	String OP_BACKUP = "backup";
	String OP_BACKUP_ALL = "backup_all";
	String OP_RESTORE = "restore";
	String OP_CHECKPOINT = "checkpoint";	
	String OP_REPAIR = "repair";
	String OP_VERIFY = "verify";
	String OP_TXLOG = "txlog";
	String OP_CHECK = "check";
	String OP_CHANGEPWD = "pwd";
	String OP_ENABLED = "enabled";
	String OP_SUPERUSER = "superuser";
	String OP_AUTO_CREATED = "auto_created";
	String OP_SHUTDOWN = "shutdown";
	String OP_IS_VALID = "valid";
	/**
	 * Shares the value "list" with CHECKPOINT_LIST, so a plain string comparison cannot tell these
	 * two names apart; the same holds for OP_RESTORE and CHECKPOINT_RESTORE, which are both
	 * "restore".
	 */
	String OP_DETAILED_LIST = "list";

	/* http payload keys */

	String KEY_ENABLED = "enabled";
	String KEY_SUPERUSER = "superuser";
	String KEY_AUTO_CREATED = "auto_created";
	String KEY_ROLES = "roles";
	String KEY_PERMISSIONS = "permissions";
	String KEY_USERNAME = "username";
	String KEY_PASSWORD = "password";
	String KEY_PASSWORD_HASH = "passwordHash";
	String KEY_SHA1_HASH = "sha1";
	String KEY_CURRENT_PASSWORD = "current_password";
	String KEY_ROLENAME = "rolename";
	String KEY_PW_TIME_CHANGED_TIME = "pwchangedtime";
	String KEY_PLAN = "plan";
	String KEY_VERBOSE = "verbose";
	String KEY_MOVE = "move";
	String STATUS = "status";	
	String NAME = "name";

	/* sub-commands */

	String CHECKPOINT_LIST = "list";
	String CHECKPOINT_CREATE = "create";
	String CHECKPOINT_RESTORE = "restore";

	/* payload information */

	String CHECKPOINT_DATABASE = "database";
	String CHECKPOINT_DESCRIPTION = "description";

	/* healthcheck API */
	String HEALTH_CHECK = "healthcheck";
	String ALIVE_CHECK = "alive";

	String DIAGNOSTICS = "diagnostics";
	
	String LOGS = "logs";
	
	/* usage API */
	String SDU_USAGE = "sdu-usage";
	/**
	 * Built from SDU_USAGE by concatenation, giving "sdu-usage/summary"; as a constant expression
	 * it is still inlined like the rest.
	 */
	String SDU_USAGE_SUMMARY = SDU_USAGE + "/summary";
	
	/* headers */
	
	String HEADER_ADMIN_TX = "SD-Admin-TxId";
}
