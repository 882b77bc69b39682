/*
 * Represents a permission that pairs a subject, an action and an object, and is also a Shiro
 * WildcardPermission. Shiro's implies checks therefore compare the three-part list built from the
 * action, the object type and the object name. Identity depends only on an IRI that ResourceId
 * computes from this instance when it is constructed. The resource type is always PERMISSION.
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

import java.util.List;
import java.util.Set;

import org.apache.shiro.authz.permission.WildcardPermission;
import org.openrdf.model.IRI;

/**
 * <p>Simple implementation of a permission resource</p>
 */
final class PermissionResourceImpl extends WildcardPermission implements PermissionResource {

	private final PermissionSubject mSubject;

	private final ActionType mAction;

	private final PermissionObject mObject;

	private final IRI mID;

	private final SecurityResourceType mType;

	private List<Set<String>> mParts;

	PermissionResourceImpl(final PermissionSubject theSubject, final ActionType theAction, final PermissionObject theObject) {
		mSubject = theSubject;
		mAction = theAction;
		mObject = theObject;
		mType = CoreResourceType.PERMISSION;
		// This must come after the three fields are assigned, because ResourceId derives the name
		// from this object, and toString reads those fields.
		mID = ResourceId.id(this);
	}

	@Override
	protected List<Set<String>> getParts() {
		if (mParts == null) {
			// The parts are built on first use and cached. ALL becomes Shiro's wildcard "*" and
			// every part is lowercased. For example, action READ on an object of type id "Db"
			// named "Sales" gives [read], [db], [sales]. The subject is not one of the parts, so
			// implies checks ignore it.
			mParts = Lists.newArrayList(ImmutableSet.of(mAction == ActionType.ALL ? "*" : mAction.toString().toLowerCase()),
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
		// The format is subject:action:object. The ID can be derived from this string, so changing
		// the format changes the IRIs.
		return String.format("%s:%s:%s", mSubject, mAction, mObject);
	}

	@Override
	public int hashCode() {
		// The hash is based only on the IRI, which keeps it consistent with equals.
		return Objects.hashCode(mID);
	}

	@Override
	public boolean equals(final Object theObj) {
		if (this == theObj) {
			return true;
		}
		if ((theObj == null) || (getClass() != theObj.getClass())) {
			return false;
		}

		PermissionResourceImpl aObj = (PermissionResourceImpl) theObj;

		// Two permissions are equal exactly when their derived IRIs match, whatever their field
		// objects are.
		return Objects.equal(mID, aObj.mID);
	}
}
