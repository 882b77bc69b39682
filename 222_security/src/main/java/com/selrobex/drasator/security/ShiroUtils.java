package com.selrobex.drasator.security;

import com.selrobex.common.base.Disposable;
import com.google.common.base.Objects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.function.Supplier;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authz.AuthorizationException;
import org.apache.shiro.authz.Permission;
import org.apache.shiro.authz.permission.WildcardPermission;
import org.apache.shiro.mgt.DefaultSecurityManager;
import org.apache.shiro.mgt.RealmSecurityManager;
import org.apache.shiro.realm.Realm;
import org.apache.shiro.session.Session;
import org.apache.shiro.subject.ExecutionException;
import org.apache.shiro.subject.PrincipalCollection;
import org.apache.shiro.subject.SimplePrincipalCollection;
import org.apache.shiro.subject.Subject;
import org.apache.shiro.subject.support.DelegatingSubject;
import org.apache.shiro.subject.support.SubjectCallable;
import org.apache.shiro.subject.support.SubjectRunnable;
import org.apache.shiro.util.Destroyable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A set of shiro helper methods
 */
public final class ShiroUtils {
	/**
	 * Logger
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(ShiroUtils.class);

	/**
	 * Constant indicating a user's password
	 */
	public static final String PASSWORD = "PASSWORD";

	/**
	 * The "su" permission
	 */
	public static final ExplicitPermission SU = new ExplicitPermission("*", "*", "*");

	/**
	 * Private constructor
	 */
	private ShiroUtils() {
		// Thrown so that even a reflective call cannot create an instance; the class holds only
		// static helpers.
		throw new AssertionError();
	}

	/**
	 * Close the provided SecurityManager by destroying, or otherwise disposing, each of its realms.
	 *
	 * @param theSecurityManager the SecurityManager to close
	 */
	public static void close(final org.apache.shiro.mgt.SecurityManager theSecurityManager) {

		// Only a RealmSecurityManager exposes its realms, so any other kind of manager is left
		// untouched.
		if (theSecurityManager instanceof RealmSecurityManager) {
			final RealmSecurityManager aMgr = (RealmSecurityManager) theSecurityManager;

			for (Realm aRealm : aMgr.getRealms()) {
				// Destroyable is checked first, so a realm that is both Destroyable and Disposable
				// is only destroyed. A failed destroy is logged and the loop moves on to the next
				// realm, but an exception from dispose is not caught and ends the loop.
				if (aRealm instanceof Destroyable) {
					try {
						((Destroyable) aRealm).destroy();
					}
					catch (Exception e) {
						LOGGER.error("There was an unexpected error destroying {}", aRealm, e);
					}
				}
				else if (aRealm instanceof Disposable) {
					((Disposable) aRealm).dispose();
				}
			}
		}
	}

	public static String getAuthenticatedUsername() throws DrasatorAuthorizationException {

		Subject theSubject = SecurityUtils.getSubject();

		if (!theSubject.isAuthenticated()) {
			throw new DrasatorAuthorizationException("There is no authenticated user.");
		}

		// A subject can report itself authenticated and still have no principal. The message
		// includes the whole principal collection to help trace that case.
		if (theSubject.getPrincipal() == null) {
			throw new DrasatorAuthorizationException("No principal! " + theSubject + " " + theSubject.getPrincipals());
		}

		return theSubject.getPrincipal().toString();
	}

	/**
	 * Create an uninstrumented {@link Subject} with "su" privileges. The {@link Subject} will contain a
	 * {@link SimplePrincipalCollection} with the user "root"
	 *
	 * @return a new "su" {@link Subject}
	 */
	public static Subject createSuperUser(org.apache.shiro.mgt.SecurityManager theSecurityManager) {
		return new SuperUser(theSecurityManager, "root");
	}

	/**
	 * Create an uninstrumented {@link Subject} with "su" privileges. The {@link Subject} will contain a
	 * {@link SimplePrincipalCollection} with the provided user
	 *
	 * @return a new "su" {@link Subject}
	 */
	public static Subject createSuperUser(org.apache.shiro.mgt.SecurityManager theSecurityManager, String theUser) {
		return new SuperUser(theSecurityManager, theUser);
	}

	/**
	 * Return the IP address of the authenticated user.
	 */
	public static String getAuthenticatedUserIP() {
		// A DelegatingSubject carries its own host. Any other subject is asked through
		// getSession(), which in Shiro creates a session if none exists yet.
		return SecurityUtils.getSubject() instanceof DelegatingSubject ? ((DelegatingSubject)SecurityUtils.getSubject()).getHost() :
		                                                                 SecurityUtils.getSubject().getSession().getHost();
	}

