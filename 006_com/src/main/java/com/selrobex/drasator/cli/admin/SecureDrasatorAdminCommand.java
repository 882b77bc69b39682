/*
 * Base for admin commands that need an authenticated AdminConnection. The final call() fixes the
 * order: validate option patterns, open a connection with credentials for the resolved server, run
 * the subclass's performSecure, then close the connection. Connection failures and security
 * exceptions are turned into CliException messages looked up by key through get. Helpers parse
 * permission arguments, namely an action name and a resource written as type:name.
 */
package com.selrobex.drasator.cli.admin;

import com.selrobex.common.protocols.client.ClientException;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.admin.AdminConnection;
import com.selrobex.drasator.api.admin.AdminConnectionConfiguration;
import com.selrobex.drasator.cli.CliException;
import com.selrobex.drasator.cli.PasswordReader;
import com.selrobex.drasator.security.ActionType;
import com.selrobex.drasator.security.CoreResourceType;
import com.selrobex.drasator.security.GenericSecurityResourceTypeRegistry;
import com.selrobex.drasator.security.OperationNotSupportedException;
import com.selrobex.drasator.security.SecurityResourceType;
import com.selrobex.drasator.security.DrasatorAuthenticationException;
import com.selrobex.drasator.security.DrasatorAuthorizationException;
import com.selrobex.drasator.security.DrasatorSecurityException;
import com.google.common.base.Joiner;

import java.net.ConnectException;
import java.net.PasswordAuthentication;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class SecureDrasatorAdminCommand<T> extends DrasatorAdminCommand<T> {

    private static final Logger LOGGER = LoggerFactory.getLogger(DrasatorAdminCommand.class);

    /**
     * A connection to a Drasator Server Admin API
     */
    private AdminConnection mAdminConnection;

    public SecureDrasatorAdminCommand(PasswordReader theReader) {
        super(theReader);
    }

    /**
     * If secureSessionStart throws, the try is never entered and no close is attempted; once it
     * succeeds, the finally closes the connection whether performSecure returns or throws.
     */
    @Override
    public final T call() throws CliException {
        validateOptionPatterns(); // super class

        secureSessionStart();

        try {
            performSecure();
        }
        catch (DrasatorSecurityException e) {
            // This handler always throws, so a security failure reaches the caller as a
            // CliException after the connection has been closed.
            defaultSecurityExceptionHandler(e);
        }
        finally {
            secureSessionEnd();
        }

        // call() always yields null; performSecure has no return value.
        return null;
    }

    /**
     * secureSessionStart overwrites whatever is set here each time call() runs.
     */
    public void setAdminConnection(AdminConnection theAdminConnection) {
        mAdminConnection = theAdminConnection;
    }

    public AdminConnection getAdminConnection() {
        return mAdminConnection;
    }

    public abstract void performSecure() throws DrasatorSecurityException, CliException;

    protected void secureSessionStart() throws CliException {

        // A non-empty server option takes precedence; otherwise the superclass resolves the URL.
        boolean aIsServer = mServerURL != null && !mServerURL.isEmpty();

        String aServer = aIsServer ? mServerURL : getServerURL(); // super class

        // Credentials are obtained before any connection attempt, and the password char array is
        // turned into a String for the connection builder.
        PasswordAuthentication aUserPW = getCredentials(aServer, "admin");

        try {

            mAdminConnection = AdminConnectionConfiguration.toServer(aServer)
                                                 .credentials(aUserPW.getUserName(), new String(aUserPW.getPassword()))
                                                 .connect();
        } catch (DrasatorException e) {
            // Authentication failure is recognised either as the exception itself or as its
            // immediate cause.
            if (e instanceof DrasatorAuthenticationException || e.getCause() instanceof DrasatorAuthenticationException) {
                throw new CliException(get("auth.failed"));
            } else {
                // A refused connection may arrive as the cause or one level deeper inside a
                // ClientException; both cases report the server and the cause's message.
                if (e.getCause() instanceof ConnectException
                        || (e.getCause() instanceof ClientException && e.getCause().getCause() instanceof ConnectException)) {
                    throw new CliException(get("admin.connect.failed", aServer, e.getCause().getMessage()));
                }
                else if (e.getCause() instanceof ClientException && e.getCause().getCause() != null && e.getCause().getCause().getClass().getSimpleName().equals("NoHttpResponseException")){
                    // a server that gives no HTTP response is reported as a failed connection
                    throw new CliException(get("admin.connect.failed", aServer, e.getCause().getMessage()));
                }
                else {
                    // Any other failure gets the generic message, and the original exception is
                    // not attached to it.
                    throw new CliException(get("auth.generic.failure"));
                }
            }
        }

    }

    protected void secureSessionEnd() throws CliException {
        try {
            // Only DrasatorException from close is caught and logged, so it never replaces an
            // exception already thrown by performSecure.
            mAdminConnection.close();
        } catch (DrasatorException e) {
            LOGGER.error("There was an error closing an admin connection", e);
        }
    }

    /*
     * Default handler for most exceptions
     */
    private void defaultSecurityExceptionHandler(DrasatorSecurityException e) throws CliException {
        // Any DrasatorSecurityException that matches none of these three types falls through to
        // the generic failure message.
        if (e instanceof DrasatorAuthorizationException) {
            throw new CliException(get("auth.permission.denied"));
        } else if (e instanceof DrasatorAuthenticationException) {
            throw new CliException(get("auth.failed"));
        } else if (e instanceof OperationNotSupportedException){
            throw new CliException(get("auth.operation.not.supported"));
        } else { // some other security related exception
            throw new CliException(get("auth.generic.failure"));
        }
    }

    /*
     * Gets an ActionType given a string argument. If no matching ActionType
     * is found then returns null.
     */
    protected final ActionType getActionType(String theName) {

        // "*" is accepted as shorthand for the action named "all"; names must match toString
        // exactly, case included, and an unknown name yields null.
        theName = theName.equals("*") ? "all" : theName;
        for (ActionType aActionType : ActionType.values()) {
            if (aActionType.toString().equals(theName)) {
                return aActionType;
            }
        }

        return null;
    }

    protected final SecurityResourceType getResourceType(String theName) {
        // For "abc:def" the type part is "abc"; an argument made only of colons splits into zero
        // parts and yields null.
        String[] aParts = theName.split(":");
        if (aParts.length < 1) {
            return null;
        }

        // Core types are tried first, by exact toString match; only when none matches is the
        // generic registry consulted, and its IllegalArgumentException for an unknown name becomes
        // null.
        for (CoreResourceType aResourceType : CoreResourceType.values()) {
            if (aResourceType.toString().equals(aParts[0])) {
                return aResourceType;
            }
        }

        // try generic
        try {
            return GenericSecurityResourceTypeRegistry.get(aParts[0]);
        }
        catch (IllegalArgumentException e) {
            return null;
        }
    }

    protected final String getResourceName(String theName) {

        String[] aParts = theName.split(":");
        if (aParts.length < 2) {
            return null;
        }

        // Everything after the first colon is rejoined, so "abc:x:y" yields "x:y"; split drops
        // trailing empty parts, so "abc:x:" yields "x" and "abc:" yields null.
        return Joiner.on(":").join(Arrays.copyOfRange(aParts, 1, aParts.length));
    }
}
