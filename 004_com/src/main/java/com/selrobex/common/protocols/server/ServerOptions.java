package com.selrobex.common.protocols.server;

import com.selrobex.common.base.Option;
import com.selrobex.common.base.Options;
import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * <p>Options which may be used to configure a server.</p>
 */
public final class ServerOptions {

	private ServerOptions() {
		// Thrown so that not even a reflective call can create an instance. The class only holds
		// constants and static helpers.
		throw new AssertionError();
	}

	/**
	 * The option to use to enable SSL
	 */
	public static final Option<Boolean> SSL_ENABLED = Option.create("ssl.enabled", false);

	/**
	 * The option to use to require SSL
	 */
	public static final Option<Boolean> SSL_REQUIRED = Option.create("ssl.required", false);

	/**
	 * The option to use to enable client cert access
	 */
	public static final Option<Boolean> SSL_CERT_REQUIRED = Option.create("ssl.cert.required", false);

	/**
	 * These defaults read the standard JSSE system properties once, when the class is initialized,
	 * so properties set afterwards are not seen. An unset password becomes an empty char array,
	 * and an unset store type becomes JKS.
	 */
	public static final Option<String> KEY_STORE = Option.create("javax.net.ssl.keyStore", System.getProperty("javax.net.ssl.keyStore", null));
	public static final Option<char[]>  KEY_STORE_PASSWD = Option.create("javax.net.ssl.keyStorePassword", System.getProperties().getProperty("javax.net.ssl.keyStorePassword", "").toCharArray());
	public static final Option<String>  KEY_STORE_TYPE = Option.create("javax.net.ssl.keyStoreType", System.getProperties().getProperty("javax.net.ssl.keyStoreType", "JKS"));
	public static final Option<String>  TRUST_STORE = Option.create("javax.net.ssl.trustStore", System.getProperty("javax.net.ssl.trustStore", null));
	public static final Option<char[]>  TRUST_STORE_PASSWD = Option.create("javax.net.ssl.trustStorePassword", System.getProperties().getProperty("javax.net.ssl.trustStorePassword", "").toCharArray());
	public static final Option<String>  TRUST_STORE_TYPE = Option.create("javax.net.ssl.trustStoreType", System.getProperties().getProperty("javax.net.ssl.trustStoreType", "JKS"));

	/**
	 * Options used to configure the server.
	 */
	public static final Option<Boolean> SECURITY_DISABLED = Option.create("security.disabled", false);
	public static final Option<Boolean> SECURITY_DISABLE_PASSWORD = Option.create("security.disable.password", false);

	/**
	 * Options used for cors.
	 */
	public static Option<List<String>> CORS_ALLOWED_ORIGINS = Option.create("cors.allowed.origins", ImmutableList.of());
	public static final Option<Boolean> CORS_ALLOW_CREDENTIALS = Option.create("cors.allow.credentials", false);

	public static final Option<Boolean> CORS_ENABLED = Option.create("cors.enabled", true);

	/**
	 * Option used to enable the console
	 */
	public static final Option<Boolean> WEB_CONSOLE = Option.create("web.console.enabled", true);

	/**
	 * The approximate number of threads the user pool should have.
	 */
	public static final Option<Integer> USER_THREAD_POOL_SIZE = Option.create("user.threads", Runtime.getRuntime().availableProcessors() * 8);

	/**
	 * The approximate number of threads the admin pool should have.
	 */

	public static final Option<Integer> ADMIN_THREAD_POOL_SIZE = Option.create("admin.threads", Runtime.getRuntime().availableProcessors() * 16);

	/**
	 * keytab for kerberos authentication
	 */
	public static final Option<String> KRB5_KEYTAB = Option.create("krb5.keytab", null);

	/**
	 * principal name for kerberos authentication
	 */
	public static final Option<String> KRB5_PRINCIPAL_NAME = Option.create("krb5.principal", null);

	/**
	 * debug enabled for kerberos authentication
	 */
	public static final Option<Boolean> KRB5_DEBUG_MODE = Option.create("krb5.debug", false);

	public static final Option<String> KRB5_USERNAME_TRANSLATION = Option.create("krb5.user.translation.regex", "/:-");

    /**
     * principal name for kerberos administration
     */
    public static final Option<String> KRB5_ADMIN_PRINCIPAL = Option.create("krb5.admin.principal", null);

	/**
	 * Whether remote shutdown is enabled or not (true by default)
	 */
	public static final Option<Boolean> REMOTE_SHUTDOWN = Option.create("remote.shutdown.enabled", true);

	/**
	 * Returns a set of default options.  Useful when there is no desired default, but can still use {@link com.selrobex.common.base.Options} interface.
	 *
	 * @return the default options
	 */
	public static Options defaults() {
		// Returns a new, empty Options on every call, so changes made by one caller are not shared
		// with others.
		return Options.create();
	}

	/**
	 * Returns a set of options preset such that SSL is enabled and required.
	 *
	 * @return an options
	 */
	public static Options secure() {
		// Only SSL_ENABLED and SSL_REQUIRED are set here. SSL_CERT_REQUIRED keeps its default of
		// false.
		return Options.create().set(SSL_ENABLED, true)
		                       .set(SSL_REQUIRED, true);
	}

	public static Options secureRequireCert() {
		// Starting from secure() means that requiring a client certificate also enables and
		// requires SSL.
		return secure().set(SSL_CERT_REQUIRED, true);
	}

	public static boolean isSSLEnabled(final Options theOpts) {
		// Any one of the three flags counts as SSL being on. Setting only SSL_REQUIRED or
		// SSL_CERT_REQUIRED enables SSL even when SSL_ENABLED is false.
		return theOpts.is(SSL_ENABLED) || theOpts.is(SSL_REQUIRED) || theOpts.is(SSL_CERT_REQUIRED);
	}
}
