/*
 * Decides, for each Shiro login and access check, whether the caller is a cluster node, and
 * forwards everything else to the wrapped realm. A caller counts as a node when its principals
 * were built by node authentication or name a cluster participant. A login also counts as a node
 * when its name contains a comma or colon, or is itself a participant. For node logins,
 * nodeAuthInfo builds the expected credentials by signing the submitted username, and the matcher
 * installed by the constructor compares them byte for byte. Permission and role queries answer yes
 * for nodes before the delegate is asked, except that empty inputs give an empty array.
 */
package com.selrobex.drasator.pack.replication.security;

import com.selrobex.drasator.pack.replication.Pack;
import com.selrobex.drasator.security.User;
import com.selrobex.drasator.security.shiro.DrasatorRealm;
import com.selrobex.drasator.security.shiro.DrasatorRealmURI;
import com.google.common.annotations.VisibleForTesting;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.apache.shiro.authc.AccountException;
import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authc.IncorrectCredentialsException;
import org.apache.shiro.authc.SimpleAuthenticationInfo;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.authc.credential.AllowAllCredentialsMatcher;
import org.apache.shiro.authc.credential.CredentialsMatcher;
import org.apache.shiro.authz.AuthorizationException;
import org.apache.shiro.authz.Permission;
import org.apache.shiro.authz.permission.PermissionResolver;
import org.apache.shiro.authz.permission.RolePermissionResolver;
import org.apache.shiro.cache.CacheManager;
import org.apache.shiro.codec.CodecSupport;
import org.apache.shiro.subject.PrincipalCollection;
import org.apache.shiro.subject.SimplePrincipalCollection;
import org.openrdf.model.URI;

/**
 * Wraps the Drasator realm. Principals recognised as cluster nodes are granted every permission and
 * role. Nodes authenticate with a signature of their username made with the pack secret key.
 * Everyone else goes to the delegate.
 */
@Singleton
@VisibleForTesting
public final class ClusterRealm implements DrasatorRealm<URI> {

	/**
	 * The underlying realm used in Drasator
	 */
	private final DrasatorRealmURI mRealm;

	/**
	 * The replication pack
	 */
	private final Pack mPack;

	/**
	 * The delegate's matcher is replaced in place and the previous one is kept inside the wrapper,
	 * so ordinary users are still checked by it; assertCredentialsMatch later reads this wrapped
	 * matcher back from the delegate.
	 */
	@Inject
	ClusterRealm(final DrasatorRealmURI theRealm, final Pack thePack) {
		mRealm = theRealm;
		mPack = thePack;

		// Wrap the credentials matcher so that cluster nodes can authenticate
		mRealm.setCredentialsMatcher(new ClusterCredentialsMatcher(mRealm.getCredentialsMatcher()));
	}

