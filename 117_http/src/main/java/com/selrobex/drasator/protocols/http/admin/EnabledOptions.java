/*
 * Carries one enabled flag as JSON; the no-argument constructor leaves it false until set.
 */
package com.selrobex.drasator.protocols.http.admin;

/**
 * Whether a user is enabled: {@code {"enabled": true}}.
 */
public final class EnabledOptions extends JsonOptionsObject {

	private boolean enabled;

	public EnabledOptions() {
	}

	public EnabledOptions(final boolean theEnabled) {
		enabled = theEnabled;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(final boolean theEnabled) {
		enabled = theEnabled;
	}
}
