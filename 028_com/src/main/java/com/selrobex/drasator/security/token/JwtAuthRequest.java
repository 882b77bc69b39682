/*
 * Holds a token's subject, its group names and whether an unknown subject may be added. The realm
 * gets one from validation and builds a second, with merged roles, as the Shiro principal; its
 * toString returns the subject.
 */
package com.selrobex.drasator.security.token;

import com.google.common.collect.ImmutableSet;

public class JwtAuthRequest  {

    protected final String requestedSubject;
    protected final ImmutableSet<String> requestedGroups;
    protected final boolean mAutoAddUser;

    JwtAuthRequest(String theRequestedSubject, ImmutableSet<String> theRequestedGroups, boolean theAutoAddUser) {
        requestedGroups = theRequestedGroups;
        requestedSubject = theRequestedSubject;
        mAutoAddUser = theAutoAddUser;
    }

    public String getRequestedSubject() {
        return requestedSubject;
    }

    public ImmutableSet<String> getRequestedGroups() {
        return requestedGroups;
    }

    public boolean isAutoAddUser() {
        return mAutoAddUser;
    }

    @Override
    public String toString() {
        return requestedSubject;
    }
}