	/**
	 * Returns the result used when there are no checks to perform
	 * @return an empty array
	 */
	private static boolean[] notPermitted() {
		// A zero-length array keeps the result length equal to the number of checks asked for,
		// which is zero in every caller.
		return new boolean[0];
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void destroy() {
		mRealm.destroy();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void dispose() {
		mRealm.dispose();
	}

	/**
	 * Returns true if {@code thePrincipals} represents a participant in the cluster, otherwise false
	 *
	 * @param thePrincipals the principals to check
	 * @return true if the principals represent a node in the cluster
	 */
	private boolean isNode(final PrincipalCollection thePrincipals) {
		// Any exception from the cluster-state lookup counts as not a node, so a failing lookup
		// falls back to the delegate's own rules rather than granting everything.
		try {
			if (thePrincipals == null) {
				return false;
			}
			// Collections built by nodeAuthInfo are recognised by type alone, with no participant
			// lookup; this covers the user,node form, whose first principal is not a participant.
			if (thePrincipals instanceof NodePrincipalCollection) {
				return true;
			}
			// Only String principals are tested, and one participant is enough, e.g. principals
			// "user" and "nodeA" with nodeA a participant give true.
			for (String aPrincipalName : thePrincipals.byType(String.class)) {
				if (mPack.getClusterState().isParticipant(aPrincipalName)) {
					return true;
				}
			}

			return false;
		}
		catch (Exception e) {
			return false;
		}
	}

	/**
	 * Returns true if the given {@link AuthenticationToken} represents a node request
	 * @param theToken the token
	 * @return true if a node request
	 */
	private boolean isNode(final AuthenticationToken theToken) {
		try {
			if (theToken == null) {
				return false;
			}

			// The principal's toString is the name tested; a null principal throws inside the try
			// and so yields false.
			String aUser = theToken.getPrincipal().toString();

			return isNodeUsername(aUser) || mPack.getClusterState().isParticipant(aUser);
		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * A comma or colon anywhere marks a node-style name, e.g. "user,nodeA" or "a:b" give true
	 * while "user" gives false.
	 */
	private static boolean isNodeUsername(String theUser) {
		for (int i = 0; i < theUser.length(); i++) {
			char aChar = theUser.charAt(i);
			if (aChar == ',' || aChar == ':') {
				return true;
			}
		}
		return false;
	}

	private AuthenticationInfo nodeAuthInfo(final AuthenticationToken theAuthenticationToken) {
		SimpleAuthenticationInfo result = new SimpleAuthenticationInfo();
		
		// Node logins must arrive as username/password tokens; any other token type fails this
		// cast with ClassCastException.
		UsernamePasswordToken aUPToken = (UsernamePasswordToken) theAuthenticationToken; 
		
		String theUsername = aUPToken.getUsername();
		if (theUsername == null) {
			throw new AccountException("No username provided.");
		}
		try {
			// A username that is itself a participant is handled after the try block; otherwise
			// only the user,node form can succeed.
			if (!mPack.getClusterState().isParticipant(theUsername)) {
				if (theUsername.contains(",")) {
					// Splits at the first comma, so "user,nodeA,x" gives user "user" and node
					// "nodeA,x", which must then be a participant.
					int aIndexOf = theUsername.indexOf(",");
					String aUser = theUsername.substring(0, aIndexOf);
					String aNode = theUsername.substring(aIndexOf + 1);
					if (mPack.getClusterState().isParticipant(aNode)) {
						// The user is added first, so it becomes the primary principal, while the
						// collection's type still grants node rights through isNode.
						NodePrincipalCollection thePrincipals = new NodePrincipalCollection();
						thePrincipals.add(aUser, "drasator");
						thePrincipals.add(aNode, "drasator");
						result.setPrincipals(thePrincipals);
						// The signature covers the whole submitted string, node part included, so
						// the client must sign "user,nodeA", not just "user".
						result.setCredentials(Crypto.sign(theUsername, mPack.getSecretKey().getBytes()));
						return result;
					}
				}
				// Reached when the name has no comma or its node part is not a participant; this
				// exception and any lookup failure are both rewrapped by the catch below as an
				// AuthenticationException.
				throw new AuthenticationException("Invalid user name specified");
			}
		} catch (Exception e) {
			throw new AuthenticationException(e);
		}
		// Here the username is a participant, so the single principal is the node name itself.
		NodePrincipalCollection thePrincipals = new NodePrincipalCollection();
		thePrincipals.add(theUsername, "drasator");
		result.setPrincipals(thePrincipals);
		// CodecSupport turns char arrays and Strings into the same UTF-8 bytes, so this form and
		// the String form above compare alike in the matcher.
		result.setCredentials(Crypto.sign(theUsername, mPack.getSecretKey().getBytes()).toCharArray());
		return result;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void clearCachedAuthenticationInfo(final User<URI> theUser) {
		mRealm.clearCachedAuthenticationInfo(theUser);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setName(final String name) {
		mRealm.setName(name);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setPermissionResolver(final PermissionResolver permissionResolver) {
		mRealm.setPermissionResolver(permissionResolver);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setRolePermissionResolver(RolePermissionResolver permissionRoleResolver) {
		mRealm.setRolePermissionResolver(permissionRoleResolver);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isPermitted(final PrincipalCollection principals, final String permission) {
		// Node status is checked first, so the delegate is never asked about nodes.
		return isNode(principals) || mRealm.isPermitted(principals, permission);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isPermitted(final PrincipalCollection principals, final Permission permission) {
		return isNode(principals) || mRealm.isPermitted(principals, permission);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean[] isPermitted(PrincipalCollection subjectIdentifier, String... permissions) {
		// Null or empty input returns an empty array before the node check; for a node, one true
		// per permission, e.g. three permissions give true, true, true.
		if (permissions == null || permissions.length == 0) {
			return notPermitted();
		}
		else if (isNode(subjectIdentifier)) {
			boolean[] aResult = new boolean[permissions.length];
			Arrays.fill(aResult, true);
			return aResult;
		}
		else {
			return mRealm.isPermitted(subjectIdentifier, permissions);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean[] isPermitted(final PrincipalCollection principals, final List<Permission> permissions) {
		// Same order as the String overload: the empty check comes first, so a null list never
		// reaches the delegate.
		if (permissions == null || permissions.size() == 0) {
			return notPermitted();
		}
		else if (isNode(principals)) {
			boolean[] aResult = new boolean[permissions.size()];
			Arrays.fill(aResult, true);
			return aResult;
		}
		else {
			return mRealm.isPermitted(principals, permissions);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isPermittedAll(final PrincipalCollection subjectIdentifier, final String... permissions) {
		return isNode(subjectIdentifier) || mRealm.isPermittedAll(subjectIdentifier, permissions);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isPermittedAll(final PrincipalCollection principal, final Collection<Permission> permissions) {
		return isNode(principal) || mRealm.isPermittedAll(principal, permissions);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void checkPermission(final PrincipalCollection subjectIdentifier, final String permission) throws AuthorizationException {
		// Returning without an exception grants the check; only non-nodes reach the delegate,
		// which throws AuthorizationException when it refuses.
		if (isNode(subjectIdentifier)) {
			return;
		}

		mRealm.checkPermission(subjectIdentifier, permission);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void checkPermission(final PrincipalCollection principal, final Permission permission) throws AuthorizationException {
		if (isNode(principal)) {
			return;
		}

		mRealm.checkPermission(principal, permission);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void checkPermissions(final PrincipalCollection subjectIdentifier, final String... permissions) throws AuthorizationException {
		if (isNode(subjectIdentifier)) {
			return;
		}

		mRealm.checkPermissions(subjectIdentifier, permissions);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void checkPermissions(final PrincipalCollection principal, final Collection<Permission> permissions) throws AuthorizationException {
		if (isNode(principal)) {
			return;
		}

		mRealm.checkPermissions(principal, permissions);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean hasRole(final PrincipalCollection principal, final String roleIdentifier) {
		return isNode(principal) || mRealm.hasRole(principal, roleIdentifier);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean[] hasRoles(final PrincipalCollection principal, final List<String> roleIdentifiers) {
		// Same pattern for roles: a node gets one true per role identifier, in the same order.
		if (roleIdentifiers == null || roleIdentifiers.size() == 0) {
			return notPermitted();
		}
		else if (isNode(principal)) {
			boolean[] aResult = new boolean[roleIdentifiers.size()];
			Arrays.fill(aResult, true);
			return aResult;
		}
		else {
			return mRealm.hasRoles(principal, roleIdentifiers);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean hasAllRoles(final PrincipalCollection principal, final Collection<String> roleIdentifiers) {
		return isNode(principal) || mRealm.hasAllRoles(principal, roleIdentifiers);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void checkRole(final PrincipalCollection principal, final String role) throws AuthorizationException {
		if (isNode(principal)) {
			return;
		}

		mRealm.checkRole(principal, role);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void checkRoles(final PrincipalCollection principal, final Collection<String> roles) throws AuthorizationException {
		if (isNode(principal)) {
			return;
		}

		mRealm.checkRoles(principal, roles);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void checkRoles(final PrincipalCollection principal, final String... roles) throws AuthorizationException {
		if (isNode(principal)) {
			return;
		}

		mRealm.checkRoles(principal, roles);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean supports(final AuthenticationToken token) {
		return mRealm.supports(token);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void init() {
		mRealm.init();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public AuthenticationInfo getAuthenticationInfo(final AuthenticationToken token) throws AuthenticationException {
		try {
			// Names containing a comma or colon skip the delegate entirely and go straight to node
			// authentication.
			if (isNodeUsername(token.getPrincipal().toString())) {
				return getNodeAuthenticationInfo(token);
			}
			return mRealm.getAuthenticationInfo(token);
		}
		catch (AuthenticationException e) {
			// if the realm throws an exception and the principal is a node, rebuild the info
			if (isNode(token)) {
				// A participant name the delegate rejects gets a second chance here; for everyone
				// else the delegate's exception is rethrown unchanged.
				return getNodeAuthenticationInfo(token);
			}
			throw e;
		}
	}
	
	private AuthenticationInfo getNodeAuthenticationInfo(AuthenticationToken token) {
		// Because this info never passes through the delegate, the credentials are compared here,
		// using the wrapped matcher.
		AuthenticationInfo aInfo = nodeAuthInfo(token);
		assertCredentialsMatch(token, aInfo);
		return aInfo;
	}

	protected void assertCredentialsMatch(final AuthenticationToken token, AuthenticationInfo info) throws AuthenticationException {
		// This reads the matcher the constructor installed, so node credentials go through
		// ClusterCredentialsMatcher; with no matcher set, every login is rejected rather than
		// allowed.
		CredentialsMatcher cm = mRealm.getCredentialsMatcher();
		if (cm != null) {
			if (!cm.doCredentialsMatch(token, info)) {
				//not successful - throw an exception to indicate this:
				String msg = "Submitted credentials for token [" + token + "] did not match the expected credentials.";
				throw new IncorrectCredentialsException(msg);
			}
		}
		else {
			throw new AuthenticationException("A CredentialsMatcher must be configured in order to verify " +
					"credentials during authentication.  If you do not wish for credentials to be examined, you " +
					"can configure an " + AllowAllCredentialsMatcher.class.getName() + " instance.");
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setCacheManager(final CacheManager cacheManager) {
		mRealm.setCacheManager(cacheManager);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getName() {
		return mRealm.getName();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onLogout(final PrincipalCollection principals) {
		mRealm.onLogout(principals);
	}

	/**
	 * Installed on the delegate by the constructor; it keeps the delegate's original matcher for
	 * ordinary users.
	 */
	private final class ClusterCredentialsMatcher extends CodecSupport implements CredentialsMatcher {

		private final CredentialsMatcher mMatcher;

		private ClusterCredentialsMatcher(final CredentialsMatcher theMatcher) {
			mMatcher = theMatcher;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public boolean doCredentialsMatch(final AuthenticationToken token, final AuthenticationInfo info) {
			// Info built for a node is never passed to the original matcher; for an ordinary user,
			// that matcher's answer stands unless the token also looks like a node.
			boolean aResult = !isNode(info.getPrincipals())
					&& mMatcher.doCredentialsMatch(token, info);

			// The fallback runs only for node tokens: the submitted password must equal the signed
			// username held in the info, e.g. the signature of "user,nodeA" under the pack key.
			if (!aResult && isNode(token)) {
				// Credentials that CodecSupport cannot convert, including null, fail the match
				// instead of throwing.
				if (!isByteSource(info.getCredentials())) {
					return false;
				}

				if (!isByteSource(token.getCredentials())) {
					return false;
				}

				byte[] aInfoBytes = toBytes(info.getCredentials());
				byte[] aTokenBytes = toBytes(token.getCredentials());

				// MessageDigest.isEqual compares the whole arrays without stopping at the first
				// differing byte, and returns false when the lengths differ.
				aResult = MessageDigest.isEqual(aInfoBytes, aTokenBytes);
			}

			return aResult;
		}
	}


	/**
	 * Empty subclass used only as a marker: isNode accepts any collection of this type, and only
	 * nodeAuthInfo creates them.
	 */
	private static final class NodePrincipalCollection extends SimplePrincipalCollection {

	}
}