	public static void require(final ActionType theAction, final SecurityResourceType theType, final String theName) throws DrasatorAuthorizationException {
		// ALL becomes the "*" wildcard, and other actions are passed as their toString. The
		// varargs constructor lowercases every part, so the case of the action does not matter
		// here.
		require(new ExplicitPermission(theAction == ActionType.ALL ? "*" : theAction.toString(), theType.id(), theName));
	}

	/**
	 * Require that the currently logged in user has the specified permission on a resource
	 * @param theAction the action the user should have the ability to perform
	 * @param theObject the thing being operated on
	 * @throws DrasatorAuthorizationException
	 */
	public static void require(final ActionType theAction, final PermissionObject theObject) throws DrasatorAuthorizationException {
		require(new ExplicitPermission(theAction, theObject));
	}

	/**
	 * Require that the current Subject is authenticated and has the specified permission
	 * @param thePermission the required permission
	 * @throws DrasatorAuthorizationException
	 */
	public static void require(final Permission thePermission) throws DrasatorAuthorizationException {
		final Subject aSubject = SecurityUtils.getSubject();
		// Authentication is checked before permission, so an unauthenticated subject always gets
		// this message. SuperUser and NoLogoutSubject always report themselves as authenticated.
		if (!aSubject.isAuthenticated()) {
			throw new DrasatorAuthorizationException("This operation requires an authenticated user.");
		}
		try {
			aSubject.checkPermission(thePermission);
		}
		catch (AuthorizationException exception) {
			// The AuthorizationException is not chained; only the permission and the principal
			// appear in the message.
			throw new DrasatorAuthorizationException("Permission " + thePermission + " denied for " + aSubject.getPrincipal());
		}
	}

	public static void requireSuperuser() throws DrasatorAuthorizationException {
		// SU is "*:*:*", so only a subject holding a permission that implies a wildcard in all
		// three parts passes.
		require(SU);
	}

    /**
     * A security manager over the given realms.
     */
    public static DefaultSecurityManager createSecurityManager(final Collection<Realm> theRealms) {
        return new DefaultSecurityManager(theRealms);
    }

    /**
     * The host the subject connected from: its own, else its session's; null if neither is known.
     */
    public static String getHost(final Subject theSubject) {
        if (theSubject instanceof DelegatingSubject && ((DelegatingSubject) theSubject).getHost() != null) {
            return ((DelegatingSubject) theSubject).getHost();
        }
        final Session aSession = theSubject.getSession(false);
        return aSession == null ? null : aSession.getHost();
    }

    /**
     * A subject of the same principals, authentication and host: to run work whose end logs its subject out (the close
     * of a kernel connection) while the caller's subject is still needed.
     */
    public static Subject copyOf(final Subject theSubject, final org.apache.shiro.mgt.SecurityManager theSecurityManager) {
        return new DelegatingSubject(theSubject.getPrincipals(), theSubject.isAuthenticated(), getHost(theSubject), null, theSecurityManager);
    }

    /**
     * Runs the supplier as the subject and returns its result. Unchecked exceptions of the supplier come out as they are.
     */
    public static <T> T executeAs(final Subject theSubject, final Supplier<T> theSupplier) {
        try {
            return theSubject.execute((Callable<T>) theSupplier::get);
        }
        catch (ExecutionException e) {
            throw unwrap(e);
        }
    }

    /**
     * Runs the action as the subject. Unchecked exceptions of the action come out as they are.
     */
    public static void executeAs(final Subject theSubject, final Runnable theAction) {
        executeAs(theSubject, () -> {
            theAction.run();
            return null;
        });
    }

    /**
     * Runs the action as a superuser of the security manager ({@link #createSuperUser(org.apache.shiro.mgt.SecurityManager)}).
     * Unchecked exceptions of the action come out as they are.
     */
    public static void executeAsSuperUser(final org.apache.shiro.mgt.SecurityManager theSecurityManager, final Runnable theAction) {
        executeAs(createSuperUser(theSecurityManager), theAction);
    }

    private static RuntimeException unwrap(final ExecutionException theException) {
        final Throwable aCause = theException.getCause();
        if (aCause instanceof RuntimeException) {
            return (RuntimeException) aCause;
        }
        if (aCause instanceof Error) {
            throw (Error) aCause;
        }
        return theException;
    }

