package com.selrobex.drasator.protocols.snarl.pack.client;

import com.selrobex.common.base.Options;
import com.selrobex.common.inject.OptionalConstructorParam;
import com.selrobex.common.protocols.client.ClientException;
import com.selrobex.common.view.Views;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.Connection;
import com.selrobex.drasator.api.ConnectionView;
import com.selrobex.drasator.api.Driver;
import com.selrobex.drasator.api.LoginConnectionConfiguration;
import com.selrobex.drasator.api.admin.AdminConnection;
import com.selrobex.drasator.api.admin.AdminConnectionImpl;
import com.selrobex.drasator.api.admin.AdminConnectionView;
import com.selrobex.drasator.protocols.SPECMessageContext;
import com.selrobex.drasator.protocols.client.SPECClientUtil;
import com.selrobex.drasator.protocols.client.admin.StatefulAdminClient;
import com.selrobex.drasator.protocols.snarl.client.SNARLClient;
import com.selrobex.drasator.protocols.snarl.client.SNARLConnection;
import com.selrobex.drasator.protocols.snarl.client.admin.SNARLAdminClient;
import com.selrobex.drasator.security.DrasatorAuthenticationException;
import com.google.inject.Inject;

import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.Set;

public final class PackSNARLDriver implements Driver {

	private final PackSNARLClientFactory mClientFactory;
	private final PackSNARLAdminClientFactory mAdminClientFactory;

	private final Views<Connection> mConnectionViews;
	private final Views<AdminConnection> mAdminConnectionViews;

	@Inject
	public PackSNARLDriver(final PackSNARLClientFactory theSNARLClientFactory, final PackSNARLAdminClientFactory theSNARLAdminClientFactory,
	                       final OptionalConstructorParam<Set<ConnectionView>> theConnectionViews, final OptionalConstructorParam<Set<AdminConnectionView>> theAdminConnectionViews) {
		mClientFactory = theSNARLClientFactory;
		mAdminClientFactory = theSNARLAdminClientFactory;

		// A missing optional view set becomes an empty set, so Views.of always receives a set.
		mConnectionViews = Views.of(theConnectionViews.or(Collections.<ConnectionView>emptySet()));
		mAdminConnectionViews = Views.of(theAdminConnectionViews.or(Collections.<AdminConnectionView>emptySet()));
	}

	@Override
	public Connection connect(final String theURL, final Options theOptions) throws DrasatorException {
		SNARLClient aClient = null;

		try {
			// The URI is parsed before the scheme check, so a malformed string surfaces as a
			// wrapped URISyntaxException rather than the scheme message.
			URI aURI = new URI(theURL);

			if (!acceptsURL(theURL)) {
				throw new DrasatorException("The Drasator SNARL driver does not accept URLs of the provided form");
			}

			String aUsername = (String) theOptions.get(LoginConnectionConfiguration.USERNAME);
			String aPasswd = (String) theOptions.get(LoginConnectionConfiguration.PASSWORD);

			// Only the password is required; a null username is passed on to the client unchanged.
			if (aPasswd == null) {
				throw new DrasatorAuthenticationException("Password not contained in connection properties");
			}

			String path = aURI.getPath();
			int aPort = aURI.getPort() != -1 ? aURI.getPort() : 5820;
			String aIndex = path.startsWith("/") ? path.substring(1) : path;

			try {
				if (aURI.getHost() == null) {

					throw new DrasatorException(theURL + " is an invalid connection string.");
				}

				InetSocketAddress aAddr = new InetSocketAddress(aURI.getHost(), aPort);

				aClient = mClientFactory.createClient(aAddr, false);

				// Logs in to the database aIndex with the credentials and options; the returned
				// context is handed to the connection.
				SPECMessageContext aCxt = aClient.connect(aIndex, aUsername, aPasswd.toCharArray(), theOptions);

				return new SNARLConnection(aURI.resolve("/").toString(), mConnectionViews, aClient, aCxt);
			}
			catch (ConnectException e) {
				throw new DrasatorException(e);
			}
			catch (ClientException e) {
				// The client is closed before SPECClientUtil converts the error.
				aClient.close();
				throw SPECClientUtil.toDrasatorException(e);
			}
		} catch (URISyntaxException e) {
			throw new DrasatorException(e);
		}
	}

	@Override
	public AdminConnection connectAdmin(final String theURL, final Options theOptions) throws DrasatorException {
		SNARLAdminClient aClient = null;

		try {
			URI aURI = new URI(theURL);

			// Same port default as connect: with no port in the URL, 5820 is used.
			int aPort = aURI.getPort() != -1 ? aURI.getPort() : 5820;

			if (aURI.getHost() == null) {
				throw new DrasatorException(theURL + " is an invalid connection string");
			}

			// The factory result is cast to SNARLAdminClient; the bound factory yields
			// PackAdminClient, which extends that interface.
			aClient = (SNARLAdminClient) mAdminClientFactory.createClient(new InetSocketAddress(aURI.getHost(), aPort), false);

			String aUsername = (String) theOptions.get(LoginConnectionConfiguration.USERNAME);
			String aPasswd = (String) theOptions.get(LoginConnectionConfiguration.PASSWORD);

			// This check runs after the client exists, so a missing password also makes the catch
			// below close the client.
			if (aPasswd == null) {
				throw new DrasatorAuthenticationException("Password not contained in connection properties");
			}

			// The raw client and the credentials are combined into a StatefulAdminClient, and the
			// connection works through that wrapper.
			StatefulAdminClient<SPECMessageContext> aStatefulClient = new StatefulAdminClient<SPECMessageContext>(aClient, aUsername, aPasswd.toCharArray());

			return new AdminConnectionImpl(theURL, aStatefulClient, mAdminConnectionViews, theOptions);
		}
		catch (Exception e) {
			// Every failure in this method ends here; the null check covers failures that happen
			// before the client exists, such as a missing host.
			if (aClient != null) {
				aClient.close();
			}

			throw SPECClientUtil.toDrasatorException(e);
		}
	}

	@Override
	public int getMajorVersion() {
		return 2;
	}

	@Override
	public int getMinorVersion() {
		return 0;
	}

	@Override
	public boolean acceptsURL(final String theURL) {
		return theURL.startsWith("snarlp://");
	}
}
