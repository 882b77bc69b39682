/*
 * String constants for the admin side of the HTTP protocol: resource path segments, parameter and
 * operation names, JSON keys, and the header that carries an admin transaction id. As interface
 * fields, every value is implicitly public, static and final.
 */
package com.selrobex.drasator.protocols.http;

public interface HTTPAdminProtocolConsts {

	// paths consts

	/**
	 * Root-level resource path
	 */
	String ADMIN = "admin";

	/**
	 * Root-level resource path
	 */
	String COLLECTION_DBS = "databases";

	/**
	 * Root-level resource path
	 */
	String COLLECTION_USERS = "users";

	/**
	 * Root-level resource path
	 */
	String COLLECTION_ROLES = "roles";

	/**
	 * Under user/role/db resources
	 */
	String COLLECTION_PERM = "permissions";

	String COLLECTION_QUERIES = "queries";

	String COLLECTION_FUNCTIONS = "functions";

	// parameters

	String STORED = "stored";

	String TO = "to";

	String FROM = "from";

	String FORCE = "force";

	String USER = "user";

	String ROLE = "role";

	String EFFECTIVE = "effective";

	/**
	 * The OP_ names don't always match their values: OP_CHANGEPWD is "pwd" and OP_IS_VALID is
	 * "valid", so a value can't be guessed from its name.
	 */
	String OP_COPY = "copy";
	String OP_DELETE = "delete";
	String OP_OPTIMIZE = "optimize";
	String OP_ONLINE = "online";
	String OP_OFFLINE = "offline";
	String OP_OPTIONS = "options";
	String OP_BACKUP = "backup";
	String OP_RESTORE = "restore";
	String OP_REPAIR = "repair";
	String OP_CHANGEPWD = "pwd";
	String OP_ENABLED = "enabled";
	String OP_SUPERUSER = "superuser";
	String OP_SHUTDOWN = "shutdown";
	String OP_IS_VALID = "valid";

	/**
	 * KEY_ENABLED, KEY_SUPERUSER, KEY_ROLES and KEY_PERMISSIONS have the same strings as
	 * OP_ENABLED, OP_SUPERUSER, COLLECTION_ROLES and COLLECTION_PERM, so the raw string alone
	 * doesn't tell which constant was meant.
	 */
	String KEY_ENABLED = "enabled";
	String KEY_SUPERUSER = "superuser";
	String KEY_ROLES = "roles";
	String KEY_PERMISSIONS = "permissions";
	String KEY_USERNAME = "username";
	String KEY_PASSWORD = "password";
	String KEY_ROLENAME = "rolename";

	String STATUS = "status";
	String NAME = "name";

	String HEALTH_CHECK = "healthcheck";

	/**
	 * Header name for the transaction of admin operations.
	 */
	String HEADER_ADMIN_TX = "SD-Admin-TxId";
}
