package com.selrobex.common.protocols.server;

import com.selrobex.common.base.Option;
import com.selrobex.common.base.Options;
import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * <p>The server configuration options</p>
 */
public final class ServerOptions {

	/**
	 * Holds only static Option constants and is never instantiated. Defaults that read system
	 * properties are fixed once, when this class is first loaded, so properties set afterwards do
	 * not change them.
	 */
	private ServerOptions() {
		// Throwing here means that even a reflective call to this constructor fails, not just
		// ordinary code outside the class.
		throw new AssertionError();
	}

	/**
	 * Whether SSL is enabled at all.
	 */
	public static final Option<Boolean> SSL_ENABLED = Option.create("ssl.enabled", false);

	/**
	 * Whether SSL should be required.
	 */
	public static final Option<Boolean> SSL_REQUIRED = Option.create("ssl.required", false);

    /**
     * Whether SSL client certificates are required.
     */
    public static final Option<Boolean> SSL_CERT_REQUIRED = Option.create("ssl.cert.required", false);

	/**
	 * The key store to use, defaulting to the <code>javax.net.ssl.keyStore</code> system property
	 */
	public static final Option<String> KEY_STORE = Option.create("javax.net.ssl.keyStore", System.getProperty("javax.net.ssl.keyStore", null));

	/**
	 * The password for the key store
	 *
	 * @see #TRUST_STORE_PASSWD
	 */
	public static final Option<char[]> KEY_STORE_PASSWD = Option.create("javax.net.ssl.keyStorePassword", System.getProperties().getProperty("javax.net.ssl.keyStorePassword", "").toCharArray());

	/**
	 * The type of the key store.
	 *
	 * @see #TRUST_STORE_TYPE
	 */
	public static final Option<String> KEY_STORE_TYPE = Option.create("javax.net.ssl.keyStoreType", System.getProperties().getProperty("javax.net.ssl.keyStoreType", "JKS"));

	/**
	 * The trust store to use.
	 *
	 * @see #KEY_STORE
	 */
	public static final Option<String> TRUST_STORE = Option.create("javax.net.ssl.trustStore", System.getProperty("javax.net.ssl.trustStore", null));

	/**
	 * The password for the trust store.
	 */
	public static final Option<char[]> TRUST_STORE_PASSWD = Option.create("javax.net.ssl.trustStorePassword", System.getProperties().getProperty("javax.net.ssl.trustStorePassword", "").toCharArray());

	/**
	 * The type of the trust store.
	 */
	public static final Option<String> TRUST_STORE_TYPE = Option.create("javax.net.ssl.trustStoreType", System.getProperties().getProperty("javax.net.ssl.trustStoreType", "JKS"));

	/**
	 * Whether security is disabled, or not
	 */
	public static final Option<Boolean> SECURITY_DISABLED = Option.create("security.disabled", false);

    /**
     * Whether password should be disabled or not, when security is enabled.
     */
    public static final Option<Boolean> SECURITY_DISABLE_PASSWORD = Option.create("security.disable.password", false);

	/**
	 * The list of allowed origins for CORS requests (e.g., http://www.example.com)
	 */
    public static Option<List<String>> CORS_ALLOWED_ORIGINS = Option.create("cors.allowed.origins", ImmutableList.<String>of());

	/**
	 * Defaults to false independently of CORS_ENABLED, so the default-on CORS setting does not by
	 * itself change this value.
	 */
	public static final Option<Boolean> CORS_ALLOW_CREDENTIALS = Option.create("cors.allow.credentials", false);

	/**
	 * Defaults to true, unlike every other Boolean flag here, which defaults to false.
	 * CORS_ALLOWED_ORIGINS still defaults to an empty list, so no origin is listed until one is
	 * configured.
	 */
	public static final Option<Boolean> CORS_ENABLED = Option.create("cors.enabled", true);

	/**
	 * The number of worker threads to use for user connections
	 */
	public static final Option<Integer> USER_THREAD_POOL_SIZE = Option.create("user.threads", Runtime.getRuntime().availableProcessors() * 8);

	/**
	 * The number of worker threads to use for admin connections
	 */
	public static final Option<Integer> ADMIN_THREAD_POOL_SIZE = Option.create("admin.threads", Runtime.getRuntime().availableProcessors() * 16);

	/**
	 * The keytab file
	 */
	public static final Option<String> KRB5_KEYTAB = Option.create("krb5.keytab", null);

	/**
	 * Should the krb5 lib print out a bunch of debugging info, or not.
	 */
	public static final Option<Boolean> KRB5_DEBUG_MODE = Option.create("krb5.debug", false);

	/**
	 * The conversion process from the user name provided to obtain a PrincipleName (without the @SUFFIX).
	 */
	public static final Option<String> KRB5_USERNAME_TRANSLATION = Option.create("krb5.user.translation.regex", "/:-");

	/**
	 * The principal to use when looking up PNs for admin purposes.
	 */
	public static final Option<String> KRB5_ADMIN_PRINCIPAL = Option.create("krb5.admin.principal", null);

	/**
	 * Whether remote shutdown is enabled or not (true by default)
	 */
	public static final Option<String> SOCKET_WRITE_TIMEOUT_PLACEHOLDER_UNUSED = null;
}
