/*
 * Opens database and admin connections against an in-process kernel for URLs under the embedded
 * scheme. Each connect call gets the kernel from the provider and temporarily binds the kernel's
 * security manager to the current thread. It then logs in with the username and password from the
 * options and wraps the resulting subject in a new connection object. The thread's previous
 * security manager and subject are restored in finally blocks whether login succeeds or fails. Any
 * exception that is not a DrasatorException is rethrown as one carrying only its message.
 */
package com.selrobex.drasator.api;

import com.selrobex.common.base.Options;
import com.selrobex.common.inject.OptionalConstructorParam;
import com.selrobex.common.view.Views;
import com.selrobex.drasator.Kernel;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.admin.AdminConnection;
import com.selrobex.drasator.api.admin.AdminConnectionView;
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
import org.apache.shiro.mgt.SecurityManager;
import org.apache.shiro.subject.Subject;
import org.apache.shiro.subject.support.DelegatingSubject;
import org.apache.shiro.util.ThreadContext;

/**
 * <p>Type {@link Driver} for working locally with Drasator databases.</p>
 *
 */
public final class EmbeddedDriver implements Driver {

	/**
	 * connect accepts any URL starting with this prefix, while admin connections require exactly
	 * SYSTEM_URL.
	 */
	public static final String BASE_URL = "embed://";

	public static final String SYSTEM_URL = "embed://system/";

	private final Provider<Kernel> mKernelProvider;
	private final Views<Connection> mConnectionViews;
	private final Views<AdminConnection> mAdminConnectionViews;

	@Inject
	public EmbeddedDriver(final Provider<Kernel> theKernelProvider,
				   		  final OptionalConstructorParam<Set<ConnectionView>> theConnectionViews,
						  final OptionalConstructorParam<Set<AdminConnectionView>> theAdminConnectionViews){
		// Raw casts let the sets of subtype views feed Views.of; an absent parameter yields empty
		// views.
		mConnectionViews = Views.of((Set) theConnectionViews.or(Collections.emptySet()));
		mAdminConnectionViews = Views.of((Set) theAdminConnectionViews.or(Collections.emptySet()));
		mKernelProvider = theKernelProvider;
	}

	/**
	 * All instances compare equal, so the constant hash keeps hashCode consistent with equals.
	 */
	@Override
	public int hashCode() {
		return 42;
	}

	@Override
	public boolean equals(Object theObj) {
		return theObj instanceof EmbeddedDriver;
	}

	/**
	 * @see Driver#acceptsURL(String)
	 */
	@Override
	public boolean acceptsURL(String theURL) {
		return theURL != null && theURL.startsWith(BASE_URL);
	}

