/*
 * Builds permissions for one user through the default factory and checks, with implies, which ones
 * cover which. The tests change one part at a time (action, resource type or name) to show each
 * must match unless the grant uses a wildcard name or the ALL action.
 */
package com.selrobex.drasator.security;

import com.selrobex.drasator.security.impl.DefaultSecurityResourceFactory;

import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The rules by which a stored permission (action, resource type, resource name) covers the permission a secured job
 * asks for.
 */
public class PermissionRulesTest {

	private static final SecurityResourceFactory FACTORY = DefaultSecurityResourceFactory.Instance;

	/**
	 * Every permission is for this one user, so only action, type and name differ between the
	 * compared permissions.
	 */
	private final User mAlice = FACTORY.createUser("alice");

	private PermissionResource permission(final ActionType theAction, final SecurityResourceType theType, final String theName) {
		return FACTORY.createPermission(mAlice, theAction, FACTORY.createResource(theType, theName));
	}

	@Test
	public void wildcardNameCoversEveryResourceOfItsTypeForItsAction() {
		// A wildcard name, while the action and type stay fixed.
		PermissionResource aGrant = permission(ActionType.READ, CoreResourceType.DATABASE, "*");

		assertTrue(aGrant.implies(permission(ActionType.READ, CoreResourceType.DATABASE, "mydb")));
		// Same resource, other action: the wildcard widens names only.
		assertFalse(aGrant.implies(permission(ActionType.WRITE, CoreResourceType.DATABASE, "mydb")));
		// DATABASE_METADATA is a separate type and is not covered by a DATABASE grant.
		assertFalse(aGrant.implies(permission(ActionType.READ, CoreResourceType.DATABASE_METADATA, "mydb")));
	}

	@Test
	public void allActionCoversEveryActionOnItsResourceOnly() {
		PermissionResource aGrant = permission(ActionType.ALL, CoreResourceType.DATABASE, "mydb");

		// Loops over every ActionType value, ALL itself included; the action's name is the failure
		// message.
		for (ActionType aAction : ActionType.values()) {
			assertTrue(aAction.toString(), aGrant.implies(permission(aAction, CoreResourceType.DATABASE, "mydb")));
		}
		// ALL widens actions only; the resource name must still match.
		assertFalse(aGrant.implies(permission(ActionType.READ, CoreResourceType.DATABASE, "other")));
	}

	@Test
	public void onlyAWildcardGrantCoversAJobOnTheWildcardResource() {
		// creating a user asks for CREATE on the wildcard user
		PermissionResource aCreateAnyUser = permission(ActionType.CREATE, CoreResourceType.USER, "*");

		// A grant on one named user does not cover a request on the wildcard user, so a requested
		// wildcard is not read as any single name.
		assertFalse(permission(ActionType.CREATE, CoreResourceType.USER, "bob").implies(aCreateAnyUser));
		// The factory's wildcard resource with ALL covers the request.
		assertTrue(FACTORY.createPermission(mAlice, ActionType.ALL, FACTORY.wildcard()).implies(aCreateAnyUser));
	}
}
