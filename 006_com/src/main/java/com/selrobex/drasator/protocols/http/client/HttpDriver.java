/*
 * Opens HTTP and HTTPS connections to a running server, both ordinary and admin. The constructor
 * loads client modules through the service loader and builds the views for both connection kinds
 * from the sets the modules bind. connect checks the URL form, fills in the default port and hands
 * off to HttpConnection.create; connectAdmin keeps only the scheme, host and port for its client.
 * Both turn failures into DrasatorException, and authentication failures into
 * DrasatorAuthenticationException.
 */
package com.selrobex.drasator.protocols.http.client;

import com.selrobex.common.base.Options;
import com.selrobex.common.inject.OptionalConstructorParam;
import com.selrobex.common.protocols.AuthenticationException;
import com.selrobex.common.util.ServiceLoaders;
import com.selrobex.common.view.Views;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.Connection;
import com.selrobex.drasator.api.ConnectionView;
import com.selrobex.drasator.api.Driver;
import com.selrobex.drasator.api.LoginConnectionConfiguration;
import com.selrobex.drasator.api.admin.AdminConnection;
import com.selrobex.drasator.api.admin.AdminConnectionImpl;
import com.selrobex.drasator.api.admin.AdminConnectionView;
import com.selrobex.drasator.protocols.client.admin.StatefulAdminClient;
import com.selrobex.drasator.security.DrasatorAuthenticationException;
import com.google.common.base.Throwables;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.Module;
import com.google.inject.TypeLiteral;

import java.net.URI;
import java.net.URL;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;

/**
 * Provides connections for making requests to a currently running Drasator HTTP Protocol instance.
 */
public final class HttpDriver implements Driver {

	/** The views to apply to connections */
	private final Views<Connection> mConnectionViews;

	/** The views to apply to admin connections */
	private final Views<AdminConnection> mAdminConnectionViews;

	/**
	 * Create a new driver.
	 */
	public HttpDriver() {
		// load the connection views from the client modules found by the service loader
		Collection<HttpClientModule> aModules = ServiceLoaders.instancesOf(HttpClientModule.class);
		Injector inj = Guice.createInjector(aModules.toArray(new Module[aModules.size()]));

		// When the optional parameter carries no set, the or fallback supplies an empty one, so
		// connections get no views.
		mConnectionViews = Views.of(inj.getInstance(Key.get(new TypeLiteral<OptionalConstructorParam<Set<ConnectionView>>>() {}))
		                               .or(Collections.<ConnectionView>emptySet()));
		mAdminConnectionViews = Views.of(inj.getInstance(Key.get(new TypeLiteral<OptionalConstructorParam<Set<AdminConnectionView>>>() {}))
		                                    .or(Collections.<AdminConnectionView>emptySet()));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Connection connect(final String theURL, final Options theOptions) throws DrasatorException {
		// URLs that do not start with http: or https: go straight to the error at the end.
		if (acceptsURL(theURL)) {
			final String aUsername = theOptions.get(LoginConnectionConfiguration.USERNAME);
			final String aPasswd = theOptions.get(LoginConnectionConfiguration.PASSWORD);

			try {
				URI aURI = new URI(theURL);
				// A string such as http:foo parses as a URI but has no host, so it is rejected
				// here.
				if (aURI.getHost() == null) {
					throw new DrasatorException(theURL + " is an invalid connection string.");
				}

				// fall back to the default server port when none is given
				int aPort = (aURI.getPort() != -1) ? aURI.getPort() : 5820;
				aURI = new URI(aURI.getScheme(), aURI.getUserInfo(), aURI.getHost(), aPort, aURI.getPath(), aURI.getQuery(), aURI.getFragment());
				// The full options, including username and password, go to the connection, which
				// logs in while it is being created.
				return HttpConnection.create(mConnectionViews, aURI.toURL(), aUsername, aPasswd, theOptions);
			} catch (Exception e) {
				// Authentication failures become DrasatorAuthenticationException, and
				// DrasatorExceptions pass through. Anything else becomes a DrasatorException
				// carrying only the message.
				if (e instanceof AuthenticationException) {
					throw new DrasatorAuthenticationException(e);
				}
				Throwables.propagateIfInstanceOf(e, DrasatorException.class);
				throw new DrasatorException(e.getMessage());
			}
		}

		throw new DrasatorException("The HTTP driver does not accept URLs of the provided form");
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public AdminConnection connectAdmin(final String theURL, final Options theOptions) throws DrasatorException {
		// Declared outside the try so that a client already built can be closed if a later step
		// fails.
		HttpAdminClient aClient = null;

		try {
			URI aURI = new URI(theURL);
			if (aURI.getHost() == null) {
				throw new DrasatorException(theURL + " is an invalid connection string.");
			}

			// The path and query are dropped, so the admin client is built from scheme, host and
			// port only. Unlike connect, no port is filled in here: a URL without one yields port
			// -1, which URL treats as the protocol's default.
			aClient = new HttpAdminClientImpl(new URL(aURI.getScheme(), aURI.getHost(), aURI.getPort(), ""), theOptions);
			final String aUsername = theOptions.get(LoginConnectionConfiguration.USERNAME);
			final String aPasswd = theOptions.get(LoginConnectionConfiguration.PASSWORD);

			// The connection keeps the original URL string, path included, while the client uses
			// the reduced URL.
			return new AdminConnectionImpl<>(theURL, new StatefulAdminClient<>(aClient, aUsername, aPasswd.toCharArray()), mAdminConnectionViews, theOptions);
		} catch (Exception e) {
			// Closes the client on any failure, including errors from building the admin
			// connection after the client was made.
			if (aClient != null) {
				aClient.close();
			}
			if (e instanceof AuthenticationException) {
				throw new DrasatorAuthenticationException(e);
			}
			// DrasatorExceptions and unchecked exceptions are rethrown as they are; other checked
			// exceptions are wrapped with their cause.
			Throwables.propagateIfPossible(e, DrasatorException.class);
			throw new DrasatorException(e);
		}

	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getMajorVersion() {
		// Together with getMinorVersion, the driver reports version 1.0.
		return 1;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getMinorVersion() {
		return 0;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean acceptsURL(final String theURL) {
		return theURL.startsWith("http:") || theURL.startsWith("https:");
	}
}
