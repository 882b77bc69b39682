package com.selrobex.drasator.security;

/**
 * The core set of components that can be protected with permissions. Extensions could add their own resources with permissions.
 */
public enum CoreResourceType implements SecurityResourceType {
    /**
     * The label "*" covers every resource type; fromString("*") returns this constant.
     */
    ALL("*"),

    USER("user"),
    ROLE("role"),

    ROLE_ASSIGNMENT("role-assignment"),

    /**
     * A permission on a permission.
     */
    PERMISSION("permission"),

    DATABASE("db"),
    NAMED_GRAPH("named-graph"),
    DATA_SOURCE("data-source"),
    VIRTUAL_GRAPH("virtual-graph"),

    DBMS_ADMIN("dbms-admin"),

    DATABASE_METADATA("metadata"),

    DATABASE_ADMIN("admin"),

    SENSITIVE_PROPERTIES("sensitive-properties");

    private final String mLabel;

    CoreResourceType(String theLabel) {
        mLabel = theLabel;
    }

    @Override
    public String id() {
        return mLabel;
    }

    /**
     * Looks up by label, not constant name, ignoring case: "DB" gives DATABASE, but "DATABASE",
     * null or unknown text give null.
     */
    public static CoreResourceType fromString(final String text) {

        if (text != null) {

            for (CoreResourceType b : CoreResourceType.values()) {

                if (text.equalsIgnoreCase(b.mLabel)) {

                    return b;

                }

            }

        }

        return null;

    }

}
