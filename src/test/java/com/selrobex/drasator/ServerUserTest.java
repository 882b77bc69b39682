/*
 * Drives the user commands of the admin CLI against a server with one database, users, that holds
 * one triple. The tests check the command output text and the rows of "user list -v" and "user
 * permission". Each test uses its own user names, so the tests share the server without clashing.
 * In the list rows, the columns after the name read as superuser, enabled and roles, as the
 * expected values show.
 */
package com.selrobex.drasator;

import com.selrobex.drasator.api.admin.AdminConnection;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertTrue;

/**
 * The {@code user} group of {@code drasator-admin} against the running server, and a user's own token.
 */
public class ServerUserTest extends SecurityTestBase {

	/**
	 * The one triple that ASK looks for.
	 */
	private static final String DATA = "@prefix : <urn:test:> .\n:a :p :b .\n";

	private static final String ASK = "ask { <urn:test:a> <urn:test:p> <urn:test:b> }";

	@BeforeClass
	public static void createDatabase() throws Exception {
		try (AdminConnection aAdmin = admin()) {
			aAdmin.newDatabase("users").create(turtle(DATA));
		}
	}

	@Test
	public void addListRemove() {
		has(admin(0, "user", "add", "-N", "pw_ann", "ann"), "User ann added.");
		// A second add of the same name is refused with this message.
		has(admin(1, "user", "add", "-N", "pw_ann", "ann"), "User ann already exists.");
		// The -s flag makes a superuser, so root2's row shows true in the superuser column.
		has(admin(0, "user", "add", "-s", "-N", "pw_root", "root2"), "User root2 added.");

		final String aList = admin(0, "user", "list", "-v");
		hasRow(aList, "ann", "false", "true", "");
		hasRow(aList, "root2", "true", "true", "");
		hasRow(aList, "admin", "true", "true", "");
		// who may create users may not make a superuser
		admin(0, "user", "grant", "-a", "create", "-o", "user:*", "ann");
		has(admin(1, "user", "add", "-u", "ann", "-p", "pw_ann", "-s", "-N", "pw_root", "root3"), "Permission denied.");

		has(admin(0, "user", "remove", "ann"), "User ann dropped.");
		hasNoRow(admin(0, "user", "list"), "ann");
		// Removing a user who is already gone reports that no such user exists.
		has(admin(1, "user", "remove", "ann"), "No such user: ann");
	}

	@Test
	public void disableAndEnable() {
		admin(0, "user", "add", "-N", "pw_ben", "ben");
		admin(0, "user", "grant", "-a", "read", "-o", "db:users", "ben");
		// Shows that ben can read before he is disabled, so the failure below comes from disabling
		// alone.
		query(0, "ben", "pw_ben", "users", ASK);

		has(admin(0, "user", "disable", "ben"), "User ben disabled.");
		hasRow(admin(0, "user", "list", "-v"), "ben", "false", "false", "");
		has(query(1, "ben", "pw_ben", "users", ASK), "Authentication failed");

		has(admin(0, "user", "enable", "ben"), "User ben enabled.");
		query(0, "ben", "pw_ben", "users", ASK);
	}

	/**
	 * The built-in anonymous user of a new server is disabled: its fixed password logs nobody in until it is enabled.
	 */
	@Test
	public void anonymousStartsDisabled() {
		// The anonymous user holds the reader role, yet it is disabled, so its login fails.
		hasRow(admin(0, "user", "list", "-v"), "anonymous", "false", "false", "reader");
		has(query(1, "anonymous", "anonymous", "users", ASK), "Authentication failed");
	}

	@Test
	public void passwd() {
		admin(0, "user", "add", "-N", "pw_old", "cid");
		admin(0, "user", "grant", "-a", "read", "-o", "db:users", "cid");

		// The admin sets the password, so the old one must fail and the new one must work.
		has(admin(0, "user", "passwd", "-N", "pw_new", "cid"), "Password of cid changed.");
		has(query(1, "cid", "pw_old", "users", ASK), "Authentication failed");
		query(0, "cid", "pw_new", "users", ASK);

		// a user changes his own password: a new user may read his user
		has(admin(0, "user", "passwd", "-u", "cid", "-p", "pw_new", "-N", "pw_own"), "Password of cid changed.");
		query(0, "cid", "pw_own", "users", ASK);
	}

	@Test
	public void addAndRemoveRole() {
		admin(0, "user", "add", "-N", "pw_dee", "dee");
		admin(0, "role", "add", "auditor");

		has(admin(0, "user", "addrole", "-R", "auditor", "dee"), "Role auditor added to user dee.");
		// Adding the same role twice is refused.
		has(admin(1, "user", "addrole", "-R", "auditor", "dee"), "User dee already has role auditor.");
		hasRow(admin(0, "user", "list", "-v"), "dee", "false", "true", "auditor");

		has(admin(0, "user", "removerole", "-R", "auditor", "dee"), "Role auditor removed from user dee.");
		hasRow(admin(0, "user", "list", "-v"), "dee", "false", "true", "");
	}

	@Test
	public void grantRevokeAndPermission() {
		admin(0, "user", "add", "-N", "pw_eve", "eve");
		admin(0, "role", "add", "writers");
		admin(0, "role", "grant", "-a", "write", "-o", "db:users", "writers");
		admin(0, "user", "addrole", "-R", "writers", "eve");

		has(admin(0, "user", "grant", "-a", "read", "-o", "db:users", "eve"), "Permission granted.");
		has(admin(1, "user", "grant", "-a", "read", "-o", "db:users", "eve"), "User eve already has this permission.");

		// her own permission and the one of her role, each with its source
		String aPerms = admin(0, "user", "permission", "eve");
		// The cells are regular expressions: the action cell must hold R, and the brackets around
		// eve are escaped to match the source literally.
		hasRow(aPerms, "db", "users", "[^|]*R[^|]*", "\\[eve\\]");
		hasRow(aPerms, "db", "users", "[^|]*W[^|]*", "writers");

		has(admin(0, "user", "revoke", "-a", "read", "-o", "db:users", "eve"), "Permission revoked.");
		aPerms = admin(0, "user", "permission", "eve");
		hasNoRow(aPerms, "db", "users", "[^|]*R[^|]*", "\\[eve\\]");
		// After the revoke, the permission on user:eve that comes from eve herself remains.
		hasRow(aPerms, "user", "eve", "--R----", "\\[eve\\]");

		admin(0, "user", "removerole", "-R", "writers", "eve");
		// Once the role is removed, the write that came from writers is gone.
		hasNoRow(admin(0, "user", "permission", "eve"), "db", "users", "[^|]*W[^|]*", "writers");
	}
}
