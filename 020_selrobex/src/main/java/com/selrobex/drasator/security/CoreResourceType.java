package com.selrobex.drasator.security;

/**
 * <p>Different types of resources that are secured through fine-grained access control.</p>
 *
 */
public enum CoreResourceType implements SecurityResourceType {

    /**
     * Represents all possible resources
     */
    ALL("*", false),
    /**
     * Represents database user resources
     */
    USER("user", false),
    /**
     * Represents database role resources
     */
    ROLE("role", false),
    /**
     * Represents role-assignment to user resources
     */
    ROLE_ASSIGNMENT("role-assignment", false),
    /**
     * Represents permission resources
     */
    PERMISSION("permission", false),
    /**
     * Represents database resources
     */
    DATABASE("db", true),
    /**
     * Represents database export resources
     */
    DATABASE_EXPORT("db-export", true),
    /**
     * Represents named graph resources
     */
    NAMED_GRAPH("named-graph", true),
    /**
     * Represents data source resources
     */
    DATA_SOURCE("data-source", false),
    /**
     * Represents virtual graph resources
     */
    VIRTUAL_GRAPH("virtual-graph", false),
    /**
     * Represents administration-related resources
     */
    DBMS_ADMIN("dbms-admin", false),
    /**
     * Represents database metadata-related resources
     */
    DATABASE_METADATA("metadata", true),
    /**
     * Represents database administration-related resources
     */
    DATABASE_ADMIN("admin", true),
    /**
     * Represents database modeling-related resources
     */
    DATABASE_MODELING("modeling", true),
    /**
     * Represents stored query resources
     */
    STORED_QUERY("stored-query", true),
    /**
     * Represents cache resources
     */
    CACHE("cache", true),
    /**
     * Represents cache target resources
     */
    CACHE_TARGET("cache-target", true),
    /**
     * Represent stored sensitive properties
     */
    SENSITIVE_PROPERTIES("sensitive-properties", true),
    /**
     * Represent entity resolution
     */
    ENTITY_RESOLUTION("entity-resolution", true);

    private final String mLabel;
    /**
     * The flag returned by isDatabaseType. It is true for db, db-export, named-graph, metadata,
     * admin, modeling, stored-query, cache, cache-target, sensitive-properties and
     * entity-resolution.
     */
    private final boolean mDatabaseType;

    private CoreResourceType(final String theLabel, final boolean theDatabaseType) {
        mLabel = theLabel;
        mDatabaseType = theDatabaseType;
    }

    @Override
    public String id() {
        // The label is the id. For example, NAMED_GRAPH gives "named-graph", and fromString maps
        // that label back to the constant.
        return mLabel;
    }

    @Override
    public boolean isDatabaseType() {
        return mDatabaseType;
    }

    /**
     * <p>Return the {@link CoreResourceType} representation of the given {@code text}.</p>
     *
     * @param text the string representation of the {@link CoreResourceType}
     * @return the {@link CoreResourceType} representation of {@code text}, or {@code null} if there is none
     */
    public static CoreResourceType fromString(String text) {
        // A null argument gives null instead of throwing, as does any text that matches no label.
        if (text != null) {
            for (CoreResourceType b : CoreResourceType.values()) {
                // Matches labels case-insensitively, not constant names. "DB" and "db" both give
                // DATABASE, "*" gives ALL, and "DATABASE" gives null.
                if (text.equalsIgnoreCase(b.mLabel)) {
                    return b;
                }
            }
        }
        return null;
    }
}
