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

	private static boolean row(final String theOutput, final String... theCells) {
		return theOutput.matches("(?s).*\\|\\s*" + String.join("\\s*\\|\\s*", theCells) + "\\s*\\|.*");
	}

	@Test
	public void addListRemove() {
		assertTrue(admin(0, "role", "add", "clerk").contains("Role clerk added."));
		assertTrue(admin(1, "role", "add", "clerk").contains("Role clerk already exists."));
		assertTrue(row(admin(0, "role", "list"), "clerk"));

		assertTrue(admin(0, "role", "remove", "clerk").contains("Role clerk dropped."));
		assertFalse(row(admin(0, "role", "list"), "clerk"));
		assertTrue(admin(1, "role", "remove", "clerk").contains("No such role: clerk"));
	}

	@Test
	public void listShowsUsersAndRemoveNeedsForceWhileInUse() {
		admin(0, "role", "add", "staff");
		admin(0, "user", "add", "-N", "pw-gus", "gus");
		admin(0, "user", "add", "-N", "pw-hal", "hal");
		admin(0, "user", "addrole", "-R", "staff", "gus");
		admin(0, "user", "addrole", "-R", "staff", "hal");

		final String aList = admin(0, "role", "list", "-v");
		assertTrue(aList, row(aList, "staff", "gus,hal") || row(aList, "staff", "hal,gus"));

		assertTrue(admin(1, "role", "remove", "staff").contains("Role staff is in use: drop it with -f."));
		assertTrue(admin(0, "role", "remove", "-f", "staff").contains("Role staff dropped."));
		assertTrue(row(admin(0, "user", "list", "-v"), "gus", "false", "true", ""));
	}

	@Test
	public void grantRevokeAndPermission() {
		admin(0, "role", "add", "readers");
		admin(0, "user", "add", "-N", "pw-ida", "ida");
		admin(0, "user", "addrole", "-R", "readers", "ida");
		assertTrue(admin(0, "role", "permission", "readers").contains("Role readers has no permissions."));
		query(1, "ida", "pw-ida", "roles", "ask { ?s ?p ?o }");

		assertTrue(admin(0, "role", "grant", "-a", "read", "-o", "db:roles", "readers").contains("Permission granted."));
		final String aPerms = admin(0, "role", "permission", "readers");
		assertTrue(aPerms, row(aPerms, "db", "roles", "[^|]*R[^|]*"));
		// the role's users have its permission
		assertTrue(query(0, "ida", "pw-ida", "roles", "ask { ?s ?p ?o }").contains("true"));

		assertTrue(admin(0, "role", "revoke", "-a", "read", "-o", "db:roles", "readers").contains("Permission revoked."));
		assertTrue(admin(0, "role", "permission", "readers").contains("Role readers has no permissions."));
		assertTrue(query(1, "ida", "pw-ida", "roles", "ask { ?s ?p ?o }").contains("Permission denied."));
		assertTrue(admin(1, "role", "permission", "nobody").contains("No such role: nobody"));
	}
}
