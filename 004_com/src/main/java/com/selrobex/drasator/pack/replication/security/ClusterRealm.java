/*
 * Authenticates cluster peers through Shiro. A username/password token is accepted only when its
 * password equals the credentials of the cluster that owns this node's pack membership. Any
 * principal that came from this realm is then granted the ShiroUtils.SU permission. One credential
 * check drives both supports and the credentials matcher, and authentication and authorization
 * results are cached in memory.
 */
package com.selrobex.drasator.pack.replication.security;

import com.selrobex.common.base.Disposable;
import com.selrobex.common.base.Disposables;
import com.selrobex.drasator.pack.replication.Pack;
import com.selrobex.drasator.security.ShiroUtils;
import com.google.common.collect.ImmutableSet;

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

public final class ClusterRealm extends AuthorizingRealm implements Destroyable, Disposable {
	public static final String CLUSTER_ADMIN_NAME = "zkadmin";
	private final Pack mPack;
	public static final String REALM = "pack";

	public ClusterRealm(Pack thePack) {
		mPack = thePack;
		// The matcher ignores the info argument and compares the token with the credentials read
		// at call time, so cached info plays no part in the password decision.
		setCredentialsMatcher((token, info) -> checkCredentials(token));
		setCacheManager(new MemoryConstrainedCacheManager());
		setAuthenticationCachingEnabled(true);
		setAuthorizationCachingEnabled(true);
		// Pairs with markReleased in dispose, which destroy also reaches.
		Disposables.markCreated(this);
	}

	@Override
	public boolean supports(AuthenticationToken token) {
		// Support depends on the password as well as the token type, so Shiro does not consult
		// this realm at all for a token with the wrong password.
		return checkCredentials(token);
	}

	private boolean checkCredentials(AuthenticationToken token) {
		// A null token or one that is not a username/password token fails the instanceof test,
		// which also guards the cast; Arrays.equals then compares the password characters one by
		// one.
		return token instanceof UsernamePasswordToken
                && Arrays.equals(mPack.getMyMembership().getOwningCluster().getCredentials(),
		                         ((UsernamePasswordToken) token).getPassword());
	}

	public String getName() {
		return REALM;
	}


	public void destroy() {
		dispose();
	}

	@Override
	public void dispose() {
		Disposables.markReleased(this);
	}

	@Override
	protected AuthorizationInfo doGetAuthorizationInfo(PrincipalCollection thePrincipalCollection) {
		// Principals gathered by other realms get no authorization from here; a null result gives
		// Shiro no roles or permissions from this realm.
		if (!thePrincipalCollection.getRealmNames().contains(REALM)) {
			return null;
		}

		SimpleAuthorizationInfo aResult = new SimpleAuthorizationInfo();

		// Only this single permission is granted and no roles are set.
		aResult.setObjectPermissions(ImmutableSet.of(ShiroUtils.SU));

		return aResult;
	}

	@Override
	public AuthenticationInfo doGetAuthenticationInfo(final AuthenticationToken theAuthenticationToken)
			throws AuthenticationException {
		// The cast holds because this realm only receives tokens for which supports returned true.
		UsernamePasswordToken aUPToken = (UsernamePasswordToken) theAuthenticationToken;

		String theUsername = aUPToken.getUsername();

		SimplePrincipalCollection aPrincipals = new SimplePrincipalCollection();
		// The username is stored under the realm name that doGetAuthorizationInfo checks for.
		aPrincipals.add(theUsername, REALM);

		SimpleAuthenticationInfo aResult = new SimpleAuthenticationInfo();
		aResult.setPrincipals(aPrincipals);

		// The matcher set in the constructor never reads these stored credentials.
		aResult.setCredentials(mPack.getMyMembership().getOwningCluster().getCredentials());

		return aResult;
	}
}
