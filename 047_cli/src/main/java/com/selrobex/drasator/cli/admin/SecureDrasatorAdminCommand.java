package com.selrobex.drasator.cli.admin;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.Connection;
import com.selrobex.drasator.api.ConnectionConfiguration;
import com.selrobex.drasator.api.admin.AdminConnection;
import com.selrobex.drasator.api.admin.AdminConnectionConfiguration;
import com.selrobex.drasator.cli.CliException;
import com.selrobex.drasator.cli.PasswordReader;
import com.selrobex.drasator.security.ActionType;
import com.selrobex.drasator.security.CoreResourceType;
import com.selrobex.drasator.security.OperationNotSupportedException;
import com.selrobex.drasator.security.SecurityResourceType;
import com.selrobex.drasator.security.SecurityResourceTypes;
import com.selrobex.drasator.security.DrasatorAuthenticationException;
import com.selrobex.drasator.security.DrasatorAuthorizationException;
import com.selrobex.drasator.server.DrasatorConnectionException;
import com.google.common.base.Joiner;

import java.net.ConnectException;
import java.util.Arrays;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for CLI commands that are protected with our security model.
 * <p/>
 * It provides convenience methods to construct AdminConnections from the arguments available. It also will make sure
 * that errors are wrapped in CliExceptions so that under certain circumstances a trace will not be printed out.
 */
public abstract class SecureDrasatorAdminCommand<T> extends DrasatorAdminCommand<T> {

    private static final Logger LOGGER = LoggerFactory.getLogger(SecureDrasatorAdminCommand.class);

    public SecureDrasatorAdminCommand(final PasswordReader theReader) {
        super(theReader);
    }

    /**
     * Validates the option patterns, connects to the server and runs {@link #performSecure}, turning authorization,
     * authentication and unsupported operation failures into CliExceptions.
     *
     * @throws Exception
     */
    @Override
    public final T call() throws Exception {
        // Options are checked before any connection is attempted, so bad options fail without
        // contacting the server.
        validateOptionPatterns();
        try {
            // The connection is closed even when performSecure throws. A successful run always
            // returns null.
            try (final AdminConnection aConn = connect()) {
                performSecure(aConn);
            }
            return null;
        } catch (final DrasatorAuthorizationException e) {
            LOGGER.error("Failed to gain authorization", e);
            throw new CliException(get("auth.permission.denied"));
        } catch (final DrasatorAuthenticationException e) {
            LOGGER.error("Failed to be authenticated", e);
            throw new CliException(get("auth.failed"));
        } catch (OperationNotSupportedException e) {
            throw new CliException(get("auth.operation.not.supported"));
        }
    }

    /**
     * The entry point of the action that this command encapsulates.
     *
     * @param theConnection the connection returned by {@link #connect()}
     * @throws Exception
     */
    public abstract void performSecure(AdminConnection theConnection) throws Exception;

    /**
     * Creates an AdminConnection to the configured server.
     */
    protected AdminConnection connect() throws DrasatorException {
        final String aServer = getServerURL(mServerURL);

        AdminConnectionConfiguration aAdminConnectionConfiguration = AdminConnectionConfiguration.toServer(aServer);
        aAdminConnectionConfiguration.setAll(getConnectionOptions(aServer, "admin"));

        // The run-as user applies only when one was given.
        if (mRunAs != null) {
            aAdminConnectionConfiguration = aAdminConnectionConfiguration.runningAs(mRunAs);
        }

        try {
            return aAdminConnectionConfiguration.connect();
        }
        catch (DrasatorException e) {
            LOGGER.debug("Failed to connect", e);
            // An authentication failure is caught whether it is thrown directly or wrapped once as
            // the cause.
            if (e instanceof DrasatorAuthenticationException ||
                (e.getCause() instanceof DrasatorAuthenticationException)) {
                throw new CliException(get("auth.failed"));
            }

            // Connection refusals are reported with a readable message. This covers a
            // ConnectException as the direct cause, or one level deeper under a DrasatorException
            // or DrasatorConnectionException. The message text comes from the direct cause.
            if (e.getCause() instanceof ConnectException ||
                ((e.getCause() instanceof DrasatorException ||
                  e.getCause() instanceof DrasatorConnectionException)
                 && e.getCause().getCause() instanceof ConnectException))
            {
                throw new CliException(get("admin.connect.failed", aServer, e.getCause().getMessage()));
            }

            // Matched by simple class name, so a class with that name from any package counts, and
            // no import is needed.
            if (e.getCause() != null && e.getCause().getClass().getSimpleName().equals("NoHttpResponseException")) {
                throw new CliException(get("admin.connect.failed", aServer, e.getCause().getMessage()));
            }

            // Any other failure is rethrown unchanged.
            throw e;
        }
    }

    /**
     * Applies the same error mapping as connect(), but opens a database connection. It does not
     * use the run-as user.
     */
    protected Connection connection(String theDatabase) {
        final String aServer = getServerURL(mServerURL);

        try {
            return ConnectionConfiguration.to(theDatabase)
                    .server(aServer)
                    .setAll(getConnectionOptions(aServer, "admin"))
                    .connect();
        }
        catch (DrasatorException e) {
            if (e instanceof DrasatorAuthenticationException ||
                (e.getCause() instanceof DrasatorAuthenticationException)) {
                throw new CliException(get("auth.failed"));
            }

            if (e.getCause() instanceof ConnectException ||
                ((e.getCause() instanceof DrasatorException ||
                  e.getCause() instanceof DrasatorConnectionException)
                 && e.getCause().getCause() instanceof ConnectException))
            {
                throw new CliException(get("admin.connect.failed", aServer, e.getCause().getMessage()));
            }

            if (e.getCause() != null && e.getCause().getClass().getSimpleName().equals("NoHttpResponseException")) {
                throw new CliException(get("admin.connect.failed", aServer, e.getCause().getMessage()));
            }

            throw e;
        }
    }

    /**
     * Compares names case-sensitively against each ActionType's toString. "*" is treated as "all".
     * Returns null when nothing matches.
     */
    protected final ActionType getActionType(String theName) {

        // Allow wildcards
        theName = theName.equals("*") ? "all" : theName;

        for (ActionType aActionType : ActionType.values()) {
            if (aActionType.toString().equals(theName)) {
                return aActionType;
            }
        }

        return null;
    }

    /**
     * Only the segment before the first ':' is used, and core types take priority over registered
     * types. An input of ":" splits into zero parts because trailing empty strings are dropped,
     * which triggers the exception.
     */
    protected final SecurityResourceType getResourceType(@Nonnull final String theName) {
        final String[] aParts = theName.split(":");
        if (aParts.length < 1) {
            throw new IllegalArgumentException("Missing required resource type.");
        }

        // Try to grab a CORE first
        for (CoreResourceType aResourceType : CoreResourceType.values()) {
            if (aResourceType.toString().equals(aParts[0])) {
                return aResourceType;
            }
        }

        return SecurityResourceTypes.get(aParts[0]);
    }

    /**
     * Everything after the first ':' is rejoined, e.g. "named-graph:db:urn:g" gives "db:urn:g".
     * "db" or "db:" has fewer than two parts and is rejected.
     */
    protected final String getResourceName(final String theName) {
        final String[] aParts = theName.split(":");
        if (aParts.length < 2) {
            throw new CliException(get("grant.invalid.resource.type", theName));
        }

        return Joiner.on(":").join(Arrays.copyOfRange(aParts, 1, aParts.length));
    }
}
