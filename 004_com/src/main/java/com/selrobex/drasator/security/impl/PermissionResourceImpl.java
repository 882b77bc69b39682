/*
 * Permission record that is also a Shiro WildcardPermission. Subject, action and object define it,
 * but the wildcard parts Shiro matches on come only from the action and the object. Its identity
 * is an IRI computed from the finished object, and equality requires the exact same class, so it
 * never equals a different resource type that has the same IRI.
 */
package com.selrobex.drasator.security.impl;

import com.selrobex.drasator.security.ActionType;
import com.selrobex.drasator.security.CoreResourceType;
import com.selrobex.drasator.security.PermissionObject;
import com.selrobex.drasator.security.PermissionResource;
import com.selrobex.drasator.security.PermissionSubject;
import com.selrobex.drasator.security.SecurityResourceType;
import com.google.common.base.Objects;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.drasator.stark.IRI;

import java.util.List;
import java.util.Set;

import org.apache.shiro.authz.permission.WildcardPermission;

/**
 * Implementation of the {@link com.selrobex.drasator.security.PermissionResource} that
 * also leverages shiro's {@link org.apache.shiro.authz.permission.WildcardPermission}.
 *
 */
final class PermissionResourceImpl extends WildcardPermission implements PermissionResource {

    private final PermissionSubject mSubject;

    private final ActionType mAction;

    private final PermissionObject mObject;

    private final IRI mID;

    private final SecurityResourceType mType;

    /**
     * Built on the first getParts call and reused after that; the constructor never sets it.
     */
    private List<Set<String>> mParts;

    PermissionResourceImpl(final PermissionSubject theSubject, final ActionType theAction, final PermissionObject theObject) {
        mSubject = theSubject;
        mAction = theAction;
        mObject = theObject;
        mType = CoreResourceType.PERMISSION;
        // Assigned last because ResourceId.id receives this partly built object, so subject,
        // action, object and type are set first.
        mID = ResourceId.id(this);
    }

    /**
     * Three parts, all lowercase: the action ("*" for ActionType.ALL), the object's type id and
     * the object's name. Example: ALL on an object named "Sales" gives ["*"], [its type id
     * lowercased], ["sales"]. The subject plays no part, so permissions for different subjects
     * produce the same parts.
     */
    protected List<Set<String>> getParts() {
        if (mParts == null) {
            mParts = Lists.<Set<String>>newArrayList(ImmutableSet.of(mAction == ActionType.ALL ? "*" : mAction.toString().toLowerCase()),
                                        ImmutableSet.of(mObject.type().id().toLowerCase()),
                                        ImmutableSet.of(mObject.name().toLowerCase()));
        }

        return mParts;
    }

    @Override
    public PermissionSubject subject() {
        return mSubject;
    }

    @Override
    public ActionType action() {
        return mAction;
    }

    @Override
    public PermissionObject object() {
        return mObject;
    }

    @Override
    public IRI id() {
        return mID;
    }

    @Override
    public SecurityResourceType type() {
        return mType;
    }

    @Override
    public String toString() {
        // Uses the string forms of subject, action and object; a named subject, for example, shows
        // as its type id and name.
        return String.format("%s:%s:%s", mSubject, mAction, mObject);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(mID);
    }

    @Override
    public boolean equals(final Object theObj) {
        if (this == theObj) {
            return true;
        }
        else if (theObj == null || getClass() != theObj.getClass()) {
            return false;
        }

        final PermissionResourceImpl aObj = (PermissionResourceImpl) theObj;

        return Objects.equal(mID, aObj.mID);
    }
}
