/*
 * Opens Drasator database connections for a Sesame client while holding the caller's Shiro
 * identity fixed. Construction captures the thread's current subject and binds a wrapper in its
 * place. The wrapper ignores login and logout and always reports itself as authenticated. Shutdown
 * closes the last connection handed out, rebinds the captured subject and logs it out. Because
 * ThreadContext is per thread, construction and shutdown must happen on the same thread for the
 * swap to be undone where it was made.
 */
package com.selrobex.drasator.protocols.http.annex.openrdf;

import com.selrobex.common.rdf.model.DrasatorValueFactory;
import com.selrobex.drasator.Kernel;
import com.selrobex.drasator.db.DatabaseConnection;
import com.google.common.base.Throwables;
import com.google.inject.Provider;

import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authz.AuthorizationException;
import org.apache.shiro.authz.Permission;
import org.apache.shiro.session.Session;
import org.apache.shiro.subject.ExecutionException;
import org.apache.shiro.subject.PrincipalCollection;
import org.apache.shiro.subject.Subject;
import org.apache.shiro.util.ThreadContext;
import org.openrdf.model.ValueFactory;
import org.openrdf.repository.RepositoryConnection;
import org.openrdf.repository.RepositoryException;
import org.openrdf.repository.base.AbstractRepository;

/**
 * Sesame repository backed by one database of a Drasator kernel. Building it swaps the calling
 * thread's Shiro subject for a PersistentSubject wrapper.
 */
public final class AnnexRepository extends AbstractRepository {

	/**
	 * Holds the connection from the most recent getConnection call; it is null until the first
	 * call.
	 */
	private AnnexRepositoryConnection mConnection = null;
    private final Kernel mKernel;
    /**
     * mKb, mReasoningType and mMustHaveReadPerms are passed unchanged as the first, third and
     * fourth arguments of Kernel.getConnection each time a connection opens.
     */
    private final String mKb;
    private final boolean mReasoningType;
    private final boolean mMustHaveReadPerms;
    /**
     * The thread's subject at construction time; shutDownInternal restores it and logs it out.
     */
    private final Subject mOriginalSubject;

    public AnnexRepository(Provider<Kernel> theKernel, String theKb, boolean theType, boolean theMustHaveReadPerms) {
		// The kernel is taken from the provider once, at construction.
		mKernel = theKernel.get();
		mKb = theKb;
		mReasoningType = theType;
		mMustHaveReadPerms = theMustHaveReadPerms;
		mConnection = null;
		// Read before the bind so the captured value is the caller's subject, not the wrapper.
		mOriginalSubject = ThreadContext.getSubject();

		ThreadContext.bind(new PersistentSubject(mOriginalSubject));
	}

	DatabaseConnection openDatabaseConnection() {
		// Opens a fresh database connection with the stored settings on each call, with the second
		// argument fixed to null. Any Throwable is rethrown unchecked through
		// Throwables.propagate, so callers need not declare the kernel's exceptions.
		try {
			return mKernel.getConnection(mKb, null, mReasoningType, mMustHaveReadPerms);
		}
		catch (Throwable t) {
			throw Throwables.propagate(t);
		}
	}

	@Override
	public RepositoryConnection getConnection() throws RepositoryException {
		// Each call builds a new connection and overwrites mConnection, so shutDownInternal closes
		// only the latest one.
		mConnection = new AnnexRepositoryConnection(this);
		return mConnection;
	}

	@Override
	public File getDataDir() {
		// This repository has no data directory, so both data-directory accessors throw.
		throw new UnsupportedOperationException();
	}

	@Override
	public void setDataDir(File theFile) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean isWritable() throws RepositoryException {
		// Reports the repository as writable unconditionally; no kernel check happens here.
		return true;
	}

	@Override
	public ValueFactory getValueFactory() {
		// Values come from the shared DrasatorValueFactory instance.
		return DrasatorValueFactory.instance();
	}

	@Override
	protected void initializeInternal() throws RepositoryException {
		// NO OP
	}

	@Override
	protected void shutDownInternal() throws RepositoryException {
		// Stays null when getConnection was never called.
		if (mConnection != null) {
			mConnection.close();
		}

		// Put the captured subject back on this thread in place of the wrapper.
		ThreadContext.bind(mOriginalSubject);

		// Logout goes to the captured subject, because the wrapper's logout does nothing.
		mOriginalSubject.logout();
	}
	
	/**
	 * Delegates every Subject call to the captured subject except login, logout and
	 * isAuthenticated. As a result, code running on this thread while the wrapper is bound cannot
	 * switch or end the identity the repository was built with.
	 */
	private final static class PersistentSubject implements Subject {
		private final Subject mOriginalSubject;

