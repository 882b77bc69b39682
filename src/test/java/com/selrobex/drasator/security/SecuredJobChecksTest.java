/*
 * Puts DrasatorRealm in a Shiro DefaultSecurityManager, backed by a proxy system security manager
 * that answers from two fixed collections, and checks access through ShiroUtils.require run as a
 * built subject. allowed turns each check into true or false, so the tests read as tables of
 * allowed and denied jobs. alice has a wildcard database read and all actions on one named graph,
 * admin is a superuser, and bob has nothing.
 */
package com.selrobex.drasator.security;

import com.selrobex.drasator.security.impl.DefaultSecurityResourceFactory;
import com.selrobex.drasator.security.shiro.DrasatorRealm;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.Set;

import org.apache.shiro.mgt.DefaultSecurityManager;
import org.apache.shiro.subject.SimplePrincipalCollection;
import org.apache.shiro.subject.Subject;
import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The check a secured job makes ({@link ShiroUtils#require(ActionType, PermissionObject)}) for the authenticated
 * user, answered by {@link DrasatorRealm} from the user's effective permissions in the system security manager.
 */
public class SecuredJobChecksTest {

	private static final SecurityResourceFactory FACTORY = DefaultSecurityResourceFactory.Instance;

	/**
	 * In Java source the double backslash is one character, so the name is the database name, a
	 * backslash, then the graph IRI.
	 */
	private static final String GRAPH = "mydb\\http://example.org/g1";

	/**
	 * The effective permissions of each user as the system security manager holds them, and its superusers
	 */
	private final Map<String, Set<PermissionResource>> mPermissions = ImmutableMap.of(
		"alice", ImmutableSet.of(permission("alice", ActionType.READ, CoreResourceType.DATABASE, "*"),
		                         permission("alice", ActionType.ALL, CoreResourceType.NAMED_GRAPH, GRAPH)));

	private final Set<String> mSuperusers = ImmutableSet.of("admin");

	/**
	 * JUnit makes a new instance for each test, so each test gets its own manager and realm over
	 * the same fixed data.
	 */
	private final DefaultSecurityManager mSecurityManager = new DefaultSecurityManager(new DrasatorRealm(systemSecurityManager(), FACTORY));

	@After
	public void stopSecurityManager() {
		// Releases the manager built for this test's instance.
		mSecurityManager.destroy();
	}

	private static PermissionResource permission(final String theUser, final ActionType theAction, final SecurityResourceType theType, final String theName) {
		return FACTORY.createPermission(FACTORY.createUser(theUser), theAction, FACTORY.createResource(theType, theName));
	}

	/**
	 * The system security manager's answers that the realm asks for
	 */
	private SystemSecurityManager systemSecurityManager() {
		// Dynamic proxy over the interface: only the methods named below answer, and any other
		// call throws, so a realm that asks for more fails loudly instead of getting a default.
		return (SystemSecurityManager) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { SystemSecurityManager.class }, (aProxy, aMethod, aArgs) -> {
			switch (aMethod.getName()) {
				// Listener registration and disposal are accepted and ignored.
				case "addListener":
				case "dispose":
					return null;
				// Superuser status depends on the user name only.
				case "isSuperUser":
					return mSuperusers.contains(((User) aArgs[0]).name());
				// No role assignments, so permissions come only from the per-user sets below.
				case "roleAssignments":
					return ImmutableSet.of();
				case "effectiveUserPermissions":
					// A copy of the user's set, or an empty set for a user with no entry, such as
					// bob.
					return ImmutableSet.copyOf(mPermissions.getOrDefault(((User) aArgs[0]).name(), ImmutableSet.of()));
				default:
					throw new UnsupportedOperationException(aMethod.getName());
			}
		});
	}

	private boolean allowed(final String theUser, final ActionType theAction, final SecurityResourceType theType, final String theName) {
		// The principal is the bare user name in a realm named "drasator"; authenticated(true)
		// skips login, so no credentials are needed.
		Subject aSubject = new Subject.Builder(mSecurityManager).principals(new SimplePrincipalCollection(theUser, "drasator"))
		                                                       .authenticated(true)
		                                                       .buildSubject();
		// execute binds the subject to the thread for the call, so the check inside runs as this
		// user.
		return aSubject.execute(() -> {
			try {
				ShiroUtils.require(theAction, FACTORY.createResource(theType, theName));
				return true;
			}
			catch (DrasatorAuthorizationException e) {
				// Only a DrasatorAuthorizationException counts as denial; any other exception
				// escapes and fails the test.
				return false;
			}
		});
	}

	@Test
	public void aWildcardGrantAllowsTheJobOnEveryResourceOfItsType() {
		assertTrue(allowed("alice", ActionType.READ, CoreResourceType.DATABASE, "mydb"));
		// Another database is covered too, through the "*" name.
		assertTrue(allowed("alice", ActionType.READ, CoreResourceType.DATABASE, "other"));
		// The database grant is READ only.
		assertFalse(allowed("alice", ActionType.WRITE, CoreResourceType.DATABASE, "mydb"));
	}

	@Test
	public void aNamedGraphGrantAllowsItsGraphOnly() {
		// ALL on this graph covers WRITE.
		assertTrue(allowed("alice", ActionType.WRITE, CoreResourceType.NAMED_GRAPH, GRAPH));
		// Another graph in the same database is not covered by the graph grant, and the wildcard
		// database read does not reach named graphs.
		assertFalse(allowed("alice", ActionType.READ, CoreResourceType.NAMED_GRAPH, "mydb\\http://example.org/g2"));
		// The same graph IRI under another database name is a different resource.
		assertFalse(allowed("alice", ActionType.READ, CoreResourceType.NAMED_GRAPH, "otherdb\\http://example.org/g1"));
	}

	@Test
	public void aSuperuserIsAllowedEveryJob() {
		// admin has no entry in mPermissions, so these pass through superuser status alone.
		assertTrue(allowed("admin", ActionType.DELETE, CoreResourceType.DATABASE, "mydb"));
		// Even the wildcard user resource is allowed for a superuser.
		assertTrue(allowed("admin", ActionType.CREATE, CoreResourceType.USER, "*"));
		// bob has neither permissions nor superuser status.
		assertFalse(allowed("bob", ActionType.READ, CoreResourceType.DATABASE, "mydb"));
	}
}