    /**
     * Uses an internal {@link org.apache.shiro.subject.Subject} implementation which does not
     * allow {@link org.apache.shiro.subject.Subject#logout()} to succeed.
     *
     * @param theSubject the subject to wrap
     * @return a subject which ignores logout
     */
    public static Subject withoutLogout(final Subject theSubject) {
        return new NoLogoutSubject(theSubject);
    }

    /**
     * Runs the action as the given subject and returns its result; an exception the action throws reaches the caller
     * as it was thrown, not wrapped in Shiro's {@link ExecutionException}.
     */
    public static <T> T checkedExecuteAs(final Subject theSubject, final Callable<T> theAction) throws Exception {
        try {
            return theSubject.execute(theAction);
        }
        catch (ExecutionException e) {
            if (e.getCause() instanceof Exception) {
                throw (Exception) e.getCause();
            }
            if (e.getCause() instanceof Error) {
                throw (Error) e.getCause();
            }
            throw e;
        }
    }

    /**
     * Runs the action as the given subject, as {@link #checkedExecuteAs(Subject, Callable)}.
     */
    public static void checkedExecuteAs(final Subject theSubject, final CheckedRunnable theAction) throws Exception {
        checkedExecuteAs(theSubject, () -> {
            theAction.run();
            return null;
        });
    }

    /**
     * An action without result that may throw.
     */
    @FunctionalInterface
    public interface CheckedRunnable {
        void run() throws Exception;
    }

    /**
     * Every call is delegated to the wrapped subject except three. login and logout do nothing,
     * and isAuthenticated is always true, so require() skips its authentication check while
     * permission checks still go to the wrapped subject.
     */
    private static final class NoLogoutSubject implements Subject {

        private final Subject mOriginalSubject;

