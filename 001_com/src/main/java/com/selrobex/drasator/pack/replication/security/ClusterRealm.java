/*
 * Acts as a Shiro realm that lets cluster peers log in and gives them the superuser permission. A
 * Kerberos token passes when its principal equals the peer user name, and a username/password
 * token passes when its password equals the password in the credentials of the cluster this node
 * belongs to. supports and the credentials matcher both run this one check, so a token this realm
 * accepts has already been verified. Authentication and authorization results are cached in
 * memory, and authorization applies only to principals recorded under the realm name "pack".
 */
package com.selrobex.drasator.pack.replication.security;

import com.selrobex.common.base.Disposable;
import com.selrobex.common.base.Disposables;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.ConnectionCredentials;
import com.selrobex.drasator.pack.replication.Cluster;
import com.selrobex.drasator.pack.replication.ClusterMember;
import com.selrobex.drasator.pack.replication.Pack;
import com.selrobex.drasator.security.ShiroUtils;
import com.selrobex.drasator.security.krb5.Krb5AuthenticationToken;
import com.google.common.collect.ImmutableSet;
import com.google.inject.Inject;

import java.util.Arrays;

import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authc.SimpleAuthenticationInfo;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.authz.AuthorizationInfo;
import org.apache.shiro.authz.SimpleAuthorizationInfo;
import org.apache.shiro.cache.MemoryConstrainedCacheManager;
import org.apache.shiro.realm.AuthorizingRealm;
import org.apache.shiro.subject.PrincipalCollection;
import org.apache.shiro.subject.SimplePrincipalCollection;
import org.apache.shiro.util.Destroyable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A realm that accepts the cluster's credentials, granting the cluster peer superuser permissions on
 * this Drasator instance.
 *
 */
public final class ClusterRealm extends AuthorizingRealm implements Destroyable, Disposable {

    /**
     * Get access to the logger
     */
    protected static final Logger LOGGER = LoggerFactory.getLogger(ClusterRealm.class);

    private final Pack mPack;

    /**
     * The principal name of the cluster peer; a default name is used when this is null.
     */
    private final String mClusterPrincipal;

    public ClusterRealm(final Pack thePack, final String theClusterPrincipal) {
        mPack = thePack;
        mClusterPrincipal = theClusterPrincipal;

        // The matcher ignores the stored AuthenticationInfo and repeats the same check that
        // supports ran.
        setCredentialsMatcher((token, info) -> checkCredentials(token));
        setCacheManager(new MemoryConstrainedCacheManager());
        // Both caches are enabled, so results held in memory are reused instead of being computed
        // again on each lookup.
        setAuthenticationCachingEnabled(true);
        setAuthorizationCachingEnabled(true);
        Disposables.markCreated(this);
    }

    @Inject
    public ClusterRealm(final Pack thePack) {
        this(thePack, null);
    }

    public String getClusterPeerUserName() {
        if (mClusterPrincipal != null) {
            return mClusterPrincipal;
        }
        else {
            // The fixed name used when no principal was given, including the Guice-injected
            // constructor, which always passes null.
            return "zkadmin";
        }
    }

    @Override
    public boolean supports(final AuthenticationToken token) {
        // Returning the result of the full credential check here means Shiro only routes tokens
        // that already pass to this realm.
        return checkCredentials(token);
    }

    private boolean checkCredentials(final AuthenticationToken token) {
        if (token instanceof Krb5AuthenticationToken) {
            String aPrinc = token.getPrincipal().toString();
            // Kerberos tokens are checked by principal name alone. A non-matching principal falls
            // through to the final false.
            if (getClusterPeerUserName().equals(aPrinc)) {
                return true;
            }
        }
        else if (!(token instanceof UsernamePasswordToken)) {
            return false;
        }
        else {
            // Only the password is compared against the cluster's shared credentials. Any missing
            // membership, cluster or credentials, or a DrasatorException, rejects the token.
            try {
                ClusterMember aClusterMember = mPack.getMyMembership();
                if(aClusterMember == null) {
                    LOGGER.warn("A client is attempting to connect before the node is a cluster member.");
                    return false;
                }
                Cluster aCluster = aClusterMember.getOwningCluster();
                if (aCluster != null) {
                    ConnectionCredentials aConnCred = aCluster.getCredentials();
                    if (aConnCred != null) {
                        // The user name in the token is never compared, so any name with the
                        // shared cluster password passes.
                        return Arrays.equals(aConnCred.getPassword(), ((UsernamePasswordToken) token).getPassword());
                    }
                    else {
                        LOGGER.warn("Unable check credentials due to unavailability. It is likely that the cluster member has not fully joined.");
                    }
                }
                else {
                    LOGGER.warn("A client is attempting to connect before the cluster member is fully associated with the cluster.");
                }
            }
            catch (DrasatorException aEx) {
                LOGGER.warn("Failed to check credential against the cluster", aEx);
            }
        }
        return false;
    }

    @Override
    public String getName() {
        return "pack";
    }

    @Override
    public void destroy() {
        // Shiro's destroy and the Disposable dispose both end in the same release marking.
        dispose();
    }

    @Override
    public void dispose() {
        Disposables.markReleased(this);
    }

    @Override
    protected AuthorizationInfo doGetAuthorizationInfo(final PrincipalCollection thePrincipalCollection) {
        // Only principals this realm added under "pack" in doGetAuthenticationInfo get permissions
        // here. Principals from other realms are left to those realms.
        if (!thePrincipalCollection.getRealmNames().contains("pack")) {
            // not for us
            return null;
        }

        SimpleAuthorizationInfo aResult = new SimpleAuthorizationInfo();
        // The peer receives the single superuser permission, with no roles and no finer-grained
        // grants.
        aResult.setObjectPermissions(ImmutableSet.of(ShiroUtils.SU));
        return aResult;
    }

    @Override
    public AuthenticationInfo doGetAuthenticationInfo(final AuthenticationToken theAuthenticationToken) throws AuthenticationException {
        final String theUsername = theAuthenticationToken.getPrincipal().toString();

        SimplePrincipalCollection aPrincipals = new SimplePrincipalCollection();
        // Recording the principal under "pack" is what makes doGetAuthorizationInfo grant
        // superuser to it later.
        aPrincipals.add(theUsername, "pack");

        SimpleAuthenticationInfo aResult = new SimpleAuthenticationInfo();
        aResult.setPrincipals(aPrincipals);
        // Kerberos logins carry no password, so credentials are attached only for
        // username/password tokens.
        if (!(theAuthenticationToken instanceof Krb5AuthenticationToken)) {
            // The credentials are read from the current cluster membership, although the matcher
            // set in the constructor never looks at them.
            aResult.setCredentials(mPack.getMyMembership().getOwningCluster().getCredentials());
        }
        return aResult;
    }

}
