/*
 * Exposes the security limits granted by the license: whether users and roles may be edited, and
 * how many of each are allowed. The constructor reads all four values from the injected
 * DrasatorLicense once and stores them in final primitive fields. Each getter therefore returns
 * the value held at construction. Guice shares one instance as a singleton.
 */
package com.selrobex.drasator.security;

import com.selrobex.drasator.DrasatorLicense;
import com.selrobex.drasator.metadata.InfoProperty;
import com.google.inject.Inject;
import com.google.inject.Singleton;

@Singleton
public final class SecurityLicenseLimit implements SecurityLimit {

    /**
     * Each key names a typed license entry, here a Boolean under security.users.editable, that the
     * constructor reads through getData.
     */
    public static InfoProperty<Boolean> USERS_EDITABLE = DrasatorLicense.property("security.users.editable", Boolean.class);

    public static InfoProperty<Boolean> ROLES_EDITABLE = DrasatorLicense.property("security.roles.editable", Boolean.class);

    public static InfoProperty<Integer> USERS_LIMIT = DrasatorLicense.property("security.users.limit", Integer.class);

    public static InfoProperty<Integer> ROLES_LIMIT = DrasatorLicense.property("security.roles.limit", Integer.class);


    private final boolean mUsersEditable;
    private final boolean mRolesEditable;

    private final int mUsersLimit;
    private final int mRolesLimit;

    @Inject
    SecurityLicenseLimit(DrasatorLicense theLicense) {
        mUsersEditable = theLicense.getData(USERS_EDITABLE);
        mRolesEditable = theLicense.getData(ROLES_EDITABLE);

        mUsersLimit = theLicense.getData(USERS_LIMIT);
        mRolesLimit = theLicense.getData(ROLES_LIMIT);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isUsersEditable() {
        return mUsersEditable;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getUsersLimit() {
        return mUsersLimit;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isRolesEditable() {
        return mRolesEditable;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getRolesLimit() {
        return mRolesLimit;
    }
}
