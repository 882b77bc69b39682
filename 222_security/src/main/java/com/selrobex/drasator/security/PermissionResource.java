package com.selrobex.drasator.security;

import org.apache.shiro.authz.Permission;

/**
 * A permission is one "sentence" in the ACL describing a relationship between a
 * {@link #subject()}, an {@link #action()} and an {@link #object()}.  Its string
 * representation is "{@link #subject()} can {@link #action()} {@link #object()}." Or,
 * more compactly, "<code>subject can action object</code>".
 *
 */
public interface PermissionResource extends Resource, Permission {

	/**
	 * A non-null permission subject.
	 *
	 * @return subject
	 */
	PermissionSubject subject();

	/**
	 * A non-null action.  Should be a valid {@link ActionType} value if implementation requires it.
	 *
	 * @return action
	 */
	ActionType action();

	/**
	 * A non-null {@link PermissionObject}.
	 *
	 * @return object
	 */
	PermissionObject object();

}
