package com.selrobex.drasator.api;

import com.selrobex.common.base.Options;
import com.selrobex.common.inject.OptionalConstructorParam;
import com.selrobex.common.view.Views;
import com.selrobex.drasator.Kernel;
import com.selrobex.drasator.Drasator;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.admin.AdminConnection;
import com.selrobex.drasator.api.admin.AdminConnectionView;
import com.selrobex.drasator.security.ActionType;
import com.selrobex.drasator.security.CoreResourceType;
import com.selrobex.drasator.security.ShiroUtils;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.util.concurrent.Atomics;
import com.google.inject.Inject;
import com.google.inject.Provider;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.subject.SimplePrincipalCollection;
import org.apache.shiro.subject.Subject;
import org.apache.shiro.subject.support.DelegatingSubject;
import org.apache.shiro.util.ThreadContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>A driver implementation which can be used for embedded access to {@link Kernel} instances.</p>
 */
@Deprecated
public final class EmbeddedDriver implements Driver {

    private static final Logger LOGGER = LoggerFactory.getLogger(Drasator.class);

    /**
     * The base URL for all embeddable connections
     */
    public static final String BASE_URL = "embed://";

    /**
     * The embeddable url for the system
     */
    public static final String SYSTEM_URL = BASE_URL + "system/";

    /**
     * The kernel provider for the driver.
     */
    private final Provider<Kernel> mKernelProvider;

    /**
     * The views for {@link Connection} creation.
     */
    private final Views<Connection> mConnectionViews;

    /**
     * The views for {@link AdminConnection} creation.
     */
    private final Views<AdminConnection> mAdminConnectionViews;

    @Inject
    public EmbeddedDriver(Provider<Kernel> theKernelProvider, OptionalConstructorParam<Set<ConnectionView>> theConnectionViews, OptionalConstructorParam<Set<AdminConnectionView>> theAdminConnectionViews) {
        mConnectionViews = Views.of((Set) theConnectionViews.or(Collections.emptySet()));
        mAdminConnectionViews = Views.of((Set) theAdminConnectionViews.or(Collections.emptySet()));
        mKernelProvider = theKernelProvider;
    }

    @Override
    public int hashCode() {
        // All instances are equal, so a constant hash keeps hashCode consistent with equals.
        return 42;
    }

    @Override
    public boolean equals(Object theObj) {
        return theObj instanceof EmbeddedDriver;
    }

    @Override
    public boolean acceptsURL(final String theURL) {
        return theURL != null && theURL.startsWith(BASE_URL);
    }

    /**
     * <p>Attempts to establish a connection based on the information represented in the {@code theURL} parameter.</p>
     *
     * <p><b>Options</b></p>
     * <p>This driver implementation uses the following options:</p>
     *
     * <ul>
     * <li><b>{@link LoginConnectionConfiguration#USERNAME}</b>: The user to login as</li>
     * <li><b>{@link LoginConnectionConfiguration#PASSWORD}</b>: The password of the user which is trying to login</li>
     * <li><b>{@link ConnectionConfiguration#REASONING_ENABLED}</b>: Whether reasoning is enabled for the connection.</li>
     * </ul>
     *
     * @param theURL the URL of the Drasator database
     * @return the new connection
     * @throws DrasatorException if the connection could not be established
     */
    @Override
    public Connection connect(final String theURL, final Options theOptions) throws DrasatorException {
        if (!acceptsURL(theURL)) {
            throw new UnsupportedOperationException(theURL + " is not a valid embedded system URL");
        }

        LOGGER.warn("Embedded connections are deprecated and will be removed in the next major release.");

        // A missing username or password fails here with NullPointerException, before any kernel
        // state is touched.
        final String aUsername = Preconditions.checkNotNull(theOptions.get(LoginConnectionConfiguration.USERNAME));
        final String aPasswd = Preconditions.checkNotNull(theOptions.get(LoginConnectionConfiguration.PASSWORD));
        final String aDb = Preconditions.checkNotNull(theURL.substring(theURL.lastIndexOf("/") + 1));

        final Kernel aKernel = mKernelProvider.get();
        // The caller's security manager is saved so the finally block can rebind it after the
        // kernel's manager has been swapped in for this call.
        final org.apache.shiro.mgt.SecurityManager aOldMgr = ThreadContext.getSecurityManager();

        try {
            // The kernel's security manager must be bound before reading the subject or logging
            // in, so both go through the kernel's realm and not whatever the thread already held.
            ThreadContext.bind(aKernel.getSecurityManager());
            // Captured before login, because login replaces the thread's subject; the inner
            // finally puts this one back.
            final Subject aPrevSubject = SecurityUtils.getSubject();

            try {
                aKernel.login(Kernel.NO_IP, aUsername, aPasswd.toCharArray());

                // This runs after login because it acts for the subject that login just bound to the
                // thread.
                Options aAuthOptions = aKernel.authenticate(aDb, theOptions.is(ConnectionConfiguration.REASONING_ENABLED));

                Subject aSubject = SecurityUtils.getSubject();

                // The connection gets its own subject, marked authenticated and without a session,
                // so it does not depend on which subject stays bound to this thread.
                aSubject = new DelegatingSubject(aSubject.getPrincipals(), true, ShiroUtils.getHost(aSubject), null, aKernel.getSecurityManager());

                return new KernelDatabaseConnection(aKernel,
                                                    aDb,
                                                    Options.combine(aAuthOptions, theOptions),
                                                    aSubject,
                                                    new UsernamePasswordToken(aUsername, aPasswd),
                                                    mConnectionViews);
            }
            finally {
                // The caller's subject is restored whether or not login, authentication or the
                // connection succeeded.
                ThreadContext.bind(aPrevSubject);
            }
        }
        catch (Exception e) {
            // DrasatorExceptions pass through unchanged and any other failure is wrapped. The URL
            // check and the null checks run before the try, so their exceptions reach the caller
            // unwrapped.
            Throwables.propagateIfInstanceOf(e, DrasatorException.class);
            throw new DrasatorException(e.getMessage());
        }
        finally {
            ThreadContext.bind(aOldMgr);
        }
    }