		public PersistentSubject(final Subject theSubject) {
			this.mOriginalSubject = theSubject;
		}

		@Override
		public Object getPrincipal() {
			return mOriginalSubject.getPrincipal();
		}

		@Override
		public PrincipalCollection getPrincipals() {
			return mOriginalSubject.getPrincipals();
		}

		@Override
		public boolean isPermitted(String s) {
			return mOriginalSubject.isPermitted(s);
		}

		@Override
		public boolean isPermitted(Permission permission) {
			return mOriginalSubject.isPermitted(permission);
		}

		@Override
		public boolean[] isPermitted(String... strings) {
			return mOriginalSubject.isPermitted(strings);
		}

		@Override
		public boolean[] isPermitted(List<Permission> permissions) {
			return mOriginalSubject.isPermitted(permissions);
		}

		@Override
		public boolean isPermittedAll(String... strings) {
			return mOriginalSubject.isPermittedAll(strings);
		}

		@Override
		public boolean isPermittedAll(Collection<Permission> permissions) {
			return mOriginalSubject.isPermittedAll(permissions);
		}

		@Override
		public void checkPermission(String s) throws AuthorizationException {
			mOriginalSubject.checkPermission(s);
		}

		@Override
		public void checkPermission(Permission permission) throws AuthorizationException {
			mOriginalSubject.checkPermission(permission);
		}

		@Override
		public void checkPermissions(String... strings) throws AuthorizationException {
			mOriginalSubject.checkPermissions(strings);
		}

		@Override
		public void checkPermissions(Collection<Permission> permissions) throws AuthorizationException {
			mOriginalSubject.checkPermissions(permissions);
		}

		@Override
		public boolean hasRole(String s) {
			return mOriginalSubject.hasRole(s);
		}

		@Override
		public boolean[] hasRoles(List<String> strings) {
			return mOriginalSubject.hasRoles(strings);
		}

		@Override
		public boolean hasAllRoles(Collection<String> strings) {
			return mOriginalSubject.hasAllRoles(strings);
		}

		@Override
		public void checkRole(String s) throws AuthorizationException {
			mOriginalSubject.checkRole(s);
		}

		@Override
		public void checkRoles(Collection<String> strings) throws AuthorizationException {
			mOriginalSubject.checkRoles(strings);
		}

		@Override
		public void checkRoles(String... strings) throws AuthorizationException {
			mOriginalSubject.checkRoles(strings);
		}

		/**
		 * Dropping the token keeps the captured principal in place while the wrapper is bound.
		 */
		@Override
		public void login(AuthenticationToken authenticationToken) throws AuthenticationException {
			// ignore it
		}

		/**
		 * Always reports the subject as authenticated.
		 * @return true
		 */
		@Override
		public boolean isAuthenticated() {
			return true;
		}

		@Override
		public boolean isRemembered() {
			return mOriginalSubject.isRemembered();
		}

		@Override
		public Session getSession() {
			return mOriginalSubject.getSession();
		}

		@Override
		public Session getSession(boolean b) {
			return mOriginalSubject.getSession(b);
		}

		/**
		 * A logout issued while the wrapper is bound leaves the captured subject logged in;
		 * shutDownInternal performs the real logout.
		 */
		@Override
		public void logout() {
			// do nothing
		}

		@Override
		public <V> V execute(Callable<V> vCallable) throws ExecutionException {
			// Delegated, so the task runs under the captured subject rather than the wrapper.
			return mOriginalSubject.execute(vCallable);
		}

		@Override
		public void execute(Runnable runnable) {
			mOriginalSubject.execute(runnable);
		}

		@Override
		public <V> Callable<V> associateWith(Callable<V> vCallable) {
			return mOriginalSubject.associateWith(vCallable);
		}

		@Override
		public Runnable associateWith(Runnable runnable) {
			return mOriginalSubject.associateWith(runnable);
		}

		@Override
		public void runAs(PrincipalCollection principalCollection) throws NullPointerException, IllegalStateException {
			mOriginalSubject.runAs(principalCollection);
		}

		@Override
		public boolean isRunAs() {
			return mOriginalSubject.isRunAs();
		}

		@Override
		public PrincipalCollection getPreviousPrincipals() {
			return mOriginalSubject.getPreviousPrincipals();
		}

		@Override
		public PrincipalCollection releaseRunAs() {
			return mOriginalSubject.releaseRunAs();
		}
	}
}
