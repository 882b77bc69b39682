package com.selrobex.drasator;

import com.selrobex.drasator.api.admin.AdminConnection;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The {@code role} group of {@code drasator-admin} against the running server.
 */
public class ServerRoleTest extends SecurityTestBase {

	@BeforeClass
	public static void createDatabase() throws Exception {
		try (AdminConnection aAdmin = admin()) {
			aAdmin.newDatabase("roles").create(turtle("<urn:test:a> <urn:test:p> <urn:test:b> ."));
		}
	}

	@Test
	public void addListRemove() {
		has(admin(0, "role", "add", "clerk"), "Role clerk added.");
		has(admin(1, "role", "add", "clerk"), "Role clerk already exists.");
		hasRow(admin(0, "role", "list"), "clerk");

		has(admin(0, "role", "remove", "clerk"), "Role clerk dropped.");
		hasNoRow(admin(0, "role", "list"), "clerk");
		has(admin(1, "role", "remove", "clerk"), "No such role: clerk");
	}

	@Test
	public void listShowsUsersAndRemoveNeedsForceWhileInUse() {
		admin(0, "role", "add", "staff");
		admin(0, "user", "add", "-N", "pw_gus", "gus");
		admin(0, "user", "add", "-N", "pw_hal", "hal");
		admin(0, "user", "addrole", "-R", "staff", "gus");
		admin(0, "user", "addrole", "-R", "staff", "hal");

		final String aList = admin(0, "role", "list", "-v");
		assertTrue(aList, row(aList, "staff", "gus,hal") || row(aList, "staff", "hal,gus"));

		has(admin(1, "role", "remove", "staff"), "Role staff is in use: drop it with -f.");
		has(admin(0, "role", "remove", "-f", "staff"), "Role staff dropped.");
		hasRow(admin(0, "user", "list", "-v"), "gus", "false", "true", "");
	}

	@Test
	public void grantRevokeAndPermission() {
		admin(0, "role", "add", "readers");
		admin(0, "user", "add", "-N", "pw_ida", "ida");
		admin(0, "user", "addrole", "-R", "readers", "ida");
		has(admin(0, "role", "permission", "readers"), "Role readers has no permissions.");
		query(1, "ida", "pw_ida", "roles", "ask { ?s ?p ?o }");

		has(admin(0, "role", "grant", "-a", "read", "-o", "db:roles", "readers"), "Permission granted.");
		final String aPerms = admin(0, "role", "permission", "readers");
		hasRow(aPerms, "db", "roles", "[^|]*R[^|]*");
		// the role's users have its permission
		has(query(0, "ida", "pw_ida", "roles", "ask { ?s ?p ?o }"), "true");

		has(admin(0, "role", "revoke", "-a", "read", "-o", "db:roles", "readers"), "Permission revoked.");
		has(admin(0, "role", "permission", "readers"), "Role readers has no permissions.");
		has(query(1, "ida", "pw_ida", "roles", "ask { ?s ?p ?o }"), "Permission denied.");
		has(admin(1, "role", "permission", "nobody"), "No such role: nobody");
	}
}
