/*
 * Reads the user and role editability flags and count limits from the license once, in the
 * constructor, and returns them unchanged from the SecurityLimit getters. As a Guice singleton, it
 * is created once per injector, so the license is read once per injector.
 */
package com.selrobex.drasator.security.index;

import com.selrobex.drasator.DrasatorLicense;
import com.selrobex.drasator.metadata.InfoProperty;
import com.selrobex.drasator.security.SecurityLimit;
import com.google.inject.Inject;
import com.google.inject.Singleton;

@Singleton
final class SecurityLicenseLimit implements SecurityLimit {

    /**
     * Property descriptors looked up by key in the license; the class passed with each key sets
     * the type that getData returns for it.
     */
    private static InfoProperty<Boolean> USERS_EDITABLE = DrasatorLicense.property("security.users.editable", Boolean.class);
    private static InfoProperty<Boolean> ROLES_EDITABLE = DrasatorLicense.property("security.users.editable", Boolean.class);
    private static InfoProperty<Integer> USERS_LIMIT = DrasatorLicense.property("security.users.limit", Integer.class);
    private static InfoProperty<Integer> ROLES_LIMIT = DrasatorLicense.property("security.roles.limit", Integer.class);

    private final boolean mUsersEditable;
    private final boolean mRolesEditable;
    private final int mUsersLimit;
    private final int mRolesLimit;


    @Inject
    SecurityLicenseLimit(final DrasatorLicense theLicense) {
        // The fields are primitives, so each Boolean or Integer from getData is unboxed here. A
        // null value from the license would throw NullPointerException during construction.
        mUsersEditable = theLicense.getData(USERS_EDITABLE);
        mRolesEditable = theLicense.getData(ROLES_EDITABLE);
        mUsersLimit = theLicense.getData(USERS_LIMIT);
        mRolesLimit = theLicense.getData(ROLES_LIMIT);
    }

    @Override
    public boolean isUsersEditable() {
        return mUsersEditable;
    }

    @Override
    public int getUsersLimit() {
        return mUsersLimit;
    }

    @Override
    public boolean isRolesEditable() {
        return mRolesEditable;
    }

    @Override
    public int getRolesLimit() {
        return mRolesLimit;
    }
}
