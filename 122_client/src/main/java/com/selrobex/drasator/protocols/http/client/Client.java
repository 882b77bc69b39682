package com.selrobex.drasator.protocols.http.client;

import com.selrobex.common.base.Options;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.server.DrasatorConnectionException;

import java.net.ConnectException;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.auth.Credentials;
import org.apache.http.protocol.HttpContext;

public interface Client extends AutoCloseable {

    /**
     * {@inheritDoc}
     */
    void close();

    /**
     * Connects to the server using the supplied credentials, if necessary.
     *
     * Will also obtain server information and return a properly filled out {@link Options} map for use when connecting to repos.
     *
     * @param theCreds the credentials to use when connection (in the form of a Apache HTTP client {@link org.apache.http.auth.Credentials} instance)
     * @return a properly configured {@link Options} map
     * @throws DrasatorException if there was an error while connecting
     */
    public abstract Options connect(Credentials theCreds) throws DrasatorException;

    /**
     * Connects to the server using the supplied credentials, if necessary.
     *
     * Will also obtain server information and return a properly filled out {@link Options} map for use when connecting to repos.
     *
     * @param theUsername the username to use when connection
     * @param thePassword the password to use when connecting
     * @return a properly configured {@link Options} map
     * @throws DrasatorException if there was an error while connecting
     */
    public abstract Options connect(String theUsername, char[] thePassword) throws DrasatorException;

    public HttpContext context();

    public String url(String thePath);

    public HttpResponse execute(final HttpRequest theRequest);

    public static DrasatorException toDrasatorException(Exception theException) {
        return toDrasatorException(null, theException);
    }

    public static DrasatorException toDrasatorException(String theMsg, Exception theException) {
        Throwable e = theException;

        // Walks the cause chain. A DrasatorException found along it is returned as it is. The first
        // connect failure (a ConnectException, or any class whose simple name contains
        // HttpHostConnectException) becomes a DrasatorConnectionException, carrying theMsg when one
        // is given.
        while (e != null && !(e instanceof DrasatorException)) {
            if (e.getCause() instanceof DrasatorException) {
                return (DrasatorException) e.getCause();
            }
            else if (e.getCause() instanceof ConnectException || (e.getCause() != null && e.getCause().getClass().getSimpleName().contains("HttpHostConnectException"))) {
                return theMsg != null
                    ? new DrasatorConnectionException(theMsg, e.getCause())
                    : new DrasatorConnectionException(e.getCause());
            }
            else {
                e = e.getCause();
            }
        }

        // If theException is itself a DrasatorException, it is returned and theMsg is ignored.
        // Otherwise a new DrasatorException wraps theException itself, not its last cause.
        if (e != null && e instanceof DrasatorException) {
            return (DrasatorException) e;
        }
        else if (theMsg != null) {
            return new DrasatorException(theMsg, theException);
        }

        return new DrasatorException(theException);
    }
}
