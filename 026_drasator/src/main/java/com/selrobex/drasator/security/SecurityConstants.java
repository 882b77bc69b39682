package com.selrobex.drasator.security;

import com.google.common.base.Preconditions;

import java.util.regex.Pattern;

/**
 * <p>Five types of objects exist in the Drasator security model: users, roles, user-role assignments, resources, and
 * access rights.  Users and roles can be thought of as the <i>subjects</i> in the model insomuch as they are assigned
 * the rights and permissions that determine the access that a user has to any resource managed by the server.  Each
 * access right defines a particular kind of permission (e.g. create, read, write, delete, or grant) <i>on</i> a
 * particular resource.</p>
 */
public interface SecurityConstants {

	/**
	 * The maximum length of a resource part name.
	 */
	public static final int MAX_NAME_LENGTH = 64;

	/**
	 * Not referenced by the other constants or checks in this interface.
	 */
	public static final String DB_RESOURCES = "db.resources";

	/**
	 * The Realm for database authentication servers
	 */
	public static final String REALM = "drasator";

	/**
	 * The Su part.
	 */
	public static final String SU = "superdog";

	/**
	 * The Name regex.
	 */
	public static final String NAME_REGEX_STR = "[A-Za-z_]{1}[A-Za-z0-9_\\-\\@\\.]*";

	/**
	 * Compiled once and used with matches(), so the whole name must fit. "alice.b@x" and "_r-1"
	 * pass; "1abc" and "" fail.
	 */
	public static final Pattern NAME_REGEX = Pattern.compile(NAME_REGEX_STR);

	/**
	 * Resource names consist of one or two parts separated by a backslash.
	 */
	public static final Pattern RESOURCE_NAME_REGEX = Pattern.compile("[^\\\\]+(\\\\[^\\\\]+)?");

	/**
	 * Accepts a bare name, "*", or a type with any number of ":name" or ":*" steps, such as
	 * "db:myDb" or "user:*". Only the typed form may take a trailing "\part". Types outside this
	 * list, such as "dbms-admin", only pass if they match the bare-name form.
	 */
	public static final String FULL_TARGET_REGEX_STR = "(" + NAME_REGEX_STR + "|\\*|((user|role|db|named-graph|metadata|admin|\\*)(:(\\*|(" + NAME_REGEX_STR + ")))*)(\\\\[^\\\\]+)?)";

	/**
	 * Role names follow the same rule as user names.
	 */
	public static final String ROLENAME_REGEX_STR = NAME_REGEX_STR;

	/**
	 * Accepts "a,b,c", a trailing comma as in "a,b,", and the empty string.
	 */
	public static final String ROLENAME_REGEX_CSV = "((" + ROLENAME_REGEX_STR + ")+(,)?)*";

	/**
	 * The Password regex.
	 */
	public static final String PW_REGEX = "(.)*";

	/**
	 * The Action regex.
	 */
	public static final String ACTION_REGEX = "(create|delete|read|write|revoke|grant|execute|all)";

	/**
	 * The All permission.
	 */
	public static final String ALL_PERMISSION = "all";

	/**
	 * <p>
	 * Wildcard used for resource types.
	 * </p>
	 *
	 */
	public static final String ALL_TYPE = "*";

	/**
	 * <p>
	 * Wildcard used for resource names
	 * </p>
	 *
	 */
	public static final String ALL_RESOURCE = "*";

	/**
	 * The Create permission.
	 */
	public static final String CREATE_PERMISSION = "create";

	/**
	 * The Delete permission.
	 */
	public static final String DELETE_PERMISSION = "delete";

	/**
	 * The Read permission.
	 */
	public static final String READ_PERMISSION = "read";

	/**
	 * The Write permission.
	 */
	public static final String WRITE_PERMISSION = "write";

	/**
	 * The Grant permission.
	 */
	public static final String GRANT_PERMISSION = "grant";

	/**
	 * <p>
	 * Permission for revoking permissions.
	 * </p>
	 *
	 */
	public static final String REVOKE_PERMISSION = "revoke";

	/**
	 * <p>
	 * Permission for executing code.
	 * </p>
	 *
	 */
	public static final String EXECUTE_PERMISSION = "execute";

	/**
	 * <p>
	 * Resource type for users.
	 * </p>
	 *
	 */
	public static final String USER_TYPE = "user";

	/**
	 * <p>
	 * Resource type for roles.
	 * </p>
	 *
	 */
	public static final String ROLE_TYPE = "role";

	/**
	 * <p>
	 * Resource type for role assignments.
	 * </p>
	 *
	 */
	public static final String ROLE_ASSIGNMENT_TYPE = "role-assignment";

	/**
	 * <p>
	 * Resource type for permissions
	 * </p>
	 *
	 */
	public static final String PERMISSION_TYPE = "permission";

	/**
	 * <p>
	 * Resource type for databases
	 * </p>
	 *
	 */
	public static final String DATABASE_TYPE = "db";

	/**
	 * <p>
	 * Resource type for named graphs (in a database)
	 * </p>
	 *
	 */
	public static final String NAMED_GRAPH_TYPE = "named-graph";

	/**
	 * <p>
	 * Resource type for database metadata
	 * </p>
	 *
	 */
	public static final String DATABASE_METADATA_TYPE = "metadata";

	/**
	 * <p>
	 * Resource type for admin resources associated with a database
	 * </p>
	 *
	 */
	public static final String DATABASE_ADMIN_TYPE = "admin";

	/**
	 * <p>
	 * Resource type for admin resources associated with the DMBS.
	 * </p>
	 *
	 */
	public static final String DBMS_ADMIN_TYPE = "dbms-admin";

	/**
	 * <p>
	 * Prefix on names used to identify permissions in our security system.
	 * </p>
	 *
	 */
	public static final String DRASATOR_PERMISSION_PREFIX = "drasator";

	/** delimiter between strings in serialized forms as with toString */
	public static final String PERMISSION_STRING_DELIMITER = ":";

	/** Permission to shut down Drasator */
	public static final String DBMS_SHUTDOWN = "shutdown";

	/** Separates parts of resource names */
	public static final char PART_DELIMITER = '\\';

	/** Separates sub-parts of resource names */
	public static final char SUB_PART_DELIMITER = '|';

	/**
	 * Validation checks for names.
	 */
	public static final class Names {

		/**
		 * A null name throws NullPointerException. "*" is accepted as a wildcard before the regex
		 * is tried. Failures throw IllegalArgumentException with no message.
		 */
		public static void assertValidUserName(final String theUserName) {
			Preconditions.checkNotNull(theUserName);
			if (!"*".equals(theUserName) && !NAME_REGEX.matcher(theUserName).matches()) {
				throw new IllegalArgumentException();
			}
		}

		/**
		 * Same rule as user names.
		 */
		public static void assertValidRoleName(final String theRoleName) {
			Preconditions.checkNotNull(theRoleName);
			if (!"*".equals(theRoleName) && !NAME_REGEX.matcher(theRoleName).matches()) {
				throw new IllegalArgumentException();
			}
		}

		/**
		 * "*" is accepted explicitly, although it also matches the resource pattern.
		 */
		public static void assertValidResourceName(final String theResourceName) {
			Preconditions.checkNotNull(theResourceName);
			if (!"*".equals(theResourceName) && !RESOURCE_NAME_REGEX.matcher(theResourceName).matches()) {
				throw new IllegalArgumentException();
			}
		}
	}
}
