package com.drasator.http.server;

import com.selrobex.common.base.Option;
import com.selrobex.common.base.Options;
import com.google.common.collect.ImmutableList;

import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

/**
 * <p>Configuration options for Drasator Server.</p>
 *
 */
public final class ServerOptions {

	/**
	 * The port to use when starting the server.
	 */
	public static final Option<Integer> PORT = Option.create("server.port", 5820);

	/**
	 * The host to use when starting the server.
	 */
	public static final Option<String> HOST = Option.create("server.host", "0.0.0.0");

	/**
	 * Completely disable authentication/authorization. NOTE: By default authentication will be enabled.
	 */
	public static final Option<Boolean> SECURITY_DISABLED = Option.create("security.disabled", false);

	public static final Option<Boolean> SECURITY_DISABLE_PASSWORD = Option.create("security.disable.password", false);

	/**
	 * If http2 support should be enabled or not.
	 */
	public static final Option<Boolean> HTTP2 = Option.create("server.http2.enabled", false);

	/**
	 * If server should be started w/ SSL or not.
	 */
	public static final Option<Boolean> SSL_ENABLED = Option.create("ssl.enabled", false);

	/**
	 * If SSL is available, the client connection should use SSL or not.
	 */
	public static final Option<Boolean> SSL_REQUIRED = Option.create("ssl.required", false);

	/**
	 * The SSL port
	 */
	public static final Option<Integer> SSL_PORT = Option.create("server.port.ssl", null);

	/**
	 * If the client should provide a valid certificate when making a connection to the server.
	 */
	public static final Option<Boolean> SSL_CERT_REQUIRED = Option.create("ssl.cert.required", false);

	/**
	 * The file containing the keystore when starting Drasator with SSL enabled
	 */
	public static final Option<String> KEY_STORE = Option.create("javax.net.ssl.keyStore", System.getProperty("javax.net.ssl.keyStore", null));

	/**
	 * The password for the keystore when starting Drasator w/ SSL enabled
	 */
	public static final Option<char[]> KEY_STORE_PASSWD = Option.create("javax.net.ssl.keyStorePassword", System.getProperties().getProperty("javax.net.ssl.keyStorePassword", "").toCharArray());

	/**
	 * The key store and trust store defaults are read from the javax.net.ssl system properties
	 * once, when this class is initialized. Setting a property later changes nothing. When a
	 * property is unset, the passwords default to empty arrays and the types default to "JKS".
	 */
	public static final Option<String> KEY_STORE_TYPE = Option.create("javax.net.ssl.keyStoreType", System.getProperties().getProperty("javax.net.ssl.keyStoreType", "JKS"));

	/**
	 * When SSL is enabled, use the given trust store.
	 */
	public static final Option<String> TRUST_STORE = Option.create("javax.net.ssl.trustStore", System.getProperty("javax.net.ssl.trustStore", null));

	/**
	 * The password for the truststore when the server is running with SSL enabled.
	 */
	public static final Option<char[]> TRUST_STORE_PASSWD = Option.create("javax.net.ssl.trustStorePassword", System.getProperties().getProperty("javax.net.ssl.trustStorePassword", "").toCharArray());
	
	/**
	 * The type of the truststore when the server is running with SSL enabled.
	 */
	public static final Option<String> TRUST_STORE_TYPE =
			Option.create("javax.net.ssl.trustStoreType",
			              System.getProperties().getProperty("javax.net.ssl.trustStoreType", "JKS"));
	
	/**
	 * Origins that are allowed to make requests
	 */
	public static final Option<List<String>> CORS_ALLOWED_ORIGINS = Option.create("cors.allowed.origins", ImmutableList.of());

	public static final Option<Boolean> CORS_ALLOW_CREDENTIALS = Option.create("cors.allow.credentials", false);

	/**
	 * Enable the CORS handler. Default is for cors to be enabled
	 */
	public static final Option<Boolean> CORS_ENABLED = Option.create("cors.enabled", true);