    private Subject login(Kernel theKernel, String theUsername, String thePasswd) {
        // An AtomicReference lets the lambda replace the subject that is read back after execute
        // returns.
        AtomicReference<Subject> aSubject = Atomics.newReference(new Subject.Builder().buildSubject());

        // execute binds the fresh subject to the thread only while the lambda runs, and the login
        // result is read back inside it.
        aSubject.get().execute(() -> {
            theKernel.login(Kernel.NO_IP, theUsername, thePasswd.toCharArray());
            aSubject.set(SecurityUtils.getSubject());
        });

        // The logged-in subject stays bound to the thread after this method returns.
        ThreadContext.bind(aSubject.get());

        return aSubject.get();
    }

    @Override
    public AdminConnection connectAdmin(final String theURL, final Options theOptions) throws DrasatorException, UnsupportedOperationException {
        if (!SYSTEM_URL.equals(theURL)) {
            throw new UnsupportedOperationException(theURL + " is not a valid embedded system URL");
        }

        LOGGER.warn("Embedded connections are deprecated and will be removed in the next major release.");

        final String aUsername = Preconditions.checkNotNull(theOptions.get(LoginConnectionConfiguration.USERNAME));
        final String aPasswd = Preconditions.checkNotNull(theOptions.get(LoginConnectionConfiguration.PASSWORD));

        final Kernel aKernel = mKernelProvider.get();

        final org.apache.shiro.mgt.SecurityManager aOldMgr = ThreadContext.getSecurityManager();

        try {
            ThreadContext.bind(aKernel.getSecurityManager());
            Subject aSubject = login(aKernel, aUsername, aPasswd);

            if (theOptions.contains(ConnectionConfiguration.RUN_AS_USER)) {
                String aUser = theOptions.get(ConnectionConfiguration.RUN_AS_USER);
                // Before switching identity, the logged-in user must hold execute permission on
                // the target user.
                ShiroUtils.require(ActionType.EXECUTE, CoreResourceType.USER, aUser);
                aSubject.runAs(new SimplePrincipalCollection(aUser, "drasator"));
            }

            return new KernelAdminConnection(aKernel, aSubject, theOptions, mAdminConnectionViews);
        }
        catch (Exception e) {
            Throwables.propagateIfInstanceOf(e, DrasatorException.class);
            throw new DrasatorException(e.getMessage());
        }
        finally {
            ThreadContext.bind(aOldMgr);
        }
    }

    @Override
    public int getMajorVersion() {
        return 1;
    }

    @Override
    public int getMinorVersion() {
        return 0;
    }
}
