package com.selrobex.drasator.protocols.snarl.client;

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
import com.selrobex.drasator.protocols.snarl.client.admin.SNARLAdminClient;
import com.selrobex.drasator.protocols.snarl.client.admin.SNARLAdminClientFactory;
import com.selrobex.drasator.protocols.snarl.client.admin.SNARLAdminClientModule;
import com.selrobex.drasator.security.DrasatorAuthenticationException;
import com.google.common.collect.ObjectArrays;
import com.google.common.collect.Sets;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.Module;
import com.google.inject.TypeLiteral;

import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collection;
import java.util.Collections;
import java.util.ServiceLoader;
import java.util.Set;

public final class SNARLDriver implements Driver {

	/**
	 * Makes the SNARLClient behind each connect call, either with no arguments for "local" or with
	 * an address and a flag set by the scheme.
	 */
	private final SNARLClientFactory mClientFactory;

	private final SNARLAdminClientFactory mAdminClientFactory;

	/**
	 * Handed to every SNARLConnection this driver returns; mAdminConnectionViews plays the same
	 * part for admin connections.
	 */
	private final Views<Connection> mConnectionViews;

    private final Views<AdminConnection> mAdminConnectionViews;

	public SNARLDriver() {

        // Collecting into a HashSet drops modules that are equal to each other. The set's
        // iteration order, not the ServiceLoader order, decides where each module sits in the
        // injector's array.
        Collection<SNARLClientModule> aModules = Sets.newHashSet(ServiceLoader.load(SNARLClientModule.class).iterator());

        // The two built-in modules come first and the discovered ones after. All of them go into a
        // single injector, so the factories and view sets below can come from bindings in any of
        // them.
        Injector inj = Guice.createInjector(ObjectArrays.concat(new Module[] {new DefaultSNARLClientModule(), new SNARLAdminClientModule()}, aModules.toArray(new Module[aModules.size()]), Module.class));

		mClientFactory = inj.getInstance(SNARLClientFactory.class);

		mAdminClientFactory = inj.getInstance(SNARLAdminClientFactory.class);

		// When the optional parameter holds no ConnectionView set, or(...) supplies an empty one,
		// so connections still get a Views object.
		mConnectionViews = Views.of(inj.getInstance(Key.get(new TypeLiteral<OptionalConstructorParam<Set<ConnectionView>>>() {})).or(Collections.<ConnectionView>emptySet()));

        mAdminConnectionViews = Views.of(inj.getInstance(Key.get(new TypeLiteral<OptionalConstructorParam<Set<AdminConnectionView>>>() {})).or(Collections.<AdminConnectionView>emptySet()));
	}

	@Override
	public Connection connect(String theURL, Options theOptions) throws DrasatorException {
		SNARLClient aClient = null;
		try {
			// The URL is parsed before acceptsURL is checked. A malformed string therefore
			// surfaces as a wrapped URISyntaxException rather than as the rejection message.
			URI aURI = new URI(theURL);
			if (!acceptsURL(theURL)) {
				throw new DrasatorException("The Drasator SNARL driver does not accept URLs of the provided form");
			}

            String aUsername = theOptions.get(LoginConnectionConfiguration.USERNAME);
            String aPasswd = theOptions.get(LoginConnectionConfiguration.PASSWORD);

            String path = aURI.getPath();
			int aPort;
			if (aURI.getPort() != -1) {
				aPort = aURI.getPort();
			}
			else {
				aPort = 5820;
			}

            String aIndex;

            // The index is the path minus one leading slash, so "/db" becomes "db" and a path of
            // "/" gives an empty index.
            if (path.startsWith("/")) {
                aIndex = path.substring(1);
            } else {
                aIndex = path;
            }

            try {
                // A URL without a host is rejected here, before any client exists, so the catch
                // blocks below have nothing to close.
                if (aURI.getHost() == null) {
                    throw new DrasatorException(theURL + " is an invalid connection string.");
                }

                String aServerURL = null;
                // Only the exact, case-sensitive host "local" selects the factory's no-address
                // client instead of a network one.
                if (aURI.getHost().equals("local")) {
                    aServerURL = "snarl://local";
                    aClient = mClientFactory.createClient();
                }
                else {
                    InetSocketAddress aAddr = new InetSocketAddress(aURI.getHost(), aPort);
                    aServerURL = aAddr.getHostName();
                    // The second argument is true only for the "snarls" scheme and false for
                    // "snarl".
                    aClient = mClientFactory.createClient(aAddr, aURI.getScheme().equals("snarls"));
                }

                // The index, user name, password characters and options go to the server together
                // in this one call. The returned context is then kept by the connection.
                SPECMessageContext aCxt = aClient.connect(aIndex, aUsername, aPasswd.toCharArray(), theOptions);

                return new SNARLConnection(aURI.resolve("/").toString(), mConnectionViews, aClient, aCxt);
            }
            catch (ConnectException cause) {
                    if (aClient != null) {
                        aClient.close();
                    }
                    throw new DrasatorException(cause);
            }
            catch (ClientException cause) {
                if (aClient != null) {
                    aClient.close();
                }
                throw SPECClientUtil.toDrasatorException(cause);
            }
        } catch (URISyntaxException cause) {
            throw new DrasatorException(cause);
        }
	}

    @Override
    public AdminConnection connectAdmin(String theURL, Options theOptions) throws DrasatorException {
        SNARLAdminClient aClient = null;
        try {
            URI aURI = new URI(theURL);
            int aPort;
            if (aURI.getPort() != -1) {
                aPort = aURI.getPort();
            }
            else {
                aPort = 5820;
            }

            if (aURI.getHost() == null) {
                throw new DrasatorException(theURL + " is an invalid connection string");
            }

            // Unlike connect, the admin client is created before the credentials are read. A
            // missing password therefore still reaches the catch below with a client to close.
            if (aURI.getHost().equals("local")) {
                aClient = mAdminClientFactory.createClient();
            }
            else {
                aClient = mAdminClientFactory.createClient(new InetSocketAddress(aURI.getHost(), aPort), aURI.getScheme().equals("snarls"));
            }

            String aUsername = theOptions.get(LoginConnectionConfiguration.USERNAME);
            String aPasswd = theOptions.get(LoginConnectionConfiguration.PASSWORD);
            // A null password raises DrasatorAuthenticationException, which the catch below turns
            // into its converted form after closing the client.
            if (aPasswd == null) {
                throw new DrasatorAuthenticationException("Password not contained in connection properties");
            }

            // The admin connection keeps the URL exactly as given, path included. It wraps the
            // client in a StatefulAdminClient that holds the user name and password.
            return new AdminConnectionImpl<>(theURL, new StatefulAdminClient<>(aClient, aUsername, aPasswd.toCharArray()), mAdminConnectionViews, theOptions);
        } catch (Exception cause) {
            if (aClient != null) {
                aClient.close();
            }

            throw SPECClientUtil.toDrasatorException(cause);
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
    public boolean acceptsURL(String theURL) {
        return theURL.startsWith("snarl://") || theURL.startsWith("snarls://");
    }
}