	/**
	 * Set the maximum number of request parameters supported by the server
	 *
	 */
	public static final Option<Integer> MAX_REQUEST_PARAMETERS = Option.create("http.max.request.parameters", 1024);

	/**
	 * Full path to the web root.
	 */
	public static final Option<Path> WEB_ROOT = Option.create("web.root", null);

	/**
	 * Full path to the Kerberos keytab
	 */
	public static final Option<String> KRB5_KEYTAB = Option.create("krb5.keytab", null);

	/**
	 * If debug mode for krb5 is enabled
	 */
	public static final Option<Boolean> KRB5_DEBUG_MODE = Option.create("krb5.debug", false);

	/**
	 * Regex for translation user@domain to user
	 */
	public static final Option<String> KRB5_USERNAME_TRANSLATION = Option.create("krb5.user.translation.regex", "/:-");

	public static final Option<String> KRB5_ADMIN_PRINCIPAL = Option.create("krb5.admin.principal", null);

	/**
	 * Remote shutdown is on unless it is set to false.
	 */
	public static final Option<Boolean> REMOTE_SHUTDOWN = Option.create("remote.shutdown.enabled", true);

	/**
	 * Only static options and helpers live here, so instantiation throws.
	 */
	private ServerOptions() {
		throw new AssertionError();
	}

	public static String host(final Options theOptions) {
		return theOptions.get(HOST);
	}

	public static int port(final Options theOptions) {
		return theOptions.get(PORT);
	}

	public static int sslPort(final Options theOptions) {
		// When SSL_PORT is unset, the SSL port is derived from PORT. With PORT 5820 it is 5821, or
		// 5820 when sslRequired() holds, so both then share one port. PORT is read and unboxed
		// even if SSL_PORT is set.
		final int aPort = theOptions.get(PORT);
		return Optional.ofNullable(theOptions.get(SSL_PORT))
		               .orElse(aPort + (sslRequired(theOptions) ? 0 : 1));
	}

	public static boolean securityDisabled(final Options theOptions) {
		return theOptions.get(SECURITY_DISABLED);
	}

	/**
	 * Returns true if any of the {@link #HTTP2}, {@link #SSL_ENABLED}, {@link #SSL_REQUIRED} or
	 * {@link #SSL_CERT_REQUIRED} options are set in {@code theOptions}.
	 *
     * @param  theOptions the options
     * @return {@code true} if the server will be run with SSL.
     */
	public static boolean sslEnabled(final Options theOptions) {
		// HTTP2 alone makes this true, so turning on HTTP/2 also runs the server with SSL.
		return theOptions.is(HTTP2) || theOptions.is(SSL_ENABLED) || theOptions.is(SSL_REQUIRED) || theOptions.is(SSL_CERT_REQUIRED);
	}

	/**
	 * Set the server options to have the server accept SSL connections, but not validate the client provides a certificate
	 *
	 * @return the options
	 */
	public static Options secure() {
		// Because SSL_REQUIRED is set, sslPort() on these options returns the main port.
		return Options.create().set(SSL_ENABLED, true).set(SSL_REQUIRED, true);
	}

	/**
	 * Set the server options to have the server accept SSL connections and to validate the client provides a certificate
	 *
	 * @return the options
	 */
	public static Options secureRequireCert() {
		// Also carries SSL_ENABLED and SSL_REQUIRED from secure().
		return secure().set(SSL_CERT_REQUIRED, true);
	}

	/**
	 * Returns {@code true} if the options indicate SSL is required, false if client requests can optionally be made w/
	 * ssl
	 *
     * @param theOptions the options
     * @return {@code true} if ssl is required
     */
	public static boolean sslRequired(final Options theOptions) {
		// SSL_CERT_REQUIRED on its own counts as required. This also makes sslPort() fall back to
		// the main port.
		return theOptions.is(SSL_REQUIRED) || theOptions.is(SSL_CERT_REQUIRED);
	}
}
