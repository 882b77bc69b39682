/*
 * Runs an in-memory LDAP directory on a free loopback port, seeds it with three people and two
 * groups, then restarts the server with a properties file that points its ldap realm at the
 * directory and names those groups as the users and superusers groups. The tests check through the
 * base class's admin CLI and query helpers which directory entries become server users, which is a
 * superuser, and how a wrong password or missing group membership is answered.
 */
package com.selrobex.drasator;

import com.selrobex.drasator.api.admin.AdminConnection;

import java.io.File;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Users authenticated through LDAP ({@code security.realms=ldap}): a directory served in process (UnboundID's
 * in-memory server on 127.0.0.1) holds the users and the groups of the server's users and superusers; the
 * permissions stay the server's.
 */
public class ServerLdapRealmTest extends SecurityTestBase {

	/**
	 * Shared by setup, person, the tests and teardown; null only when setup failed before creating
	 * it.
	 */
	private static InMemoryDirectoryServer directory;

	@BeforeClass
	public static void startDirectoryAndConfigureTheRealm() throws Exception {
		// The base DN is the suffix of the DN template and group lookup written below; the extra
		// bind credentials are the ones the server is configured to search with.
		final InMemoryDirectoryServerConfig aConfig = new InMemoryDirectoryServerConfig("dc=example,dc=org");
		aConfig.addAdditionalBindCredentials("cn=Directory Manager", "directory-secret");
		// Port 0 takes a free port, read back with getListenPort when the properties are written.
		aConfig.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getByName("127.0.0.1"), 0, null));
		directory = new InMemoryDirectoryServer(aConfig);
		// Parents before children: the root entry, then the two units people and groups sit under.
		directory.add("dn: dc=example,dc=org", "objectClass: top", "objectClass: domain", "dc: example");
		directory.add("dn: ou=people,dc=example,dc=org", "objectClass: organizationalUnit", "ou: people");
		directory.add("dn: ou=groups,dc=example,dc=org", "objectClass: organizationalUnit", "ou: groups");
		person("admin", "admin");
		person("lee", "pw_lee");
		person("max", "pw_max");
		// Members are full DNs in the form the template builds from a uid; max is in neither
		// group.
		directory.add("dn: cn=drasator-admins,ou=groups,dc=example,dc=org", "objectClass: groupOfNames", "cn: drasator-admins",
		              "member: uid=admin,ou=people,dc=example,dc=org");
		directory.add("dn: cn=drasator-users,ou=groups,dc=example,dc=org", "objectClass: groupOfNames", "cn: drasator-users",
		              "member: uid=lee,ou=people,dc=example,dc=org");
		// Listening starts only after all entries exist.
		directory.startListening();

		// The server reads its properties at start, so it is stopped, the whole file replaced, and
		// started again.
		stop();
		Files.write(new File(home, "drasator.properties").toPath(),
		            ("security.realms = ldap\n" +
		             "ldap.provider.url = ldap://127.0.0.1:" + directory.getListenPort() + "\n" +
		             "ldap.security.principal = cn=Directory Manager\n" +
		             "ldap.security.credentials = directory-secret\n" +
		             "ldap.user.dn.template = uid={0},ou=people,dc=example,dc=org\n" +
		             "ldap.group.lookup.string = ou=groups,dc=example,dc=org\n" +
		             "ldap.users.cn = drasator-users\n" +
		             "ldap.superusers.cn = drasator-admins\n").getBytes(StandardCharsets.UTF_8));
		start();
		// Created after the restart, so the admin's connection goes through the ldap realm.
		try (AdminConnection aAdmin = admin()) {
			aAdmin.newDatabase("directory").create(turtle("<urn:test:a> <urn:test:p> <urn:test:b> ."));
		}
	}

	@AfterClass
	public static void stopDirectory() {
		if (directory != null) {
			directory.shutDown(true);
		}
	}

	/**
	 * Adds a person whose DN matches the template, so a bind with that uid reaches it; cn and sn
	 * repeat the uid.
	 */
	private static void person(final String theUid, final String thePassword) throws Exception {
		directory.add("dn: uid=" + theUid + ",ou=people,dc=example,dc=org", "objectClass: inetOrgPerson", "uid: " + theUid,
		              "cn: " + theUid, "sn: " + theUid, "userPassword: " + thePassword);
	}

	@Test
	public void directoryUserLogsIn() {
		// the directory's users are the server's; its superusers group makes the admin one
		hasRow(admin(0, "user", "list", "-v"), "lee", "false", "true", "");
		// Like lee's row, but the first flag is true for admin, the member of the superusers
		// group.
		hasRow(admin(0, "user", "list", "-v"), "admin", "true", "true", "");

		// The grant is kept by the server, not the directory.
		admin(0, "user", "grant", "-a", "read", "-o", "db:directory", "lee");
		has(query(0, "lee", "pw_lee", "directory", "ask { <urn:test:a> <urn:test:p> <urn:test:b> }"), "true");
		// Exit code 1: the bind with a wrong password fails.
		has(query(1, "lee", "wrong", "directory", "ask { ?s ?p ?o }"), "Authentication failed");
		// in the directory (the bind passes), but in no group of the server: no user of it, refused
		has(query(1, "max", "pw_max", "directory", "ask { ?s ?p ?o }"), "Permission denied.");
		// Only membership of the users group makes a server user, so max is never listed.
		hasNoRow(admin(0, "user", "list"), "max");
	}

	@Test
	public void groupEntryWithoutMembers() throws Exception {
		// an entry of the users group's name that lists no member, as an empty group is in some directories
		directory.add("dn: cn=drasator-users-empty,ou=groups,dc=example,dc=org", "objectClass: organizationalRole",
		              "cn: drasator-users-empty", "cn: drasator-users");
		try {
			hasRow(admin(0, "user", "list", "-v"), "lee", "false", "true", "");
		}
		finally {
			// Removed in finally so the other test, sharing the directory, never meets this entry,
			// even when the check fails.
			directory.delete("cn=drasator-users-empty,ou=groups,dc=example,dc=org");
		}
	}
}
