package com.selrobex.drasator;

import com.selrobex.drasator.api.admin.AdminConnection;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The {@code user} group of {@code drasator-admin} against the running server, and a user's own token.
 */
public class ServerUserTest extends SecurityTestBase {

	private static final String DATA = "@prefix : <urn:test:> .\n:a :p :b .\n";

	private static final String ASK = "ask { <urn:test:a> <urn:test:p> <urn:test:b> }";

	@BeforeClass
	public static void createDatabase() throws Exception {
		try (AdminConnection aAdmin = admin()) {
			aAdmin.newDatabase("users").create(turtle(DATA));
		}
	}

	private static boolean row(final String theOutput, final String... theCells) {
		return theOutput.matches("(?s).*\\|\\s*" + String.join("\\s*\\|\\s*", theCells) + "\\s*\\|.*");
	}

	@Test
	public void addListRemove() {
		assertTrue(admin(0, "user", "add", "-N", "pw-ann", "ann").contains("User ann added."));
		assertTrue(admin(1, "user", "add", "-N", "pw-ann", "ann").contains("User ann already exists."));
		assertTrue(admin(0, "user", "add", "-s", "-N", "pw-root", "root2").contains("User root2 added."));

		final String aList = admin(0, "user", "list", "-v");
		assertTrue(aList, row(aList, "ann", "false", "true", ""));
		assertTrue(aList, row(aList, "root2", "true", "true", ""));
		assertTrue(aList, row(aList, "admin", "true", "true", ""));

		assertTrue(admin(0, "user", "remove", "ann").contains("User ann dropped."));
		assertFalse(row(admin(0, "user", "list"), "ann"));
		assertTrue(admin(1, "user", "remove", "ann").contains("No such user: ann"));
	}

	@Test
	public void disableAndEnable() {
		admin(0, "user", "add", "-N", "pw-ben", "ben");
		admin(0, "user", "grant", "-a", "read", "-o", "db:users", "ben");
		query(0, "ben", "pw-ben", "users", ASK);

		assertTrue(admin(0, "user", "disable", "ben").contains("User ben disabled."));
		assertTrue(row(admin(0, "user", "list", "-v"), "ben", "false", "false", ""));
		assertTrue(query(1, "ben", "pw-ben", "users", ASK).contains("Authentication failed"));

		assertTrue(admin(0, "user", "enable", "ben").contains("User ben enabled."));
		query(0, "ben", "pw-ben", "users", ASK);
	}

	@Test
	public void passwd() {
		admin(0, "user", "add", "-N", "pw-old", "cid");
		admin(0, "user", "grant", "-a", "read", "-o", "db:users", "cid");

		assertTrue(admin(0, "user", "passwd", "-N", "pw-new", "cid").contains("Password of cid changed."));
		assertTrue(query(1, "cid", "pw-old", "users", ASK).contains("Authentication failed"));
		query(0, "cid", "pw-new", "users", ASK);

		// a user changes his own password
		admin(0, "user", "passwd", "-u", "cid", "-p", "pw-new", "-N", "pw-own");
		query(0, "cid", "pw-own", "users", ASK);
	}

	@Test
	public void addAndRemoveRole() {
		admin(0, "user", "add", "-N", "pw-dee", "dee");
		admin(0, "role", "add", "auditor");

		assertTrue(admin(0, "user", "addrole", "-R", "auditor", "dee").contains("Role auditor added to user dee."));
		assertTrue(admin(1, "user", "addrole", "-R", "auditor", "dee").contains("User dee already has role auditor."));
		assertTrue(row(admin(0, "user", "list", "-v"), "dee", "false", "true", "auditor"));

		assertTrue(admin(0, "user", "removerole", "-R", "auditor", "dee").contains("Role auditor removed from user dee."));
		assertTrue(row(admin(0, "user", "list", "-v"), "dee", "false", "true", ""));
	}

	@Test
	public void grantRevokeAndPermission() {
		admin(0, "user", "add", "-N", "pw-eve", "eve");
		admin(0, "role", "add", "writers");
		admin(0, "role", "grant", "-a", "write", "-o", "db:users", "writers");
		admin(0, "user", "addrole", "-R", "writers", "eve");

		assertTrue(admin(0, "user", "grant", "-a", "read", "-o", "db:users", "eve").contains("Permission granted."));
		assertTrue(admin(1, "user", "grant", "-a", "read", "-o", "db:users", "eve").contains("User eve already has this permission."));

		// her own permission and the one of her role, each with its source
		String aPerms = admin(0, "user", "permission", "eve");
		assertTrue(aPerms, row(aPerms, "db", "users", "[^|]*R[^|]*", "\\[eve\\]"));
		assertTrue(aPerms, row(aPerms, "db", "users", "[^|]*W[^|]*", "writers"));

		assertTrue(admin(0, "user", "revoke", "-a", "read", "-o", "db:users", "eve").contains("Permission revoked."));
		aPerms = admin(0, "user", "permission", "eve");
		assertFalse(aPerms, aPerms.contains("[eve]"));

		admin(0, "user", "removerole", "-R", "writers", "eve");
		assertTrue(admin(0, "user", "permission", "eve").contains("User eve has no permissions."));
	}

	@Test
	public void tokenConnects() {
		admin(0, "user", "add", "-N", "pw-fay", "fay");
		admin(0, "user", "grant", "-a", "read", "-o", "db:users", "fay");

		final String aToken = admin(0, "user", "token", "-u", "fay", "-p", "pw-fay").trim();
		assertTrue(aToken, aToken.matches("[\\w-]+\\.[\\w-]+\\.[\\w-]*"));

		// the token is fay's: it reads what she may read, and she may not write
		assertTrue(user(0, "query", "execute", "--token", aToken, db("users"), ASK).contains("true"));
		assertTrue(user(1, "query", "execute", "--token", aToken, db("users"), "insert data { <urn:test:x> <urn:test:p> <urn:test:y> }")
			           .contains("Permission denied."));
		assertTrue(user(1, "query", "execute", "--token", aToken + "x", db("users"), ASK).contains("Authentication failed"));
	}
}