	/**
	 * @see Driver#connect(String, Options)
	 */
	@Override
	public Connection connect(String theURL, Options theOptions) throws DrasatorException {
		if (!acceptsURL(theURL)) {
			throw new UnsupportedOperationException(theURL + " is not a valid embedded system URL");
		}

		String aUsername = Preconditions.checkNotNull(theOptions.get(LoginConnectionConfiguration.USERNAME));
		String aPasswd = Preconditions.checkNotNull(theOptions.get(LoginConnectionConfiguration.PASSWORD));
		String aDb = Preconditions.checkNotNull(theURL.substring(theURL.lastIndexOf("/")+1));

		Kernel aKernel = mKernelProvider.get();

		SecurityManager aOldMgr = ThreadContext.getSecurityManager();

		KernelDatabaseConnection connection;

		try {

			// TODO this needs to happen for other combinations of URL/connection method
			ThreadContext.bind(aKernel.getSecurityManager());

			// Saved so that the caller's subject is rebound afterwards, whatever login leaves on
			// the thread.
			final Subject prev = SecurityUtils.getSubject();
			try {

			// perform authentication on subject using provided credentials
			aKernel.login(Kernel.NO_IP, aUsername, aPasswd.toCharArray());

			// get the resolved realm ID to use for subsequent authenticate operations
			Options aAuthOptions = aKernel.authenticate(aDb, theOptions.is(ConnectionConfiguration.REASONING_ENABLED));

			// don't authorize it until the connection is actually asked for
			// ...and new the subject has an associated db database
				Subject aSubject = SecurityUtils.getSubject();

				// A copy of the logged-in principals, marked authenticated, with no session and
				// tied to the kernel's security manager, so it no longer depends on the thread
				// binding restored below.
				aSubject = new DelegatingSubject(aSubject.getPrincipals(),
												 /*authc*/ true,
												 ShiroUtils.getHost(aSubject),
												 /*session*/ null,
												 aKernel.getSecurityManager());

				// The original credentials travel with the connection, alongside the auth options
				// combined with the caller's options.
				connection = new KernelDatabaseConnection(aKernel, aDb, Options.combine(aAuthOptions, theOptions), aSubject, new UsernamePasswordToken(aUsername, aPasswd), mConnectionViews);
			}
			finally {
				ThreadContext.bind(prev);
			}
		}
		catch (Exception e) {
			// A DrasatorException passes through unchanged. Any other exception becomes one
			// carrying only its message.
			Throwables.propagateIfInstanceOf(e, DrasatorException.class);
			throw new DrasatorException(e.getMessage());
		}
		finally {
			// Runs after the inner finally, so the subject is restored first and then the security
			// manager.
			ThreadContext.bind(aOldMgr);
		}

		return connection;
	}

	/**
	 * Runs the kernel login inside a fresh subject, takes whichever subject is current after
	 * login, and leaves it bound to the thread; callers must restore the previous binding.
	 */
	private Subject login(Kernel theKernel, String theUsername, String thePasswd) {
        final AtomicReference<Subject> aSubject = Atomics.newReference(new Subject.Builder().buildSubject());

		aSubject.get().execute(() -> {
            theKernel.login(Kernel.NO_IP, theUsername, thePasswd.toCharArray());

            aSubject.set(SecurityUtils.getSubject());
        });

		ThreadContext.bind(aSubject.get());

		return aSubject.get();
	}

	@Override
	public AdminConnection connectAdmin(String theURL, Options theOptions) throws DrasatorException, UnsupportedOperationException {
		// Unlike connect, only the exact system URL is accepted here.
		if (!SYSTEM_URL.equals(theURL)) {
			throw new UnsupportedOperationException(theURL + " is not a valid embedded system URL");
		}

		String aUsername = Preconditions.checkNotNull(theOptions.get(LoginConnectionConfiguration.USERNAME));
		String aPasswd = Preconditions.checkNotNull(theOptions.get(LoginConnectionConfiguration.PASSWORD));

		Kernel aKernel = mKernelProvider.get();
		SecurityManager aOldMgr = ThreadContext.getSecurityManager();
		final Subject aPrevSubject = ThreadContext.getSubject();

		try {
			// TODO this needs to happen for other combinations of URL/connection method
			ThreadContext.bind(aKernel.getSecurityManager());

			// The finally restores the security manager and the subject that was bound before
			// login.
			Subject aSubject = login(aKernel, aUsername, aPasswd);

			return new KernelAdminConnection(aKernel, aSubject, theOptions, mAdminConnectionViews);
		}
		catch (Exception e) {
			Throwables.propagateIfInstanceOf(e, DrasatorException.class);
			throw new DrasatorException(e.getMessage());
		}
		finally {
			// A thread that had no subject is left without one rather than keeping the admin
			// login.
			if (aPrevSubject == null) {
				ThreadContext.unbindSubject();
			}
			else {
				ThreadContext.bind(aPrevSubject);
			}
			ThreadContext.bind(aOldMgr);
		}
	}

	/**
	 * The reported driver version is fixed at 1.0.
	 */
	@Override
	public int getMajorVersion() {
		return 1;
	}

	@Override
	public int getMinorVersion() {
		return 0;
	}
}
