/*
 * Builds an Undertow-backed HTTP Server for the kernel from a socket address and generic server
 * options. createServer accepts only an InetSocketAddress. It translates option keys from the
 * common server set to the HTTP server's own with mapOptions, then configures a builder with host,
 * port, the kernel and the service loader. The translated options reach the kernel only when the
 * server starts, through the onStart callback.
 */
package com.selrobex.drasator.protocols.http.server;

import com.codahale.metrics.MetricRegistry;
import com.selrobex.common.base.Option;
import com.selrobex.common.base.Options;
import com.selrobex.common.protocols.server.Server;
import com.selrobex.common.protocols.server.ServerFactory;
import com.selrobex.drasator.Kernel;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.drasator.http.server.ServerOptions;
import com.drasator.http.server.undertow.UndertowServer;

import java.net.InetSocketAddress;
import java.net.SocketAddress;

/**
 * Factory to create an {@link Server}, using the Undertow server, to create a server.
 */
public class UndertowServerFactory implements ServerFactory {

	/**
	 * A provider rather than a kernel: get() is called once while building and again later inside
	 * the onStart callback.
	 */
	private final Provider<Kernel> mKernel;

	private final DrasatorHttpServiceLoader mServiceLoader;

	private final org.apache.shiro.mgt.SecurityManager mSecurityManager;

	@Inject
	@VisibleForTesting
	public UndertowServerFactory(final Provider<Kernel> theKernel, final org.apache.shiro.mgt.SecurityManager theSecurityManager, DrasatorHttpServiceLoader theServiceLoader) {
		mKernel = theKernel;
		mServiceLoader = theServiceLoader;
		mSecurityManager = theSecurityManager;
	}

	public Server createServer(SocketAddress theAddress, Options theOptions) {
		// Delegates with a null metric registry.
		return createServer(theAddress, theOptions, null);
	}

	public Server createServer(SocketAddress theAddress, Options theOptions, MetricRegistry theMetrics) {
		// Any other SocketAddress fails with IllegalArgumentException, since host and port are
		// read below by casting to InetSocketAddress.
		Preconditions.checkArgument(theAddress instanceof InetSocketAddress);

		Options aOptions = mapOptions(theOptions);

		Kernel aKernel = mKernel.get();

		UndertowServer.UndertowServerBuilder aBuilder = UndertowServer.builder(mServiceLoader)
				.setAll(aOptions)
				.host(((InetSocketAddress)theAddress).getHostString())
				.port(((InetSocketAddress)theAddress).getPort())
				.kernel(aKernel)
				.onStart(() -> mKernel.get().setServerOptions(aOptions));

		// SSL_PORT is already an Undertow option key and is read straight from the caller's
		// options. Its value must be an Integer.
		if (theOptions.contains(ServerOptions.SSL_PORT)) {
			aBuilder.sslPort(theOptions.get(ServerOptions.SSL_PORT));
		}

		// The built Undertow server is wrapped together with the original address.
		return new UndertowHttpServer(aBuilder.build(), theAddress);
	}

