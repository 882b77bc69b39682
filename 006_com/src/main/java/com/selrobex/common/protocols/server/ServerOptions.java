package com.selrobex.common.protocols.server;

import com.selrobex.common.base.Option;
import com.selrobex.common.base.Options;

public final class ServerOptions {

	/**
	 * Constant holder only; the thrown error stops instantiation, even through reflection.
	 */
	private ServerOptions() {
		throw new AssertionError();
	}

	/**
	 * Option indicating if SSL is enabled (but not required) on the server. Value: boolean. Default is false.
	 */
	public static final Option<Boolean> SSL_ENABLED =
		Option.create("ssl.enabled", false);

	/**
	 * Option indicating if SSL is required on the server.
	 */
	public static final Option<Boolean> SSL_REQUIRED =
		Option.create("ssl.required", false);

	/**
	 * Option indicating the default SSL key store
	 */
	public static final Option<String> KEY_STORE =
		Option.create("javax.net.ssl.keyStore", System.getProperty("javax.net.ssl.keyStore", null));

	/**
	 * Option indicating the SSL key store password
	 */
	public static final Option<char[]> KEY_STORE_PASSWD =
		Option.create("javax.net.ssl.keyStorePassword", System.getProperties().getProperty("javax.net.ssl.keyStorePassword", "").toCharArray());

	/**
	 * Option indicating the SSL key store type
	 */
	public static final Option<String> KEY_STORE_TYPE =
		Option.create("javax.net.ssl.keyStoreType", System.getProperties().getProperty("javax.net.ssl.keyStoreType", "JKS"));

	/**
	 * Option indicating if the server should not use Shiro for authentication and authorization
	 */
	public static final Option<Boolean> SECURITY_DISABLED =
		Option.create("security.disabled", false);

	/**
	 * An empty option set, so every option reads its declared default: SSL off and security not
	 * disabled.
	 */
	public static Options defaults() {
		return Options.create();
	}

	/**
	 * Sets both flags; requiring SSL is what makes plain-text clients be refused.
	 */
	public static Options secure() {
		return Options.create()
			          .set(SSL_ENABLED, true)
			          .set(SSL_REQUIRED, true);
	}

	/**
	 * Required implies enabled, so this is true even when SSL_ENABLED itself is false.
	 */
	public static boolean isSSLEnabled(final Options theOptions) {
		return theOptions.is(SSL_ENABLED) || theOptions.is(SSL_REQUIRED);
	}
}
