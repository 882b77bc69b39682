/*
 * Logs a subject in against an in-memory account realm, runs a logout through ShiroUtils.executeAs
 * on the wrapper that withoutLogout returns, and checks that the original subject is still
 * authenticated.
 */
package com.selrobex.drasator.security;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.mgt.DefaultSecurityManager;
import org.apache.shiro.realm.SimpleAccountRealm;
import org.apache.shiro.subject.Subject;
import org.junit.Test;

import static org.junit.Assert.assertTrue;

/**
 * Work run through {@link ShiroUtils#withoutLogout(Subject)} can't log the caller's subject out.
 */
public class ShiroUtilsTest {

	@Test
	public void logoutInsideWithoutLogoutKeepsTheSubjectLoggedIn() {
		final SimpleAccountRealm aRealm = new SimpleAccountRealm();
		aRealm.addAccount("anne", "secret");
		// The subject is built without a thread binding; the login below authenticates this
		// subject object.
		final Subject aSubject = new Subject.Builder(new DefaultSecurityManager(aRealm)).buildSubject();
		aSubject.login(new UsernamePasswordToken("anne", "secret"));

		// Inside, the logout goes through the current subject that executeAs sets up from the
		// wrapper, not through aSubject directly.
		ShiroUtils.executeAs(ShiroUtils.withoutLogout(aSubject), () -> SecurityUtils.getSubject().logout());

		// Checked on aSubject itself, so the wrapper must not pass the logout through to it.
		assertTrue(aSubject.isAuthenticated());
	}
}
