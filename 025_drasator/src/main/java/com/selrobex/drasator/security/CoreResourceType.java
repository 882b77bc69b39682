/*
 * Lists the built-in resource types user, role, role-assignment and permission. Each constant's
 * label serves as both its toString and its SecurityResourceType id.
 */
package com.selrobex.drasator.security;

/**
 * Core Resource types.
 */
public enum CoreResourceType implements SecurityResourceType {
    USER(SecurityConstants.USER_TYPE),
    ROLE(SecurityConstants.ROLE_TYPE),
    ROLE_ASSIGNMENT(SecurityConstants.ROLE_ASSIGNMENT_TYPE),
    PERMISSION(SecurityConstants.PERMISSION_TYPE);


    CoreResourceType(String theLabel) {
        mLabel = theLabel;
    }

    private final String mLabel;

    public String toString() {
        return mLabel;
    }

    @Override
    public String id() {
        return mLabel;
    }

    /**
     * Matches without regard to case and returns null for null or unknown text; for example "Role"
     * yields ROLE, while "roles" yields null.
     */
    public static CoreResourceType fromString(String text) {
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
