/*
 * Opens HTTP and HTTPS connections. connect checks the URL, fills in port 5820 when none is given,
 * picks credentials and hands off to HttpConnection.create. connectAdmin builds an admin client on
 * the server's /admin path and wraps it in AdminConnectionImpl. Both take credentials from the
 * CREDENTIALS_SUPPLIER option when it is set, else from CREDENTIALS. When neither yields any,
 * connect falls back to username and password, while connectAdmin builds its client without
 * credentials. The view sets injected at construction go to every connection made.
 */
package com.selrobex.drasator.protocols.http.client;

import com.selrobex.common.base.Options;
import com.selrobex.common.base.Strings2;
import com.selrobex.common.inject.OptionalConstructorParam;
import com.selrobex.common.view.Views;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.Connection;
import com.selrobex.drasator.api.ConnectionConfiguration;
import com.selrobex.drasator.api.ConnectionCredentials;
import com.selrobex.drasator.api.ConnectionView;
import com.selrobex.drasator.api.Driver;
import com.selrobex.drasator.api.LoginConnectionConfiguration;
import com.selrobex.drasator.api.admin.AdminConnection;
import com.selrobex.drasator.api.admin.AdminConnectionView;
import com.selrobex.drasator.server.DrasatorConnectionException;
import com.google.common.base.Throwables;
import com.google.inject.Inject;

import java.net.URI;
import java.net.URL;
import java.util.Collections;
import java.util.Set;
import java.util.function.Supplier;

import org.apache.http.auth.Credentials;

/**
 * <p>A {@link com.selrobex.drasator.api.Driver} which supports the use of {@code http://} and {@code https://} URLs</p>
 *
 * @see HttpConnection
 */
public final class HttpDriver implements Driver {
    private final Views<Connection> mConnectionViews;
    private final Views<AdminConnection> mAdminConnectionViews;

    @Inject
    public HttpDriver(final OptionalConstructorParam<Set<ConnectionView>> theConnectionViews,
                      final OptionalConstructorParam<Set<AdminConnectionView>> theAdminConnectionViews) {
        // A view set that was not injected becomes an empty set.
        mConnectionViews = Views.of((Set) theConnectionViews.or(Collections.emptySet()));
        mAdminConnectionViews = Views.of((Set) theAdminConnectionViews.or(Collections.emptySet()));
    }

    public Connection connect(String theURL, Options theOptions) throws DrasatorException {
        if (acceptsURL(theURL)) {
            try {
                URI aURI = new URI(theURL);

                // A URL such as http:foo passes acceptsURL but has no host, so it is rejected
                // here.
                if (aURI.getHost() == null) {
                    throw new DrasatorException(theURL + " is an invalid connection string.");
                }

                int aPort = aURI.getPort() != -1 ? aURI.getPort() : 5820;

                aURI = new URI(aURI.getScheme(), aURI.getUserInfo(), aURI.getHost(), aPort, aURI.getPath(),
                                                                             aURI.getQuery(), aURI.getFragment());

                ConnectionCredentials aCreds = null;
                Supplier<ConnectionCredentials> aCredSupplier = theOptions.get(ConnectionConfiguration.CREDENTIALS_SUPPLIER);
                if (aCredSupplier != null) {
                    // The supplier is called once per connect and takes precedence over a fixed
                    // CREDENTIALS value.
                    aCreds = aCredSupplier.get();
                }
                else {
                    aCreds = theOptions.get(ConnectionConfiguration.CREDENTIALS);
                }

                if (aCreds == null) {
                    // With no credential object at all, login uses the username and password
                    // options.
                    String aUsername = theOptions.get(LoginConnectionConfiguration.USERNAME);
                    String aPasswd = theOptions.get(LoginConnectionConfiguration.PASSWORD);
                    return HttpConnection.create(mConnectionViews, aURI, aUsername, aPasswd, theOptions);
                }
                else {
                    Credentials aCredentials = aCreds.getHttpCredentials();
                    return HttpConnection.create(mConnectionViews, aURI, aCredentials, theOptions);
                }
            }
            catch (Exception e) {
                // DrasatorException passes through unchanged. Other exceptions are rewrapped using
                // only their message.
                Throwables.propagateIfInstanceOf(e, DrasatorException.class);
                throw new DrasatorException(e.getMessage());
            }
        }
        else {
            throw new DrasatorException("The HTTP driver does not accept URLs of the provided form");
        }
    }

    /**
     * Reads credentials the same way as connect, but does not check the scheme prefix. The port
     * default applies only to the admin URL built below, and AdminConnectionImpl receives the
     * original string.
     */
    public AdminConnection connectAdmin(String theURL, Options theOptions) throws DrasatorException {
        try {
            URI aURI = new URI(theURL);

            if (aURI.getHost() == null) {
                throw new DrasatorException(theURL + " is an invalid connection string.");
            }

            int aPort = aURI.getPort() != -1 ? aURI.getPort() : 5820;

            ConnectionCredentials aCreds = null;
            Supplier<ConnectionCredentials> aCredSupplier = theOptions.get(ConnectionConfiguration.CREDENTIALS_SUPPLIER);
            if (aCredSupplier != null) {
                aCreds = aCredSupplier.get();
            }
            else {
                aCreds = theOptions.get(ConnectionConfiguration.CREDENTIALS);
            }

            HttpAdminClientImpl aClient;

            if (aCreds != null) {
                aClient = new HttpAdminClientImpl(new URL(aURI.getScheme(), aURI.getHost(), aPort, "/admin"),
                                                      theOptions, aCreds.getHttpCredentials());
            }
            else {
                aClient = new HttpAdminClientImpl(new URL(aURI.getScheme(), aURI.getHost(), aPort, "/admin"),
                                                      theOptions);
            }

            try {
                aClient.connect();

                return new AdminConnectionImpl(theURL, aClient, mAdminConnectionViews, theOptions);
            }
            catch (Exception e) {
                // Closing on failure means a failed admin login leaves no client open.
                aClient.close();
                throw e;
            }
        }
        catch (Exception e) {
            if (e.getMessage() != null && e.getMessage().equals("Connection refused")) {
                throw new DrasatorConnectionException("Connection refused: "+ Strings2.withoutTrailingSlash(theURL), e);
            }
            // DrasatorException and unchecked exceptions pass through as they are; anything else
            // is wrapped with its cause kept.
            Throwables.propagateIfPossible(e, DrasatorException.class);
            throw new DrasatorException(e);
        }
    }

    public int getMajorVersion() {
        return 1;
    }

    public int getMinorVersion() {
        return 0;
    }

    public boolean acceptsURL(String theURL) {
        // Matching is a case-sensitive prefix test, so a URL starting with HTTP: is refused.
        return theURL.startsWith("http:") || theURL.startsWith("https:");
    }
}
