/*
 * Holds the string constants for the admin side of the HTTP protocol: the admin resource name,
 * collection names, request parameter names and operation names. As interface fields they are
 * implicitly public, static and final. Being compile-time String constants, they are copied into
 * each class that reads them, so an edited value only takes effect in classes that are recompiled.
 */
package com.selrobex.drasator.protocols.http;

/**
 *
 * Drasator HTTP Admin Protocol constants.
 *
 */
public interface HTTPAdminProtocolConsts {
	/* ADMIN RESOURCE */
	public static final String ADMIN = "admin";
	/* COLLECTION DATABASES */
	public static final String COLLECTION_DBS = "databases";
	/* COLLECTION USERS */
	public static final String COLLECTION_USERS = "users";
	/* COLLECTION ROLES */
	public static final String COLLECTION_ROLES = "roles";
	/* COLLECTION PERMISSIONS */
	public static final String COLLECTION_PERM = "permissions";
	/* COLLECTION QUERIES */
	public static final String COLLECTION_QUERIES = "queries";
	/* PARAMETER TO */
	public static final String TO = "to";
	/* PARAMETER FROM */
	public static final String FROM = "from";
	/* FORCE PARAMETER */
	public static final String FORCE = "force";
	/* USER PARAM */
	public static final String USER = "user";
	/* ROLES PARAM */
	public static final String ROLE = "role";
	/* EFFECTIVE PERMISSIONS */
	public static final String EFFECTIVE = "effective";

	/* OPERATIONS */
	public static final String OP_COPY = "copy";
	/**
	 * Each operation value is a lowercase word, and for OP_CHANGEPWD and OP_IS_VALID it differs
	 * from the constant's name ("pwd" and "valid").
	 */
	public static final String OP_DELETE = "delete";
	public static final String OP_MIGRATE = "migrate";
	public static final String OP_OPTIMIZE = "optimize";
	public static final String OP_ONLINE = "online";
	public static final String OP_OFFLINE = "offline";
	public static final String OP_OPTIONS = "options";
	public static final String OP_BACKUP = "backup";
	public static final String OP_RESTORE = "restore";
	public static final String OP_CHANGEPWD = "pwd";
	public static final String OP_ENABLED = "enabled";
	public static final String OP_SUPERUSER = "superuser";
	public static final String OP_SHUTDOWN = "shutdown";
	public static final String OP_IS_VALID = "valid";

	public static final String STATUS = "status";
	public static final String NAME = "name";
}
