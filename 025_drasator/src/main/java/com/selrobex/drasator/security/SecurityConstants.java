package com.selrobex.drasator.security;

/**
 * <p>
 * Collection of constants used for security.
 * </p>
 */
public interface SecurityConstants {
    /**
     * The regexes below do not enforce this length bound.
     */
    int MAX_NAME_LENGTH = 64;
    String DB_RESOURCES = "db.resources";

    String REALM = "drasator";

    /*
     * Regex patterns for validating/matching Drasator resource identifiers. Permission targets may be exact matches for resources, * or segmented by
     * colon, with the final segment being either *, a name, or
     * one of the resource types one level higher. For example...
     *
     * some-user -- specific user
     * * -- every user
     * user:* -- every user
     * role:* -- every role
     * role:some-role -- a specific role
     * db:* -- any physical database
     * db:some-db-name -- a specific physical db
     * db:some-db-name:named-graph:* -- all named graphs in some db
     */

    String NAME_REGEX = "[A-Za-z_]{1}[A-Za-z0-9_\\-\\@\\.]*";

    // TODO: This should be parsed with a real parser, not a regexp
    String FULL_TARGET_REGEX = "([A-Za-z_]{1}[A-Za-z0-9_\\-\\@\\.]*|\\*|((user|role|db|named-graph|metadata|admin|\\*)(:(\\*|([A-Za-z_]{1}[A-Za-z0-9_\\-\\@\\.]*)))*))";
    /**
     * Matches a name starting with a letter or underscore, then letters, digits, "_", "-", "@" or
     * ".". For example, "my_db-1" matches but "1db" does not.
     */
    String ROLENAME_REGEX = NAME_REGEX;
    /**
     * Comma-separated role names. A trailing comma is accepted, e.g. "a,b,".
     */
    String ROLENAME_REGEX_CSV = "((" + NAME_REGEX + ")+(,)?)*";
    /**
     * Matches any characters except line terminators.
     */
    String PW_REGEX = "(.)*";
    /**
     * Must stay in step with the permission labels below and with ActionType.
     */
    String ACTION_REGEX = "(create|delete|read|write|revoke|grant|execute|all)";

    String ALL_PERMISSION = "all";
    String ALL_TYPE = "*";
    /**
     * Same value as ALL_TYPE, "*".
     */
    String ALL_RESOURCE = ALL_TYPE;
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
    String NAMED_GRAPH_TYPE = "named-graph";
    String DATABASE_METADATA_TYPE = "metadata";
    String DATABASE_ADMIN_TYPE = "admin";
    String DBMS_ADMIN_TYPE = "dbms-admin";
    String DRASATOR_PERMISSION_PREFIX = "drasator";
    /**
     * Separates target segments, e.g. "db:some-db-name".
     */
    String PERMISSION_STRING_DELIMITER = ":";

    String DBMS_SHUTDOWN = "shutdown";
}
