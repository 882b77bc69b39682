/*
 * Built-in generic resource types, each exposing its SecurityConstants label as the id that
 * GenericSecurityResourceTypeRegistry keys on. DBMS_ADMIN is the one constant the registry's
 * static block does not register.
 */
package com.selrobex.drasator.security;

/**
 * Stock Core Drasator Generic Security Resource Types
 */
public enum DrasatorGenericSecurityResourceType implements GenericSecurityResourceType {
    ALL(SecurityConstants.ALL_TYPE),
    DATABASE(SecurityConstants.DATABASE_TYPE),
    NAMED_GRAPH(SecurityConstants.NAMED_GRAPH_TYPE),
    DBMS_ADMIN(SecurityConstants.DBMS_ADMIN_TYPE),
    DATABASE_METADATA(SecurityConstants.DATABASE_METADATA_TYPE),
    DATABASE_ADMIN(SecurityConstants.DATABASE_ADMIN_TYPE);

    private final String mLabel;

    DrasatorGenericSecurityResourceType(String theLabel) {
        mLabel = theLabel;
    }

    /**
     * Returns labels such as "db" for DATABASE or "*" for ALL.
     */
    public String id() {
        return mLabel;
    }
}
