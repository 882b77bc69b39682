/*
 * Exposes one Drasator knowledge base as an openrdf Repository that goes straight to the Kernel.
 * At construction it records the calling thread's Shiro subject and binds a wrapper in its place
 * whose login and logout do nothing. Code running under the repository therefore cannot end that
 * subject's session. Database connections are opened through openDatabaseConnection with the
 * stored kb, reasoning type and read-permission flag. shutDownInternal closes the latest
 * connection, logs out the real subject and puts it back on the thread.
 */
package com.selrobex.drasator.protocols.http.annex.openrdf;

import com.selrobex.common.rdf.model.DrasatorValueFactory;
import com.selrobex.drasator.Kernel;
import com.selrobex.drasator.db.DatabaseConnection;
import com.selrobex.drasator.reasoning.api.ReasoningType;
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
import org.openrdf.repository.base.RepositoryBase;

/**
 * <p>
 * A Repository implementation that uses the Kernel directly.
 * </p>
 */
public final class AnnexRepository extends RepositoryBase {

    /**
     * Holds the connection most recently returned by getConnection; shutDownInternal closes this
     * one.
     */
    private AnnexRepositoryConnection mConnection = null;
    private final Kernel mKernel;
    private final String mKb;

    private final ReasoningType mReasoningType;
    private final boolean mMustHaveReadPerms;

    /**
     * The subject bound to the constructing thread, kept so shutdown can log it out and restore
     * it.
     */
    private final Subject mOriginalSubject;

    public AnnexRepository(Provider<Kernel> theKernel, String theKb, ReasoningType theType, boolean theMustHaveReadPerms) {
        mKernel = theKernel.get();
        mKb = theKb;

        mReasoningType = theType;
        mMustHaveReadPerms = theMustHaveReadPerms;

        mConnection = null;

        // Captured before binding the wrapper, so the wrapper wraps the caller's real subject and
        // shutdown knows what to restore.
        mOriginalSubject = ThreadContext.getSubject();

        ThreadContext.bind(new PersistentSubject(mOriginalSubject));
    }

    DatabaseConnection openDatabaseConnection() {
        try {
            // The kb, reasoning type and read-permission flag fixed at construction are passed on
            // every call. Throwables.propagate rethrows unchecked errors as they are and wraps
            // checked ones in a RuntimeException.
            return mKernel.getConnection(mKb, null, mReasoningType, mMustHaveReadPerms);
        }
        catch (Throwable t) {
            throw Throwables.propagate(t);
        }
    }

    @Override
    public RepositoryConnection getConnection() throws RepositoryException {
        // Each call creates a new connection over this repository and replaces the stored
        // reference.
        mConnection = new AnnexRepositoryConnection(this);
        return mConnection;
    }

    @Override
    public File getDataDir() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setDataDir(File theFile) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isWritable() throws RepositoryException {
        // Always reports writable; no permission check is done here.
        return true;
    }

    @Override
    public ValueFactory getValueFactory() {
        // Every caller gets the shared DrasatorValueFactory instance.
        return DrasatorValueFactory.instance();
    }

    @Override
    protected void initializeInternal() throws RepositoryException {

    }

    @Override
    protected void shutDownInternal() throws RepositoryException {
        // Only the stored connection is closed; it stays null if getConnection was never called.
        if (mConnection != null) {
            mConnection.close();
        }
        // Logs out the real subject directly, because logout on the bound wrapper would do
        // nothing.
        mOriginalSubject.logout();
        Subject aBound = ThreadContext.getSubject();
        // Restores the original only when the thread still holds this repository's own wrapper. If
        // other code has bound a different subject since construction, that binding is left alone.
        if (aBound instanceof PersistentSubject && ((PersistentSubject) aBound).mOriginalSubject == mOriginalSubject) {
            ThreadContext.bind(mOriginalSubject);
        }
    }

    // Subject wrapper whose login() and logout() do nothing, so the wrapped Subject stays authenticated
    private static final class PersistentSubject implements Subject {

        private final Subject mOriginalSubject;

