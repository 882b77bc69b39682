/*
 * Wraps another query manager and delegates to it, hiding other users' queries unless the
 * superuser predicate accepts the authenticated username. Listing filters by query owner, lookup
 * throws on a foreign query, and killing a query first goes through that lookup. Execution monitor
 * creation and the cancellation manager pass through with no user check.
 */
package com.selrobex.drasator;

import com.selrobex.common.cancellation.CancelCheck;
import com.selrobex.common.cancellation.CancellationManager;
import com.selrobex.drasator.plan.eval.ExecutionMonitor;
import com.selrobex.drasator.security.DrasatorAuthenticationException;

import java.util.Collection;
import java.util.function.Consumer;
import java.util.function.LongSupplier;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Insulates the query manager from seeing queries from users other than the one executing the procedure
 */
class SecuredQueryManager implements KernelQueryManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(SecuredQueryManager.class);

    private final KernelQueryManager mQueryManager;
    /**
     * Given the authenticated username; true lets the caller list, look up and kill queries of any
     * user.
     */
    private final Predicate<String> mIsSuperuser;

    SecuredQueryManager(final KernelQueryManager theQueryManager, final Predicate<String> theIsSuperuser) {
        mQueryManager = theQueryManager;
        mIsSuperuser = theIsSuperuser;
    }

    @Override
    public CancellationManager getCancellationManager() {
        return mQueryManager.getCancellationManager();
    }

    @Override
    public ExecutionMonitor createExecutionMonitor(CancelCheck theCancelCheck, String theQueryType,
                                                   String theExternalID, Supplier<String> theQueryStr,
                                                   LongSupplier theQueryTimeoutSupplier,
                                                   String theDb, String theUser,
                                                   String theReasoningSchema, Consumer<Throwable> theOnError) throws DrasatorException {
        return mQueryManager.createExecutionMonitor(theCancelCheck, theQueryType, theExternalID, theQueryStr,
                                                    theQueryTimeoutSupplier, theDb, theUser, theReasoningSchema, theOnError);
    }

    @Override
    public Collection<QueryInfo> getAllQueries() throws DrasatorException {
        Collection<QueryInfo> aList = mQueryManager.getAllQueries();
        String aAuthenticatedUser = Kernels.assertAuthenticatedUsername();

        // For a superuser the delegate's collection is returned as is. Otherwise a new list keeps
        // only queries whose user equals the authenticated name.
        if (!mIsSuperuser.test(aAuthenticatedUser)) {
            // for limited user, remove queries they shouldn't see
            aList = aList.stream()
                         .filter(theInfo -> aAuthenticatedUser.equals(theInfo.getUser()))
                         .collect(Collectors.toList());
        }

        return aList;
    }

    @Override
    public QueryInfo getQuery(String theID) throws DrasatorException {
        QueryInfo aInfo = mQueryManager.getQuery(theID);

        String aAuthenticatedUser = Kernels.assertAuthenticatedUsername();
        // Access is allowed for the query's owner or a superuser. The delegate lookup has already
        // run, so its own errors come before this check.
        if (!aAuthenticatedUser.equals(aInfo.getUser()) && !mIsSuperuser.test(aAuthenticatedUser)) {
            throw new DrasatorAuthenticationException("Permission denied");
        }

        return aInfo;
    }

    @Override
    public void killQuery(String theID) throws DrasatorException {
        // The ID "-1" is treated as invalid and ignored after a debug log entry. A null ID does
        // not match and falls through to the lookup.
        if ("-1".equalsIgnoreCase(theID)) {
            // this may be due to user error or the cluster was unable to reach a node
            LOGGER.debug("Killing query: invalid query ID -1. This may be due to user error or the cluster was unable to reach a node.");
            return;
        }

        // The returned info is unused. The call throws when access is denied, which keeps the kill
        // below from running.
        getQuery(theID); // just check permission
        mQueryManager.killQuery(theID);
    }

    @Override
    public void close() {
        mQueryManager.close();
    }
}
