package com.selrobex.drasator.protocols.http.admin;

/**
 * How long a database may take to go offline, in milliseconds: {@code {"timeout": 3000}}.
 */
public final class SetOfflineOptions extends JsonOptionsObject {

	private long timeout;

	public long getTimeout() {
		return timeout;
	}

	public void setTimeout(final long theTimeout) {
		timeout = theTimeout;
	}
}
