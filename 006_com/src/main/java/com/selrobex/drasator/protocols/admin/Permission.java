/*
 * Value object for one permission grant: a user, an action, and a resource given by type and name.
 * equals and hashCode cover all four fields.
 */
package com.selrobex.drasator.protocols.admin;

import com.selrobex.drasator.security.ActionType;
import com.selrobex.drasator.security.SecurityResourceType;
import com.google.common.base.Objects;

public final class Permission{

	private final String mResourceName;
	private final SecurityResourceType mResourceType;
	private final String mUsername;
	private final ActionType mActionType;

    /**
     * The argument order (user, action, resource type, resource name) differs from the field
     * declaration order; toString prints the fields in this argument order.
     */
    public Permission(final String theUsername, final ActionType theActionType, final SecurityResourceType theResourceType, final String theResourceName) {
        mUsername = theUsername;
        mActionType = theActionType;
        mResourceType = theResourceType;
        mResourceName = theResourceName;
    }

	public ActionType getActionType() {
		return mActionType;
	}

	public String getResourceName() {
		return mResourceName;
	}

	public SecurityResourceType getResourceType() {
		return mResourceType;
	}

	public String getUsername() {
		return mUsername;
	}

	@Override
	public boolean equals(Object theObj) {
		if (theObj == null) {
			return false;
		}

		if (theObj == this) {
			return true;
		}

		if (theObj instanceof Permission) {
			final Permission aObj = (Permission) theObj;
			// The action type is compared with == and the other three fields with equals. If this
			// object's resource type, username or resource name is null, equals throws
			// NullPointerException on reaching that comparison.
			return mActionType == aObj.mActionType &&
				mResourceType.equals(aObj.mResourceType) &&
				mUsername.equals(aObj.mUsername) &&
				mResourceName.equals(aObj.mResourceName);
		}
		else {
			return false;
		}
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(mUsername, mActionType, mResourceType, mResourceName);
	}

	@Override
	public String toString() {
		return String.format("Permission(%s, %s, %s, %s)", mUsername, mActionType, mResourceType, mResourceName);
	}
}