        public PersistentSubject(Subject theSubject) {
            mOriginalSubject = theSubject;
        }

        public Object getPrincipal() {
            return mOriginalSubject.getPrincipal();
        }

        public PrincipalCollection getPrincipals() {
            return mOriginalSubject.getPrincipals();
        }

        public boolean isPermitted(String thePermission) {
            return mOriginalSubject.isPermitted(thePermission);
        }

        public boolean isPermitted(Permission permission) {
            return mOriginalSubject.isPermitted(permission);
        }

        public boolean[] isPermitted(String... thePermissions) {
            return mOriginalSubject.isPermitted(thePermissions);
        }

        public boolean[] isPermitted(List<Permission> permissions) {
            return mOriginalSubject.isPermitted(permissions);
        }

        public boolean isPermittedAll(String... thePermissions) {
            return mOriginalSubject.isPermittedAll(thePermissions);
        }

        public boolean isPermittedAll(Collection<Permission> permissions) {
            return mOriginalSubject.isPermittedAll(permissions);
        }

        public void checkPermission(String thePermission) throws AuthorizationException {
            mOriginalSubject.checkPermission(thePermission);
        }

        public void checkPermission(Permission permission) throws AuthorizationException {
            mOriginalSubject.checkPermission(permission);
        }

        public void checkPermissions(String... thePermissions) throws AuthorizationException {
            mOriginalSubject.checkPermissions(thePermissions);
        }

        public void checkPermissions(Collection<Permission> permissions) throws AuthorizationException {
            mOriginalSubject.checkPermissions(permissions);
        }

        public boolean hasRole(String theRole) {
            return mOriginalSubject.hasRole(theRole);
        }

        public boolean[] hasRoles(List<String> theRoles) {
            return mOriginalSubject.hasRoles(theRoles);
        }

        public boolean hasAllRoles(Collection<String> theRoles) {
            return mOriginalSubject.hasAllRoles(theRoles);
        }

        public void checkRole(String theRole) throws AuthorizationException {
            mOriginalSubject.checkRole(theRole);
        }

        public void checkRoles(Collection<String> theRoles) throws AuthorizationException {
            mOriginalSubject.checkRoles(theRoles);
        }

        public void checkRoles(String... theRoles) throws AuthorizationException {
            mOriginalSubject.checkRoles(theRoles);
        }

        /**
         * Ignoring login keeps the wrapped subject's identity fixed for the repository's lifetime.
         */
        public void login(AuthenticationToken authenticationToken) throws AuthenticationException {

        }

        /**
         * Reports the authentication state of the wrapped subject.
         */
        public boolean isAuthenticated() {
            return mOriginalSubject.isAuthenticated();
        }

        public boolean isRemembered() {
            return mOriginalSubject.isRemembered();
        }

        public Session getSession() {
            return mOriginalSubject.getSession();
        }

        public Session getSession(boolean theCreate) {
            return mOriginalSubject.getSession(theCreate);
        }

        /**
         * Ignoring logout means only AnnexRepository's shutdown, which calls logout on the wrapped
         * subject itself, ends the session.
         */
        public void logout() {

        }

        public <V> V execute(Callable<V> theCallable) throws ExecutionException {
            return mOriginalSubject.execute(theCallable);
        }

        public void execute(Runnable runnable) {
            mOriginalSubject.execute(runnable);
        }

        public <V> Callable<V> associateWith(Callable<V> theCallable) {
            return mOriginalSubject.associateWith(theCallable);
        }

        public Runnable associateWith(Runnable runnable) {
            return mOriginalSubject.associateWith(runnable);
        }

        public void runAs(PrincipalCollection principalCollection) throws NullPointerException, IllegalStateException {
            mOriginalSubject.runAs(principalCollection);
        }

        public boolean isRunAs() {
            return mOriginalSubject.isRunAs();
        }

        public PrincipalCollection getPreviousPrincipals() {
            return mOriginalSubject.getPreviousPrincipals();
        }

        public PrincipalCollection releaseRunAs() {
            return mOriginalSubject.releaseRunAs();
        }
    }
}