        public NoLogoutSubject(final Subject theSubject) {
            mOriginalSubject = theSubject;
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
        public boolean isPermitted(String permission) {
            return mOriginalSubject.isPermitted(permission);
        }

        @Override
        public boolean isPermitted(Permission permission) {
            return mOriginalSubject.isPermitted(permission);
        }

        @Override
        public boolean[] isPermitted(String... permissions) {
            return mOriginalSubject.isPermitted(permissions);
        }

        @Override
        public boolean[] isPermitted(List<Permission> permissions) {
            return mOriginalSubject.isPermitted(permissions);
        }

        @Override
        public boolean isPermittedAll(String... permissions) {
            return mOriginalSubject.isPermittedAll(permissions);
        }

        @Override
        public boolean isPermittedAll(Collection<Permission> permissions) {
            return mOriginalSubject.isPermittedAll(permissions);
        }

        @Override
        public void checkPermission(String permission) throws AuthorizationException {
            mOriginalSubject.checkPermission(permission);
        }

        @Override
        public void checkPermission(Permission permission) throws AuthorizationException {
            mOriginalSubject.checkPermission(permission);
        }

        @Override
        public void checkPermissions(String... permissions) throws AuthorizationException {
            mOriginalSubject.checkPermissions(permissions);
        }

        @Override
        public void checkPermissions(Collection<Permission> permissions) throws AuthorizationException {
            mOriginalSubject.checkPermissions(permissions);
        }

        @Override
        public boolean hasRole(String role) {
            return mOriginalSubject.hasRole(role);
        }

        @Override
        public boolean[] hasRoles(List<String> roles) {
            return mOriginalSubject.hasRoles(roles);
        }

        @Override
        public boolean hasAllRoles(Collection<String> roles) {
            return mOriginalSubject.hasAllRoles(roles);
        }

        @Override
        public void checkRole(String role) throws AuthorizationException {
            mOriginalSubject.checkRole(role);
        }

        @Override
        public void checkRoles(Collection<String> roles) throws AuthorizationException {
            mOriginalSubject.checkRoles(roles);
        }

        @Override
        public void checkRoles(String... roles) throws AuthorizationException {
            mOriginalSubject.checkRoles(roles);
        }

        /**
         * Ignored, so the wrapped subject's identity cannot be replaced through this wrapper.
         */
        @Override
        public void login(AuthenticationToken token) throws AuthenticationException {
            // nop
        }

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
        public Session getSession(boolean create) {
            return mOriginalSubject.getSession(create);
        }

        @Override
        public void logout() {
            // nop
        }

        /**
         * The wrapper binds itself for the callable, so code inside sees this wrapper and
         * cannot log out the wrapped subject.
         */
        @Override
        public <V> V execute(Callable<V> callable) throws ExecutionException {
            try {
                return new SubjectCallable<>(this, callable).call();
            }
            catch (Throwable t) {
                throw new ExecutionException(t);
            }
        }

        @Override
        public void execute(Runnable runnable) {
            new SubjectRunnable(this, runnable).run();
        }

        @Override
        public <V> Callable<V> associateWith(Callable<V> callable) {
            return mOriginalSubject.associateWith(callable);
        }

        @Override
        public Runnable associateWith(Runnable runnable) {
            return mOriginalSubject.associateWith(runnable);
        }

        @Override
        public void runAs(PrincipalCollection principals) throws NullPointerException, IllegalStateException {
            mOriginalSubject.runAs(principals);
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

    /**
	 * A privileged SuperUser
	 */
	public static class SuperUser extends DelegatingSubject {

		public SuperUser(final org.apache.shiro.mgt.SecurityManager theSecurityManager, final String theUser) {
			// Principals are registered under realm name "drasator". The subject is marked
			// authenticated, has host "local:ephemeral" and starts without a session.
			super(new SimplePrincipalCollection(theUser, "drasator"), true, "local:ephemeral", null, theSecurityManager);
		}

		@Override
		public final boolean isAuthenticated() {
			// the superuser is always authenticated
			return true;
		}

		/**
		 * Returns the principals field directly instead of going through the superclass lookup.
		 */
		@Override
		public final PrincipalCollection getPrincipals() {
			return principals;
		}
		/**
		 * Only the check methods are overridden. isPermitted and the role methods still go through
		 * the security manager, so they can answer false or throw for this subject.
		 */
		@Override
		public final void checkPermissions(final String... theStrings) throws AuthorizationException {
			// nop, the superuser has all permissions
		}

		@Override
		public final void checkPermissions(final Collection<Permission> thePermissions) throws AuthorizationException {
			// nop, the superuser has all permissions
		}

		@Override
		public final void checkPermission(final String permission) throws AuthorizationException {
			// nop, the superuser has all permissions
		}

		@Override
		public final void checkPermission(final Permission thePermission) throws AuthorizationException {
			// nop, the superuser has all permissions
		}
	}

    /**
	 * A permission used to represent a explicit permission to some object, instead of using
	 * wildcards for all matching to operations if the name parameter is * or
	 * allowing matching on the type name
	 */
	public static final class ExplicitPermission extends WildcardPermission {

		/**
		 * Permission parts
		 */
		private final List<Set<String>> mParts;

		/**
		 * Create a new ExplicitPermission
		 *
		 * @param theAction the action to perform (create, update, delete, read, etc)
		 * @param theObject the object
		 */
		/* package */ExplicitPermission(final ActionType theAction, final PermissionObject theObject) {
			// Parts are built directly rather than parsed from a string, so a name containing ':'
			// or ',' stays a single part. Every part is lowercased to match WildcardPermission's
			// default case-insensitive parts.
			mParts = ImmutableList.of(ImmutableSet.of(theAction == ActionType.ALL ? "*" : theAction.toString().toLowerCase()),
			                          ImmutableSet.of(theObject.type().id().toLowerCase()),
			                          ImmutableSet.of(theObject.name().toLowerCase()));
		}

		/**
		 * Create a new permission with the given parts
		 *
		 * @param theParts the permission parts
		 */
		/* package */ExplicitPermission(final String... theParts) {
			// With no arguments the list of parts is empty, and a null part throws at toLowerCase.
			// Lowercasing uses the default locale.
			ImmutableList.Builder<Set<String>> aBuilder = ImmutableList.builder();
			for (String aPart : theParts) {
				// Each part is a one-element set, so a comma never splits a part into
				// alternatives.
				aBuilder.add(ImmutableSet.of(aPart.toLowerCase()));
			}

			mParts = aBuilder.build();
		}

		/**
		 * WildcardPermission.implies reads parts through this method, so matching uses mParts.
		 */
		@Override
		protected final List<Set<String>> getParts() {
			return mParts;
		}

		@Override
		public boolean equals(final Object theObject) {
			if (this == theObject) {
				return true;
			}
			// The exact class is compared, so a plain WildcardPermission with the same parts is
			// never equal to this one.
			if (theObject == null || getClass() != theObject.getClass()) {
				return false;
			}

			ExplicitPermission aPerm = (ExplicitPermission) theObject;

			return Objects.equal(mParts, aPerm.mParts);
		}

		@Override
		public int hashCode() {
			// Built from the same parts as equals, so equal permissions hash alike.
			return Objects.hashCode(mParts);
		}

		@Override
		public String toString() {
			// Prints the nested parts, for example [[read], [db], [mydb]].
			return mParts.toString();
		}
	}
}