	/**
	 * Copies every option into a new Options, renaming each listed key from the common
	 * ServerOptions to the same-named key of the HTTP server's ServerOptions and keeping the
	 * value. For example, a common SSL_ENABLED becomes the HTTP server's SSL_ENABLED with the same
	 * value.
	 */
	private Options mapOptions(final Options theOptions) {
		Options aOpts = Options.create();

		for (Option aOpt : theOptions) {
			if (com.selrobex.common.protocols.server.ServerOptions.SECURITY_DISABLED.equals(aOpt)) {
				aOpts.set(com.drasator.http.server.ServerOptions.SECURITY_DISABLED, theOptions.get(aOpt));
			}
			else if (com.selrobex.common.protocols.server.ServerOptions.CORS_ALLOWED_ORIGINS.equals(aOpt)) {
				aOpts.set(com.drasator.http.server.ServerOptions.CORS_ALLOWED_ORIGINS, theOptions.get(aOpt));
			}
			else if (com.selrobex.common.protocols.server.ServerOptions.CORS_ALLOW_CREDENTIALS.equals(aOpt)) {
				aOpts.set(com.drasator.http.server.ServerOptions.CORS_ALLOW_CREDENTIALS, theOptions.get(aOpt));
			}
			else if (com.selrobex.common.protocols.server.ServerOptions.CORS_ENABLED.equals(aOpt)) {
				aOpts.set(com.drasator.http.server.ServerOptions.CORS_ENABLED, theOptions.get(aOpt));
			}
			else if (com.selrobex.common.protocols.server.ServerOptions.KEY_STORE.equals(aOpt)) {
				aOpts.set(com.drasator.http.server.ServerOptions.KEY_STORE, theOptions.get(aOpt));
			}
			else if (com.selrobex.common.protocols.server.ServerOptions.KEY_STORE_PASSWD.equals(aOpt)) {
				aOpts.set(com.drasator.http.server.ServerOptions.KEY_STORE_PASSWD, theOptions.get(aOpt));
			}
			else if (com.selrobex.common.protocols.server.ServerOptions.KEY_STORE_TYPE.equals(aOpt)) {
				aOpts.set(com.drasator.http.server.ServerOptions.KEY_STORE_TYPE, theOptions.get(aOpt));
			}
			else if (com.selrobex.common.protocols.server.ServerOptions.SSL_CERT_REQUIRED.equals(aOpt)) {
				aOpts.set(com.drasator.http.server.ServerOptions.SSL_CERT_REQUIRED, theOptions.get(aOpt));
			}
			else if (com.selrobex.common.protocols.server.ServerOptions.SSL_ENABLED.equals(aOpt)) {
				aOpts.set(com.drasator.http.server.ServerOptions.SSL_ENABLED, theOptions.get(aOpt));
			}
			else if (com.selrobex.common.protocols.server.ServerOptions.SSL_REQUIRED.equals(aOpt)) {
				aOpts.set(com.drasator.http.server.ServerOptions.SSL_REQUIRED, theOptions.get(aOpt));
			}
			else if (com.selrobex.common.protocols.server.ServerOptions.TRUST_STORE.equals(aOpt)) {
				aOpts.set(com.drasator.http.server.ServerOptions.TRUST_STORE, theOptions.get(aOpt));
			}
			else if (com.selrobex.common.protocols.server.ServerOptions.TRUST_STORE_PASSWD.equals(aOpt)) {
				aOpts.set(com.drasator.http.server.ServerOptions.TRUST_STORE_PASSWD, theOptions.get(aOpt));
			}
			else if (com.selrobex.common.protocols.server.ServerOptions.TRUST_STORE_TYPE.equals(aOpt)) {
				aOpts.set(com.drasator.http.server.ServerOptions.TRUST_STORE_TYPE, theOptions.get(aOpt));
			}
			else if (com.selrobex.common.protocols.server.ServerOptions.KRB5_DEBUG_MODE.equals(aOpt)) {
				aOpts.set(com.drasator.http.server.ServerOptions.KRB5_DEBUG_MODE, theOptions.get(aOpt));
			}
			else if (com.selrobex.common.protocols.server.ServerOptions.KRB5_KEYTAB.equals(aOpt)) {
				aOpts.set(com.drasator.http.server.ServerOptions.KRB5_KEYTAB, theOptions.get(aOpt));
			}
			else if (com.selrobex.common.protocols.server.ServerOptions.KRB5_USERNAME_TRANSLATION.equals(aOpt)) {
				aOpts.set(com.drasator.http.server.ServerOptions.KRB5_USERNAME_TRANSLATION, theOptions.get(aOpt));
			}
			else if (com.selrobex.common.protocols.server.ServerOptions.KRB5_ADMIN_PRINCIPAL.equals(aOpt)) {
				aOpts.set(com.drasator.http.server.ServerOptions.KRB5_ADMIN_PRINCIPAL, theOptions.get(aOpt));
			}
			else if (com.selrobex.common.protocols.server.ServerOptions.SECURITY_DISABLE_PASSWORD.equals(aOpt)) {
				aOpts.set(com.drasator.http.server.ServerOptions.SECURITY_DISABLE_PASSWORD, theOptions.get(aOpt));
			}
			else if (com.selrobex.common.protocols.server.ServerOptions.REMOTE_SHUTDOWN.equals(aOpt)) {
				aOpts.set(com.drasator.http.server.ServerOptions.REMOTE_SHUTDOWN, theOptions.get(aOpt));
			}
			else if (Option.create("http.max.request.parameters").equals(aOpt)) {
				aOpts.set(com.drasator.http.server.ServerOptions.MAX_REQUEST_PARAMETERS, theOptions.get(aOpt));
			}
			else {
				// Any other key, SSL_PORT among them, is copied under its own name, so setAll
				// receives translated and untouched keys together.
				aOpts.set(aOpt, theOptions.get(aOpt));
			}
		}

		return aOpts;
	}
}
