package com.selrobex.drasator.protocols.server;

import com.selrobex.common.protocols.server.rpc.AbstractServerFunction;
import com.selrobex.drasator.Kernel;
import com.selrobex.drasator.QueryManager;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.db.DatabaseConnection;
import com.selrobex.drasator.db.DatabaseConsistencyException;
import com.selrobex.drasator.db.DatabaseException;
import com.selrobex.drasator.protocols.SPECMessageContext;
import com.selrobex.drasator.security.PermissionManager;
import com.selrobex.drasator.security.RoleManager;
import com.selrobex.drasator.security.DrasatorAuthenticationException;
import com.selrobex.drasator.security.DrasatorAuthorizationException;
import com.selrobex.drasator.security.UserManager;
import com.selrobex.drasator.server.UnknownTransactionException;
import com.google.inject.Provider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>An abstract {@link com.selrobex.common.protocols.server.rpc.ServerFunction} impl which contains a reference to the {@link Kernel}
 *
 */
public abstract class KernelServerFunction extends AbstractServerFunction<SPECMessageContext> {

    private static final Logger LOGGER = LoggerFactory.getLogger(KernelServerFunction.class);

    /**
     * Held as a Provider, and every helper below goes through get() instead of keeping a Kernel
     * instance.
     */
    protected final Provider<Kernel> mKernel;

    protected KernelServerFunction(Provider<Kernel> theKernel) {
        mKernel = theKernel;
    }

    /**
     * @param theCtx the message context carrying the database, transaction, reasoning and authentication
     * @param theAssertReadPerms whether to assert default read permissions on this connection, this should almost *always* be set to true
     * @return the connection
     * @throws UnknownTransactionException
     * @throws DrasatorException
     * @throws com.selrobex.drasator.security.DrasatorAuthenticationException
     * @throws com.selrobex.drasator.security.DrasatorAuthorizationException
     */
    protected DatabaseConnection getConnection(SPECMessageContext theCtx, boolean theAssertReadPerms) throws UnknownTransactionException,
                                                                       DrasatorException,
                                                                       DrasatorAuthenticationException,
                                                                       DrasatorAuthorizationException {

        // Username and password must both be present. Otherwise authentication fails before the
        // kernel is asked for anything.
        if (theCtx.getAuth() == null || theCtx.getAuth().hasUsername() == false || theCtx.getAuth().hasPassword() == false) {

            throw new DrasatorAuthenticationException("Missing authentication information in connection context");
        }

        try {
            return mKernel.get().getConnection(theCtx.getDatabase(), theCtx.getTx(), theCtx.getReasoning(), theAssertReadPerms);
        }
        catch (DrasatorAuthenticationException e) {
            mKernel.get().logout();
            throw e;
        }
        catch (DrasatorAuthorizationException e) {
            mKernel.get().logout();
            throw e;
        }
    }

    /**
     * Accepts null. Database errors on close are logged at debug level and not thrown.
     */
    protected final void closeQuietly(DatabaseConnection theConn) {
        if (theConn != null) {
            try {
                theConn.close();
            }
            catch (DatabaseException e) {
                LOGGER.debug("An unexpected exception occurred closing a connection", e);
            }
            // a consistency failure is not expected when closing here
            catch (DatabaseConsistencyException e) {
                throw new AssertionError();
            }
        }
    }

    /**
     * Close the connection and log out the current Shiro {@link org.apache.shiro.subject.Subject}, even if the close fails.
     *
     * @param theConn the connection to close
     */
    protected void closeAndLogout(DatabaseConnection theConn) throws DatabaseException, DatabaseConsistencyException {
        // Logout runs in finally, so it happens even when close throws. The close exception still
        // propagates afterwards.
        try {
            if (theConn != null) {
                theConn.close();
            }
        }
        finally {
            logout();
        }
    }

    protected final Kernel getKernel() {
        return mKernel.get();
    }

    protected final void logout() {
        mKernel.get().logout();
    }

    protected final UserManager getUserManager() {
        return mKernel.get().getUserManager();
    }

    protected final RoleManager getRoleManager() {
        return mKernel.get().getRoleManager();
    }

    protected final PermissionManager getPermissionManager() {
        return mKernel.get().getPermissionManager();
    }

    protected final QueryManager getQueryManager() {
        return mKernel.get().getQueryManager();
    }
}
