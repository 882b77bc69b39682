package com.selrobex.drasator.security;

import com.selrobex.common.base.Disposable;
import com.google.common.base.Objects;
import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authz.AuthorizationException;
import org.apache.shiro.authz.Permission;
import org.apache.shiro.authz.permission.WildcardPermission;
import org.apache.shiro.mgt.RealmSecurityManager;
import org.apache.shiro.mgt.SecurityManager;
import org.apache.shiro.realm.Realm;
import org.apache.shiro.subject.PrincipalCollection;
import org.apache.shiro.subject.SimplePrincipalCollection;
import org.apache.shiro.subject.Subject;
import org.apache.shiro.subject.support.DelegatingSubject;
import org.apache.shiro.util.Destroyable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * Class of utility methods when dealing with shiro and drasator.
 * </p>
 * 
 */
public final class ShiroUtils {

    /**
     * Logger.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(ShiroUtils.class);

    /**
     * Delimiter for usernames.
     */
    public static final String DELIM = ",";

    /**
     * The literal {@code PASSWORD} for use when creating a user with a password.
     */
    public static final String PASSWORD = "PASSWORD";

    /**
     * Super User Permission.
     */
    public static final ExplicitPermission SU = new ExplicitPermission("*", "*", "*");

    /**
     * Blocks instantiation, including through reflection.
     */
    private ShiroUtils() {
        throw new AssertionError();
    }
    

