package com.selrobex.drasator.security;

/**
 * An interface for a secured entity that can be both a permission
 * subject and object, i.e. {@link NamedResource} and {@link PermissionSubject} instances forward
 * to an instance of this type.  In particular, a {@link PermissionResource} of the form
 * "role X can do action Y on object Z{@link PermissionResource}":
 *
 * <ul>
 * <li> is a single permission sentence granting action Y to the subject role X on object Z</li>
 * <li> grants permissions to all users who are assigned role X</li>
 * <li> can act as the object to another permission, for example, a role W can do action G on role Z</li>
 * </ul>
 *
 */
public interface Role extends PermissionSubject, NamedResource {

}
