package com.selrobex.drasator;

import com.selrobex.drasator.api.admin.AdminConnection;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The {@code sensitive-property} group of {@code drasator-admin} against the running server, and what a sensitive
 * property does to a user who may not read it.
 */
public class ServerSensitivePropertyTest extends SecurityTestBase {

	@BeforeClass
	public static void createDatabase() throws Exception {
		try (AdminConnection aAdmin = admin()) {
			aAdmin.newDatabase("staff").create(turtle("@prefix : <urn:test:> .\n:ann :name \"Ann\" ; :salary 1000 .\n"));
			aAdmin.newDatabase("pay").create(turtle("@prefix : <urn:test:> .\n:ann :name \"Ann\" ; :salary 1000 ; :grade 7 .\n"));
		}
	}

	@Test
	public void hiddenFromUserWithoutPermission() {
		adminDb(0, "sensitive-property", "add", db("pay"), "urn:test:salary");
		adminDb(0, "sensitive-property", "add", "-g", "hr", db("pay"), "urn:test:grade");
		admin(0, "user", "add", "-N", "pw_sam", "sam");
		admin(0, "user", "grant", "-a", "read", "-o", "db:pay", "sam");
		final String aQuery = "select ?n ?s ?g { ?p <urn:test:name> ?n ; <urn:test:salary> ?s ; <urn:test:grade> ?g }";

		// both groups masked, the other properties as they are; the admin (a superuser) sees all
		hasRow(query(0, "sam", "pw_sam", "pay", aQuery), "\"Ann\"", "\"Insufficient privileges to view this value\"",
		       "\"Insufficient privileges to view this value\"");
		hasRow(query(0, USER, PASSWORD, "pay", aQuery), "\"Ann\"", "1000", "7");

		// the default group is read with the permission on the database's sensitive properties, a named group with the
		// permission on the group
		admin(0, "user", "grant", "-a", "read", "-o", "sensitive-properties:pay", "sam");
		hasRow(query(0, "sam", "pw_sam", "pay", aQuery), "\"Ann\"", "1000", "\"Insufficient privileges to view this value\"");
		admin(0, "user", "grant", "-a", "read", "-o", "sensitive-properties:pay\\hr", "sam");
		hasRow(query(0, "sam", "pw_sam", "pay", aQuery), "\"Ann\"", "1000", "7");
	}

	@Test
	public void addListRemove() {
		has(adminDb(0, "sensitive-property", "list", db("staff")), "No sensitive properties have been defined for the database");

		has(adminDb(0, "sensitive-property", "add", db("staff"), "urn:test:salary", "urn:test:bonus"),
		    "2 sensitive properties have been added to the default group");
		has(adminDb(0, "sensitive-property", "add", "-g", "hr", db("staff"), "urn:test:grade"),
		    "1 sensitive properties have been added to the group hr");
		final String aList = adminDb(0, "sensitive-property", "list", db("staff"));
		hasRow(aList, "", ":bonus, :salary");
		hasRow(aList, "hr", ":grade");

		has(adminDb(0, "sensitive-property", "remove", db("staff"), "urn:test:bonus"),
		    "1 sensitive properties have been removed from the default group");
		has(adminDb(0, "sensitive-property", "remove", "--all", "-g", "hr", db("staff")),
		    "The group hr with 1 properties has been removed");
		final String aRest = adminDb(0, "sensitive-property", "list", db("staff"));
		hasRow(aRest, "", ":salary");
		hasNoRow(aRest, "hr", ".*");
	}
}
