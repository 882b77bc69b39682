package com.selrobex.drasator.protocols.http.client;

import com.selrobex.common.base.Options;
import com.selrobex.common.protocols.AuthenticationException;
import com.selrobex.common.util.ServiceLoaders;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.Connection;
import com.selrobex.drasator.api.ConnectionViews;
import com.selrobex.drasator.api.Driver;
import com.selrobex.drasator.api.LoginConnectionConfiguration;
import com.selrobex.drasator.api.admin.AdminConnection;
import com.selrobex.drasator.api.admin.AdminConnectionImpl;
import com.selrobex.drasator.protocols.client.admin.StatefulAdminClient;
import com.selrobex.drasator.security.DrasatorAuthenticationException;
import com.google.common.base.Throwables;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Module;

import java.net.InetSocketAddress;
import java.net.URI;
import java.util.Collection;

/**
 * Implementation of {@link Driver} for connections to Drasator Server.
 *
 */
public final class HttpDriver implements Driver {

    private final ConnectionViews mConnectionViews;

    /**
     * Constructs a new connection driver
     */
    public HttpDriver() {
        // Modules are found through the service loader, and the views are built once per driver
        // instance.
        final Collection<HttpClientModule> aModules = ServiceLoaders.instancesOf(HttpClientModule.class);
        final Injector inj = Guice.createInjector(aModules.toArray(new Module[aModules.size()]));
        mConnectionViews = inj.getInstance(ConnectionViews.class);
    }

    /**
     * Open a client connection to a remote server, either using *http* or *https* as the underlying
     * transport.
     *
     * @param theURL     the URL of the database to connect to
     * @param theOptions the connection options, including the login credentials
     * @return the connection to the database
     * @throws DrasatorException if the URL is not accepted or the connection could not be opened
     */
    @SuppressWarnings("rawtypes")
    public Connection connect(final String theURL, final Options theOptions) throws DrasatorException {
        if (acceptsURL(theURL)) {
            String aUsername = (String) theOptions.get(LoginConnectionConfiguration.USERNAME);
            String aPasswd = (String) theOptions.get(LoginConnectionConfiguration.PASSWORD);

            try {
                // use the default port if the URL doesn't give one
                URI aURI = new URI(theURL);
                int aPort = aURI.getPort() != -1 ? aURI.getPort() : 5820;
                // Scheme, user info, host, path, query and fragment are carried over unchanged;
                // only the port is filled in.
                aURI = new URI(aURI.getScheme(), aURI.getUserInfo(), aURI.getHost(), aPort, aURI.getPath(), aURI.getQuery(), aURI.getFragment());
                HttpConnection c = new HttpConnection(mConnectionViews, aURI.toURL(), aUsername, aPasswd, theOptions);
                // home() is called before returning, so a failure it reports surfaces from connect
                // rather than on first use.
                c.home();
                return c;
            } catch (Exception e) {
                if (e instanceof AuthenticationException) {
                    throw new DrasatorAuthenticationException(e);
                }

                // A DrasatorException is rethrown as is. Any other exception is rewrapped with only
                // its message, without the cause.
                Throwables.propagateIfInstanceOf(e, DrasatorException.class);
                throw new DrasatorException(e.getMessage());
            }
        }

        throw new DrasatorException("The HTTP driver does not accept URLs of the provided form");
    }

    public AdminConnection connectAdmin(final String theURL, final Options theOptions) throws DrasatorException {
        HttpAdminClient aClient = null;
        try {
            URI aURI = new URI(theURL);
            int aPort = aURI.getPort() != -1 ? aURI.getPort() : 5820;
            // The secure flag is true only for the exact lowercase scheme "https".
            aClient = new HttpAdminClientImpl(new InetSocketAddress(aURI.getHost(), aPort), aURI.getScheme().equals("https"));

            final String aUsername = (String) theOptions.get(LoginConnectionConfiguration.USERNAME);
            final String aPasswd = (String) theOptions.get(LoginConnectionConfiguration.PASSWORD);

            // A missing password throws a NullPointerException here, and the catch still closes
            // the client created above.
            return new AdminConnectionImpl(theURL, new StatefulAdminClient(aClient, aUsername, aPasswd.toCharArray()));
        } catch (Exception e) {
            // Closes the client when anything after its creation fails, so it is not left open.
            if (aClient != null) {
                aClient.close();
            }
            if (e instanceof AuthenticationException) {
                throw new DrasatorAuthenticationException(e);
            }
            // Unchecked exceptions and DrasatorException pass through unchanged; checked ones are
            // wrapped with their cause.
            Throwables.propagateIfPossible(e, DrasatorException.class);
            throw new DrasatorException(e);
        }
    }

    /**
     * Retrieves the major version for this driver
     *
     * @return an int representing the major version of this driver
     */
    public int getMajorVersion() {
        return 1;
    }

    /**
     * Retrieves the minor version for this driver
     *
     * @return an int representing the minor version of this driver
     */
    public int getMinorVersion() {
        return 0;
    }

    /**
     * If this driver accepts URLs of the form http[s]://... then return true.
     *
     * @param theURL the URL to accept
     * @return true if the {@link Driver} accepts the URL
     */
    public boolean acceptsURL(final String theURL) {
        // The prefix test is case-sensitive, so "HTTP:" is rejected. A null URL throws a
        // NullPointerException.
        return theURL.startsWith("http:") || theURL.startsWith("https:");
    }

}
