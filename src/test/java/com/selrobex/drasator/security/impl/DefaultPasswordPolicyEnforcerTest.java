package com.selrobex.drasator.security.impl;

import org.junit.Test;

/**
 * Lengths outside the allowed range fall back to the defaults.
 */
public class DefaultPasswordPolicyEnforcerTest {

	@Test
	public void minimumAboveTheGlobalMaximumFallsBackToTheDefault() throws Exception {
		// the maximum 3000 falls back to 1024, so the minimum 2000 must fall back too or no password passes
		new DefaultPasswordPolicyEnforcer(2000, 3000, "[\\w]+").verifyPassword("password".toCharArray());
	}
}
