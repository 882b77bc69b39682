package com.selrobex.drasator.security;

import com.google.common.base.Preconditions;

import java.util.regex.Pattern;

public interface SecurityConstants {

	/**
	 * Maximum length of any principal name
	 */
	int MAX_NAME_LENGTH = 4095;

	/**
	 * Maximum number of characters for a database name.
	 */
	int MAX_DB_NAME_LENGTH = 64;

	/**
	 * The default realm name that is used in the login module and when outputting the WWW auth challenge.
	 */
	String REALM = "drasator";

	/**
	 * The realm used for principals that are used to login to a Drasator Cluster.
	 */
	String CLUSTER_REALM = "pack";

	/**
	 * The reserved username for the cluster admin principal.
	 */
	String CLUSTER_ADMIN_NAME = "zkadmin";

    /**
     * The session attribute holding the original user name when the client was authenticated elsewhere.
     */
    String ORIGINAL_USER_ATTRIBUTE = "original.user";

	/**
	 * A string representing a regular expression for the valid principal naming.
	 */
	String NAME_REGEX_STR = "^[A-Za-z0-9_]{1}[A-Za-z0-9_/\\-\\@\\.\\+]*$";
	Pattern NAME_REGEX = Pattern.compile(NAME_REGEX_STR);

	/**
	 * Role names have the same restrictions as other principal names currently.
	 */
	String ROLENAME_REGEX_STR = NAME_REGEX_STR;

	String PW_REGEX = "(.)*";

	String ACTION_REGEX = "(create|delete|read|write|revoke|grant|execute|all)";

	String RESOURCE_NAME_REGEX_STR = "^\\*$|^[A-Za-z0-9_]{1}[A-Za-z0-9_/#\\-\\@\\.\\+:\\\\]*$";

	String ALL_PERMISSION = "all";
	String ALL_TYPE = "*";
	String ALL_SUBJECTS = "*";
	String ALL_RESOURCE = "*";

	String CREATE_PERMISSION = "create";
	String DELETE_PERMISSION = "delete";
	String READ_PERMISSION = "read";
	String WRITE_PERMISSION = "write";
	String GRANT_PERMISSION = "grant";
	String REVOKE_PERMISSION = "revoke";
	String EXECUTE_PERMISSION = "execute";

	String USER_TYPE = "user";
	String ROLE_TYPE = "role";
	String ROLE_ASSIGNMENT_TYPE = "role-assignment";
	String PERMISSION_TYPE = "permission";

	String DATABASE_TYPE = "db";
	String DATABASE_EXPORT_TYPE = "db-export";
	String NAMED_GRAPH_TYPE = "named-graph";
	String DATABASE_METADATA_TYPE = "metadata";
	String STORED_QUERY_TYPE = "stored-query";

	/**
	 * Specifies values similar to DBMS_ADMIN_TYPE, but it is specific to the database.
	 */
	String DATABASE_ADMIN_TYPE = "admin";

	/**
	 * Used to specify organization level permissions that are not related to a particular database.
	 */
	String DBMS_ADMIN_TYPE = "dbms-admin";

	/**
	 * Used for creating permissions for dynamic data sources.
	 */
	String DATA_SOURCE_TYPE = "data-source";

	/**
	 * Used for creating permissions for virtual graphs.
	 */
	String VIRTUAL_GRAPH_TYPE = "virtual-graph";

	String CACHE_TYPE = "cache";

	String CACHE_TARGET_TYPE = "cache-target";

	String DRASATOR_PERMISSION_PREFIX = "drasator";

	String PERMISSION_STRING_DELIMITER = ":";

	//Reserved flags used in checking some functions, all lowercase
	String DBMS_SHUTDOWN = "shutdown";
        String DBMS_SET_PROPERTY = "set-property";
	String DBMS_LOGS = "logs";
	String DBMS_SYSTEM = "system";
	String DBMS_BACKUP_ALL = "backup-all";
	String DBMS_METRICS = "metrics";

	/**
	 * A type used to identify read-only operations.
	 */
	String READ_ONLY = "read-only";

	/**
	 * Permission to access sensitive properties.
	 */
	String SENSITIVE_PROPERTIES_TYPE = "sensitive-properties";

	/**
	 * Permission to access predicates associated with entity resolution.
	 */
	String ENTITY_RESOLUTION_TYPE = "entity-resolution";

	/**
	 * Permission for database modeling.
	 */
	String DATABASE_MODELING_TYPE = "modeling";

	/**
	 * Delimiters used between parts of internal names.
	 */
	char PART_DELIMITER = '\\';

	char SUB_PART_DELIMITER = '|';

	/**
	 * The name of a session attribute as a value under which the current session
	 * password is stored.
	 */
	String PASSWORD_SESSION_KEY = "PASSWORD_SESSION_KEY";

	/**
	 * <p>Utilities for dealing with names in Drasator security.</p>
	 */
	public static final class Names {

		/**
		 * <p>Asserts that the supplied {@code theUserName} is a valid username in drasator: {@code *} or a name
		 * matching {@link #NAME_REGEX}.</p>
		 *
		 * @throws NullPointerException     if {@code theUserName} is {@code null}
		 * @throws IllegalArgumentException if {@code theUserName} is not a valid name
		 */
		public static void assertValidUserName(String theUserName) {
			assertValidUserName(theUserName, NAME_REGEX);
		}

		/**
		 * <p>Asserts that the supplied {@code theUserName} is a valid username in drasator.</p>
		 *
		 * @param theUserName    the username
		 * @param thePattern     the regex used to check the username
		 * @throws NullPointerException     if {@code theUserName} is {@code null}
		 * @throws IllegalArgumentException if {@code theUserName} is not a valid name
		 */
		public static void assertValidUserName(String theUserName, Pattern thePattern) {

			Preconditions.checkNotNull(theUserName);

			if (!theUserName.equals(ALL_SUBJECTS) && !thePattern.matcher(theUserName).matches()) {
				throw new IllegalArgumentException();
			}
		}

		/**
		 * <p>Asserts that the supplied {@code theRoleName} is a valid role name in drasator.</p>
		 *
		 * @param theRoleName the role name
		 * @throws NullPointerException     if {@code theRoleName} is {@code null}
		 * @throws IllegalArgumentException if {@code theRoleName} is not a valid name
		 */
		public static void assertValidRoleName(String theRoleName) {
			Preconditions.checkNotNull(theRoleName);
			if (!theRoleName.equals(ALL_SUBJECTS) && !NAME_REGEX.matcher(theRoleName).matches()) {
				throw new IllegalArgumentException();
			}
		}
	}
}
