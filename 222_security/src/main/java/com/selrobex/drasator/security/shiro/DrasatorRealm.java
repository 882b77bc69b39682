package com.selrobex.drasator.security.shiro;

import com.codahale.metrics.MetricRegistry;
import com.selrobex.common.base.Disposable;
import com.selrobex.drasator.security.RoleAssignment;
import com.selrobex.drasator.security.SecurityManagerException;
import com.selrobex.drasator.security.SecurityResourceFactory;
import com.selrobex.drasator.security.ShiroUtils;
import com.selrobex.drasator.security.DrasatorSecurityException;
import com.selrobex.drasator.security.SystemSecurityManager;
import com.selrobex.drasator.security.User;
import com.selrobex.drasator.security.krb5.Krb5AuthenticationToken;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableSet;
import com.google.inject.Singleton;

import java.util.Collection;

import org.apache.shiro.authc.AccountException;
import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authc.DisabledAccountException;
import org.apache.shiro.authc.SimpleAuthenticationInfo;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.authz.AuthorizationException;
import org.apache.shiro.authz.AuthorizationInfo;
import org.apache.shiro.authz.Permission;
import org.apache.shiro.authz.SimpleAuthorizationInfo;
import org.apache.shiro.cache.MemoryConstrainedCacheManager;
import org.apache.shiro.realm.AuthorizingRealm;
import org.apache.shiro.subject.PrincipalCollection;
import org.apache.shiro.subject.SimplePrincipalCollection;
import org.apache.shiro.util.Destroyable;

/**
 * The realm provided for Drasator.  This realm acts as a proxy to Drasator's underlying {@link SystemSecurityManager}
 * for handling the authentication/authorization functions of Shiro.  Other than that, the {@link #caching(boolean)}
 * method can turn caching on and off.  The {@link #setCredentialsMatcher(org.apache.shiro.authc.credential.CredentialsMatcher)}
 * should be instances of {@link BCryptCredentialsMatcher} under normal conditions, but other matchers can be provided if
 * really desired.
 */
@Singleton
public final class DrasatorRealm extends AuthorizingRealm implements Destroyable, Disposable {

    /**
     * The security manager associated with this realm from which we will lookup passwords and authorizations
     */
    private final SystemSecurityManager mSystemSecurityManager;

    /**
     * The factory used to generate new security resources
     */
    private final SecurityResourceFactory mResourceFactory;

    /**
     * Create a new realm instance based on the backing {@link SystemSecurityManager}
     *
     * @param theNonSecuredSecurityManager the security manager to look up passwords and authorizations from
     * @param theResourceFactory the factory used to create security resources
     */
    public DrasatorRealm(final SystemSecurityManager theNonSecuredSecurityManager, final SecurityResourceFactory theResourceFactory) {
        mSystemSecurityManager = theNonSecuredSecurityManager;
        mResourceFactory = theResourceFactory;
        // authenticationInfo returns the stored encrypted password, which this matcher checks with
        // BCrypt; Kerberos tokens, which the GSS exchange checked, carry none.
        setCredentialsMatcher(new GssAndPasswordMatcher(new MetricRegistry()));
        setCacheManager(new MemoryConstrainedCacheManager());

        // we want to enable caching by default
        setAuthenticationCachingEnabled(true);
        setAuthorizationCachingEnabled(true);

        // now we can register a listener so that whenever the security manager fires an invalidation
        // we know to invalidate it here, so that we don't have anywhere near as stale of a cache
        mSystemSecurityManager.addListener(new RealmCacheInvalidationListener(this));
    }

    /**
     * Clears only the changed user's cached entry. The principal must be keyed under realm
     * "drasator", the same name authenticationInfo registers, or nothing is evicted.
     */
    private static final class RealmCacheInvalidationListener implements SystemSecurityManager.SecurityChangedListener {
        private final DrasatorRealm mRealm;

        public RealmCacheInvalidationListener(DrasatorRealm theRealm) {
            mRealm = theRealm;
        }

        @Override
        public void authenticationChanged(final String theUser) {
            mRealm.clearCachedAuthenticationInfo(new SimplePrincipalCollection(theUser, "drasator"));
        }

        @Override
        public void authorizationChanged(final String theUser) {
            mRealm.clearCachedAuthorizationInfo(new SimplePrincipalCollection(theUser, "drasator"));
        }
    }

    /**
     * Caching is done at both the authentication and authorization levels
     *
     * @param theCachingEnabled true if caching should be enabled
     */
    public void caching(final boolean theCachingEnabled) {
        // Sets the overall flag and both per-level flags so caching is turned on or off uniformly.
        super.setCachingEnabled(theCachingEnabled);
        super.setAuthorizationCachingEnabled(theCachingEnabled);
        super.setAuthenticationCachingEnabled(theCachingEnabled);
    }

    /**
     * Clear the authentication info for just {@code thePrincipal}.
     *
     * @param thePrincipal the user name
     */
    @Override
    public void clearCachedAuthenticationInfo(final PrincipalCollection thePrincipal) {
        super.clearCachedAuthenticationInfo(thePrincipal);
    }