    /**
     * Attempts to dispose any {@link Realm} instances used by the security manager.
     */
    public static void close(SecurityManager theSecurityManager) {

        // Only realm-based managers expose realms, so any other manager is left untouched.
        // Destroyable is checked first, so a realm that is also Disposable is only destroyed. A
        // failing destroy is logged and the loop moves on to the next realm.
        if (theSecurityManager instanceof RealmSecurityManager) {
            RealmSecurityManager aMgr = (RealmSecurityManager) theSecurityManager;

            for (Realm aRealm : aMgr.getRealms()) {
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

    /**
     * Return the {@link Subject#getPrincipal() authenticated username}.
     * 
     * @return the currently authenticated user
     * @throws DrasatorAuthorizationException if there is no authenticated user
     */
    public static String getAuthenticatedUsername() throws DrasatorAuthorizationException {
        Subject theSubject = SecurityUtils.getSubject();

        if (!theSubject.isAuthenticated()) {
            throw new DrasatorAuthorizationException("There is no authenticated user.");
        }

        // An authenticated subject without a principal is reported together with its principal
        // collection.
        if (theSubject.getPrincipal() == null) {
            throw new DrasatorAuthorizationException("No principal! " + theSubject + " " + theSubject.getPrincipals());
        }

        return theSubject.getPrincipal().toString();
    }

    /**
     * Creates a new super user
     */
    public static Subject createSuperUser(SecurityManager theSecurityManager) {
        return new SuperUser(theSecurityManager, "root");
    }

    /**
     * Create a new super user
     */
    public static Subject createSuperUser(SecurityManager theSecurityManager, String theUser) {
        return new SuperUser(theSecurityManager, theUser);
    }

    /**
     * Subject subclass that is used for the system user
     * 
     */
    public static class SuperUser extends DelegatingSubject {

        public SuperUser(SecurityManager theSecurityManager, String theUser) {
            // Starts with an empty principal collection, marked authenticated, with a fixed host
            // and no session.
            super(new SimplePrincipalCollection(), 
                    true,
                    "local:ephemeral",
                    null,
                    theSecurityManager);
            
            // A comma-separated name adds each trimmed token as a principal in the "drasator"
            // realm, e.g. "admin, ops" adds "admin" then "ops".
            if (theUser.contains(ShiroUtils.DELIM)) {
                Iterable<String> aIter = Splitter.on(ShiroUtils.DELIM).omitEmptyStrings().trimResults().split(theUser);
                for (String aToken : aIter) {
                    ((SimplePrincipalCollection) principals).add(aToken, "drasator");
                }

                // A name made only of commas and spaces yields no tokens, so the raw string is
                // added to keep the collection non-empty.
                if (Iterables.isEmpty(aIter)) {
                    ((SimplePrincipalCollection) principals).add(theUser, "drasator");
                }
            }
            else {
                ((SimplePrincipalCollection) principals).add(theUser, "drasator");
            }
        }

        @Override
        public final boolean isAuthenticated() {
            return true;
        }

        @Override
        public final PrincipalCollection getPrincipals() {
            return principals;
        }

        /**
         * The check methods return without throwing, so require() never denies this subject.
         */
        @Override
        public final void checkPermissions(String... thePermissions) throws AuthorizationException {
            // noop
        }

        @Override
        public final void checkPermissions(Collection<Permission> thePermissions) throws AuthorizationException {
            // noop
        }

        @Override
        public final void checkPermission(String theString) throws AuthorizationException {
            // noop
        }

        @Override
        public final void checkPermission(Permission thePermission) throws AuthorizationException {
            // noop
        }
    }

    /**
     * Returns the IP address of the currently authenticated user
     */
    public static String getAuthenticatedUserIP() {
        // A DelegatingSubject holds its host directly; for any other subject the host is read from
        // its session.
        return SecurityUtils.getSubject() instanceof DelegatingSubject ? ((DelegatingSubject) SecurityUtils.getSubject()).getHost() : SecurityUtils.getSubject().getSession().getHost();
    }

    /**
     * Verify that the current subject has the requested permission.
     */
    public static void require(ActionType theAction, SecurityResourceType theType, String theName) throws DrasatorAuthorizationException {
        // ALL maps to the wildcard action, and other actions use their string form, lowercased by
        // the permission constructor.
        require(new ExplicitPermission((theAction == ActionType.ALL) ? "*" : theAction.toString(), theType.id(), theName));
    }

    /**
     * <p>Verify that the specified action is allowed on the specified object.</p>
     *
     * @param theAction the requested action
     * @param theObject the specified object
     * @throws DrasatorAuthorizationException if the action is not allowed
     */
    public static void require(ActionType theAction, PermissionObject theObject) throws DrasatorAuthorizationException {
        require(new ExplicitPermission(theAction, theObject));
    }

    /**
     * <p>Verify that the currently authenticated {@link Subject subject} is allowed to do the specified permission.</p>
     * 
     * @param thePermission the permission to check
     * @throws DrasatorAuthorizationException if there is no authenticated user or the 
     *         user is not permitted to execute this action
     */
    public static void require(Permission thePermission) throws DrasatorAuthorizationException {
        Subject aSubject = SecurityUtils.getSubject();

        // Checked before the permission so that a subject with no login gets its own message.
        if (!aSubject.isAuthenticated()) {
            throw new DrasatorAuthorizationException("This operation requires an authenticated user.");
        }
        
        try {
            aSubject.checkPermission(thePermission);
        }
        catch (AuthorizationException exception) {
            // The Shiro exception is replaced by the Drasator type, with a message naming the
            // permission and the principal.
            throw new DrasatorAuthorizationException("Permission " + thePermission + " denied for " + aSubject.getPrincipal());
        }
    }

    /**
     * <p>Verify that the currently authenticated {@link Subject subject} has superuser permissions.</p>
     *
     * @throws DrasatorAuthorizationException if there is no authenticated user or the
     *         user is not permitted to execute this action
     */
    public static void requireSuperuser() throws DrasatorAuthorizationException {
        // SU has "*" in every part, so it needs a grant covering every action, type and name.
        require(SU);
    }

    /**
     * <p>Explicit permission type based on {@link WildcardPermission}; {@link ActionType#ALL} maps to the wildcard action.</p>
     *
     * 
     */
    public static final class ExplicitPermission extends WildcardPermission {

        /**
         * Holds one single-value, lowercased set per part. For example, (READ, db, Foo) gives
         * [[read], [db], [foo]]. Returned from getParts, so WildcardPermission matching works on
         * these parts.
         */
        private final List<Set<String>> mParts;

        ExplicitPermission(ActionType theAction, PermissionObject theObject) {
            mParts = ImmutableList
                    .of(ImmutableSet.of(theAction == ActionType.ALL ? "*" : theAction.toString().toLowerCase()),
                        ImmutableSet.of(theObject.type().id().toLowerCase()), 
                        ImmutableSet.of(theObject.name().toLowerCase()));
        }

        ExplicitPermission(String... theParts) {
            ImmutableList.Builder<Set<String>> aBuilder = ImmutableList.builder();

            for (String aPart : theParts) {
                aBuilder.add(ImmutableSet.of(aPart.toLowerCase()));
            }

            mParts = aBuilder.build();
        }

        @Override
        protected final List<Set<String>> getParts() {
            return mParts;
        }

        /**
         * Equal only to another ExplicitPermission with the same parts in the same order.
         */
        @Override
        public boolean equals(Object theObject) {
            if (this == theObject) {
                return true;
            }

            if (theObject == null || getClass() != theObject.getClass()) {
                return false;
            }

            ExplicitPermission aPerm = (ExplicitPermission) theObject;

            return Objects.equal(mParts, aPerm.mParts);
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(mParts);
        }

        @Override
        public String toString() {
            return mParts.toString();
        }
    }
}
