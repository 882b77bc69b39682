/*
 * Wraps another process manager and passes every call through to it. Process listing and lookup
 * are restricted to processes whose user equals the authenticated username, unless the superuser
 * predicate accepts that name. Cancellation first looks the process up through the same check, so
 * a user can only cancel their own processes. Listener registration, monitor creation and the
 * cancellation manager are delegated without any user check.
 */
package com.selrobex.drasator;

import com.selrobex.common.base.Options;
import com.selrobex.common.cancellation.CancelCheck;
import com.selrobex.common.cancellation.CancellationManager;
import com.selrobex.drasator.process.KernelProcessManager;
import com.selrobex.drasator.process.ProcessInfo;
import com.selrobex.drasator.process.ProcessListener;
import com.selrobex.drasator.process.ProcessMonitor;
import com.selrobex.drasator.process.ProcessType;
import com.selrobex.drasator.security.DrasatorAuthenticationException;

import java.util.Collection;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Insulates the process manager from seeing processes from users other than the one executing the procedure
 */
class SecuredProcessManager implements KernelProcessManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(SecuredProcessManager.class);

    /**
     * The wrapped manager; every method ends by delegating to it.
     */
    private final KernelProcessManager mProcessManager;
    /**
     * Tested with the authenticated username; a true result lifts the ownership restriction on
     * listing, lookup and cancellation.
     */
    private final Predicate<String> mIsSuperuser;

    SecuredProcessManager(final KernelProcessManager theProcessManager, final Predicate<String> theIsSuperuser) {
        mProcessManager = theProcessManager;
        mIsSuperuser = theIsSuperuser;
    }

    @Override
    public void registerListener(final ProcessListener theListener) {
        mProcessManager.registerListener(theListener);
    }

    @Override
    public String getKernelId() {
        return mProcessManager.getKernelId();
    }

    @Override
    public CancellationManager getCancellationManager() {
        return mProcessManager.getCancellationManager();
    }

    @Override
    public void filterProcesses(final Predicate<ProcessInfo> filter,
                                final Consumer<ProcessInfo> sink) {
            final String authUser = Kernels.assertAuthenticatedUsername();
            if (mIsSuperuser.test(authUser)) {
                mProcessManager.filterProcesses(filter, sink);
            } else {
                // The ownership test comes first, so with && the caller's filter is only evaluated
                // on processes the user owns.
                mProcessManager.filterProcesses(p -> authUser.equals(p.getUser()) && filter.test(p), sink);
            }
    }

    @Override
    public MonitorBuilder create(ProcessType type) {
        return mProcessManager.create(type);
    }

    @Nonnull
    @Override
    public ProcessMonitor createMonitor(CancelCheck theCheck, ProcessType theType, String theExternalID, String theDB, String theUser) {
        return mProcessManager.createMonitor(theCheck, theType, theExternalID, theDB, theUser);
    }

    @Nonnull
    @Override
    public Collection<ProcessInfo> getAllProcesses(Options theOptions) throws DrasatorException {
        // A superuser gets the delegate's collection back as returned; anyone else gets a new list
        // holding only their own processes.
        Collection<ProcessInfo> aList = mProcessManager.getAllProcesses(theOptions);
        String aAuthenticatedUser = Kernels.assertAuthenticatedUsername();

        if (!mIsSuperuser.test(aAuthenticatedUser)) {
            // for limited user, remove processes they shouldn't see
            aList = aList.stream()
                         .filter(theInfo -> aAuthenticatedUser.equals(theInfo.getUser()))
                         .collect(Collectors.toList());
        }

        return aList;
    }

    @Nonnull
    @Override
    public ProcessInfo getProcess(String theID) throws DrasatorException {
        ProcessInfo aInfo = mProcessManager.getProcess(theID);

        String aAuthenticatedUser = Kernels.assertAuthenticatedUsername();

        // The owner may always see the process; anyone else passes only as a superuser. The
        // delegate lookup runs before this check, so its failures for an unknown ID are thrown
        // first.
        if (!aAuthenticatedUser.equals(aInfo.getUser()) && !mIsSuperuser.test(aAuthenticatedUser)) {
            throw new DrasatorAuthenticationException("Permission denied");
        }

        return aInfo;
    }

    @Override
    public void cancelProcess(String theID) throws DrasatorException {
        // Only the empty string matches here. A null ID gives false, not an exception, and goes on
        // to the lookup.
        if ("".equalsIgnoreCase(theID)) {
            // this may be due to user error or the cluster was unable to reach a node
            LOGGER.debug("Killing process: invalid process ID. This may be due to user error or the cluster was unable to reach a node.");
            return;
        }

        // The result is discarded. The call throws on denied access, so the cancel below is
        // reached only by the owner or a superuser.
        getProcess(theID); // just check permission

        mProcessManager.cancelProcess(theID);
    }

    @Override
    public void close() {
        mProcessManager.close();
    }
}