    /**
     * Clear the authorization info for just {@code thePrincipal}.
     *
     * @param thePrincipal the user name
     */
    @Override
    public void clearCachedAuthorizationInfo(final PrincipalCollection thePrincipal) {
        super.clearCachedAuthorizationInfo(thePrincipal);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getName() {
        return "drasator";
    }

    /**
     * Username/password tokens and the tokens of users the server's Kerberos mechanism authenticated.
     */
    @Override
    public boolean supports(final AuthenticationToken theToken) {
        return theToken instanceof UsernamePasswordToken || theToken instanceof Krb5AuthenticationToken;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void destroy() {
        dispose();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void dispose() {
        // destroy delegates here, so both Shiro shutdown and Disposable callers dispose the
        // backing manager.
        mSystemSecurityManager.dispose();
    }

    /**
     * {@inheritDoc}
     */
    public AuthorizationInfo doGetAuthorizationInfo(final PrincipalCollection thePrincipalCollection) {
        return authorizationInfo(thePrincipalCollection);
    }

    /**
     * {@inheritDoc}
     */
    public AuthenticationInfo doGetAuthenticationInfo(final AuthenticationToken theAuthenticationToken) throws AuthenticationException {
        return authenticationInfo(theAuthenticationToken);
    }

    private static final class PrincipalCollections {
        /**
         * Returns the first principal from theRealm that is an instance of theType, or null when
         * there is none.
         */
        public static <T> T getOneFromRealmByType(final PrincipalCollection theCollection, final String theRealm, final Class<T> theType) {
            Collection aColl = theCollection.fromRealm(theRealm);
            for (Object aObj : aColl) {
                if (theType.isAssignableFrom(aObj.getClass())) {
                    return theType.cast(aObj);
                }
            }
            return null;
        }
    }

    /**
     * Return the authorization info for a given realm.
     *
     * @param thePrincipalCollection the collection of principals
     * @return the authorization info for that collection
     */
    private AuthorizationInfo authorizationInfo(final PrincipalCollection thePrincipalCollection) {
        final SimpleAuthorizationInfo result = new SimpleAuthorizationInfo();

        String aUsername = PrincipalCollections.getOneFromRealmByType(thePrincipalCollection, "drasator", String.class);
        // No String principal under "drasator", so the primary principal's string form is used as
        // the user name.
        if (aUsername == null) {
            aUsername = thePrincipalCollection.getPrimaryPrincipal().toString();
        }

        try {
            User aUser = mResourceFactory.createUser(aUsername);
            // A superuser gets only the superuser permission; roles and other permissions are not
            // loaded.
            if (mSystemSecurityManager.isSuperUser(aUser)) {
                result.setObjectPermissions(ImmutableSet.of(ShiroUtils.SU));
            }
            else {
                ImmutableCollection<RoleAssignment> aRoleAssignments = mSystemSecurityManager.roleAssignments(aUser);
                ImmutableSet.Builder<String> aBuilder = ImmutableSet.builder();

                for (RoleAssignment roleAssignment : aRoleAssignments) {
                    aBuilder.add(roleAssignment.role().name());
                }
                result.setRoles(aBuilder.build());

                // add all of the permissions
                result.setObjectPermissions(ImmutableSet.<Permission>copyOf(mSystemSecurityManager.effectiveUserPermissions(aUser)));
            }

            return result;
        } catch (DrasatorSecurityException e) {
            // Both failure types are reported to Shiro as the same AuthorizationException.
            throw new AuthorizationException("There was a problem while retrieving authorization info.", e);
        } catch (SecurityManagerException e) {
            throw new AuthorizationException("There was a problem while retrieving authorization info.", e);
        }
    }

    /**
     * Return the authentication info for this user
     *
     * @param theAuthenticationToken the authentication token provided by the user
     * @return The authentication info for this authentication token.
     */
    private AuthenticationInfo authenticationInfo(final AuthenticationToken theAuthenticationToken) {
        final SimpleAuthenticationInfo result = new SimpleAuthenticationInfo();

        // A Kerberos token's principal is the user name it maps to.
        final String theUsername = theAuthenticationToken instanceof Krb5AuthenticationToken
                                   ? ((Krb5AuthenticationToken) theAuthenticationToken).getUsername()
                                   : ((UsernamePasswordToken) theAuthenticationToken).getUsername();

        if (theUsername == null) {
            throw new AccountException("No username provided.");
        }

        try {
            String aUsername = theUsername;

            final User theUser;
            try {
                theUser = mResourceFactory.createUser(aUsername);
            }
            catch (IllegalArgumentException e) {
                // A name the factory rejects returns null, meaning this realm holds no account for
                // the token.
                return null;
            }

            // Checked before the password is looked up, so a disabled account is refused whatever
            // password is given.
            if (!mSystemSecurityManager.isUserEnabled(theUser)) {
                throw new DisabledAccountException("The account is disabled: " + aUsername);
            }

            SimplePrincipalCollection thePrincipals = new SimplePrincipalCollection();
            // Registered under "drasator", the realm name that authorizationInfo and the
            // invalidation listener look up.
            thePrincipals.add(aUsername, "drasator");
            result.setPrincipals(thePrincipals);
            if (theAuthenticationToken instanceof Krb5AuthenticationToken) {
                return result;
            }
            String aPW = mSystemSecurityManager.encryptedPassword(theUser);

            // A null or empty stored hash means no password is set yet, so the account is refused
            // instead of being matched.
            if (Strings.isNullOrEmpty(aPW)) {
                throw new DisabledAccountException(String.format("The account '%s' does not yet have a password", theUsername));
            }

            result.setCredentials(aPW);

            return result;
        } catch (DrasatorSecurityException e) {
            throw new AuthenticationException("There was a problem while retrieving authentication info.", e);
        } catch (SecurityManagerException e) {
            throw new AuthenticationException("There was a problem while retrieving authentication info.", e);
        }
    }
}
