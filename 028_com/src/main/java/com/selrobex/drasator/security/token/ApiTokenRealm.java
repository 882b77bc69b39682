/*
 * Authenticates requests that carry a bearer token: the ApiTokenManager validates the token, then
 * the subject is resolved against the local security manager. Authentication keeps only those
 * token groups that name existing roles, and it creates the user when the token allows it. It
 * rejects unknown, role-less auto-created or disabled users, merges in the user's assigned roles,
 * and stores the result as a JwtAuthRequest principal under this realm's name. Authorization later
 * reads that principal back and asks the security manager for the user's permissions.
 */
package com.selrobex.drasator.security.token;

import com.selrobex.drasator.Kernel;
import com.selrobex.drasator.security.AuthenticationManager;
import com.selrobex.drasator.security.HeaderKeyToken;
import com.selrobex.drasator.security.NamedResource;
import com.selrobex.drasator.security.PasswordData;
import com.selrobex.drasator.security.RoleAssignment;
import com.selrobex.drasator.security.SecurityManagerException;
import com.selrobex.drasator.security.SecurityResourceFactory;
import com.selrobex.drasator.security.ShiroUtils;
import com.selrobex.drasator.security.DrasatorSecurityException;
import com.selrobex.drasator.security.SystemSecurityManager;
import com.selrobex.drasator.security.User;
import com.google.common.collect.ImmutableSet;

import java.util.Collection;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authc.DisabledAccountException;
import org.apache.shiro.authc.SimpleAuthenticationInfo;
import org.apache.shiro.authc.UnknownAccountException;
import org.apache.shiro.authc.credential.AllowAllCredentialsMatcher;
import org.apache.shiro.authz.AuthorizationInfo;
import org.apache.shiro.authz.SimpleAuthorizationInfo;
import org.apache.shiro.realm.AuthorizingRealm;
import org.apache.shiro.subject.PrincipalCollection;
import org.apache.shiro.subject.SimplePrincipalCollection;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An Apache Shiro authentication realm, that attempts to verify the credentials provided in an API token in the header.
 */
public class ApiTokenRealm extends AuthorizingRealm {

    private static final Logger LOGGER = LoggerFactory.getLogger(ApiTokenRealm.class);

    /**
     * Realm name; it is also the key under which the authenticated principal is stored and later
     * looked up in doGetAuthorizationInfo.
     */
    public static final String NAME = "api-token-realm";
    /**
     * Header name that supports matches, ignoring case, against HeaderKeyToken.getHeaderName.
     */
    public static final String HEADER = "bearer";

    protected final ApiTokenManager mTokenManager;
    private final SystemSecurityManager mSystemSecurityManager;
    private final SecurityResourceFactory mResourceFactory;
    private final Kernel mKernel;

    /**
     * Construct a new ApiTokenRealm
     *
     * @param theTokenManager API Token Manager
     * @param theResourceFactory SecurityResourceFactory used to create our user object
     */
    public ApiTokenRealm(final ApiTokenManager theTokenManager, final SystemSecurityManager theSystemSecurityManagerFactory, final SecurityResourceFactory theResourceFactory, final Kernel theKernel) {
        // No cache manager is passed. Credentials matching always succeeds because validating the
        // token in doGetAuthenticationInfo is the actual check, and the returned info carries no
        // credentials to compare.
        super(null, new AllowAllCredentialsMatcher());
        mTokenManager = theTokenManager;
        mSystemSecurityManager = theSystemSecurityManagerFactory;
        mResourceFactory = theResourceFactory;
        mKernel = theKernel;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean supports(AuthenticationToken token) {
        if (token instanceof HeaderKeyToken) {
            HeaderKeyToken headerToken = (HeaderKeyToken) token;
            LOGGER.debug("Matching the token of prefix {}",headerToken.getHeaderName());
            // Only the header name is checked here, so a header named "Bearer" or "BEARER" is
            // accepted; the token value is not inspected until authentication.
            return HEADER.equalsIgnoreCase(headerToken.getHeaderName());
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected AuthenticationInfo doGetAuthenticationInfo(final AuthenticationToken token) throws AuthenticationException {
        if (!(token instanceof HeaderKeyToken)){
            // only header tokens are handled by this realm
            return null;
        }
        final HeaderKeyToken aIncomingToken = (HeaderKeyToken) token;
        // The credentials are cast to String and passed to the token manager, which yields the
        // subject, the requested groups and the auto-add flag.
        final JwtAuthRequest jwtReq = mTokenManager.validateToken((String)aIncomingToken.getCredentials());

        final SimpleAuthenticationInfo result = new SimpleAuthenticationInfo();
        // Check local roles and add those as well
        try {
            boolean mappedRolesFound = false;
            // A requested group is kept only when a role of that name exists. With token groups
            // {admin, ops} and system roles {admin, user}, only admin is mapped and
            // mappedRolesFound becomes true.
            final Set<String> existingRoles = mSystemSecurityManager.roles()
                    .stream()
                    .map(NamedResource::name)
                    .collect(Collectors.toSet());
            final ImmutableSet.Builder<String> mappedRolesBuilder = ImmutableSet.builder();
            for(String reqRole : jwtReq.getRequestedGroups()){
                if (existingRoles.contains(reqRole)){
                    LOGGER.debug("User {} is given role {} from JWT", jwtReq.getRequestedSubject(),reqRole);
                    mappedRolesBuilder.add(reqRole);
                    mappedRolesFound = true;
                } else {
                    LOGGER.debug("The user requested group {} but a role by that name does not exist.",reqRole);
                }
            }
            final User theUser = mResourceFactory.createUser(jwtReq.getRequestedSubject());
            if (!mSystemSecurityManager.userExists(theUser)) {
                if (jwtReq.isAutoAddUser()) {
                    LOGGER.debug("JWT user {} did not exist adding it with no roles", theUser.name());
                    final PasswordData aPasswordData = new PasswordData("", "", AuthenticationManager.NO_TIME_STAMP);
                    // The user is added with empty password data and no time stamp, and the call
                    // runs as super user through the kernel's security manager rather than as the
                    // caller.
                    ShiroUtils.executeAsSuperUser(mKernel.getSecurityManager(), () -> mKernel.getUserManager().addUser(theUser.name(), false, aPasswordData));
                } else {
                    // Without the auto-add flag an unknown subject is refused. This Shiro
                    // exception is not caught below and reaches the caller unchanged.
                    throw new UnknownAccountException(String.format("The user %s does not exist and the system is not configured to add them",theUser.name()));
                }
            }

            boolean autoCreated = false; // Special case for when the user was automatically created and no role assignments are mapped
            try {
                // A null SHA-1 password is treated as marking an auto-created user. If the
                // security manager does not support SHA-1 passwords, autoCreated stays false and
                // the mapped-role check below never fires.
                final String password = mSystemSecurityManager.sha1Password(theUser);
                if (password == null){
                    autoCreated = true; // Special case for when the user was automatically created and no role assignments are mapped
                }
            } catch (final UnsupportedOperationException ex) {
                // the security manager does not support sha1 passwords
                LOGGER.debug("failed to get a sha1 password for the user", ex);
            }

            // A user without a password and without mapped roles is rejected
            if (!mappedRolesFound && autoCreated) {
                // Users that have a password may still pass with no mapped JWT groups; they rely
                // on their own role assignments, which are merged below.
                LOGGER.debug("JWT user {} has no mapped roles", theUser.name());
                throw new UnknownAccountException(String.format("The user %s has no mapped groups",theUser.name()));
            }

            // The enabled check comes after any auto-add, so a newly added user is checked as
            // well.
            if (!mSystemSecurityManager.isUserEnabled(theUser)) {
                throw new DisabledAccountException("The account is disabled: " + jwtReq.getRequestedSubject());
            }
            // Assigned roles join the mapped ones in the same builder, which drops duplicates:
            // mapped {admin} plus assigned {admin, user} gives {admin, user}.
            final ImmutableSet<RoleAssignment> systemRoles = mSystemSecurityManager.roleAssignments(theUser);
            if (systemRoles != null) {
                LOGGER.debug("JWT user {} has existing roles merging them in", theUser.name());
                for (RoleAssignment ra : systemRoles) {
                    LOGGER.debug("JWT user {} is given role {}", theUser.name(), ra.role().name());
                    mappedRolesBuilder.add(ra.role().name());
                }
            }
            // The accepted request keeps the subject and the auto-add flag but replaces the
            // requested groups with the merged role names.
            final JwtAuthRequest acceptedCreds = new JwtAuthRequest(jwtReq.getRequestedSubject(),mappedRolesBuilder.build(), jwtReq.isAutoAddUser());
            final SimplePrincipalCollection thePrincipals = new SimplePrincipalCollection();
            thePrincipals.add(acceptedCreds, ApiTokenRealm.NAME);
            result.setPrincipals(thePrincipals);
            return result;
        } catch (final DrasatorSecurityException | SecurityManagerException e) {
            // Security manager failures are wrapped here. UnknownAccountException and
            // DisabledAccountException are not in this catch and propagate unchanged.
            throw new AuthenticationException("There was a problem while retrieving authentication info.", e);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected AuthorizationInfo doGetAuthorizationInfo(PrincipalCollection principals) {
        final SimpleAuthorizationInfo result = new SimpleAuthorizationInfo();

        // An empty collection means no principal came from this realm, so this realm contributes
        // no authorization info.
        final Collection apiPrincipals = principals.fromRealm(NAME);
        if (apiPrincipals.isEmpty()) {
            return null;
        }

        // Only the first principal from this realm is used; it is the JwtAuthRequest stored during
        // authentication.
        JwtAuthRequest jwtReq = (JwtAuthRequest) apiPrincipals.stream().findFirst().get();

        try {
            final User aUser = mResourceFactory.createUser(jwtReq.getRequestedSubject());
            // Permissions come from the security manager for the subject, not from the merged role
            // names in the principal. A super user gets the single SU permission and skips the
            // enabled check.
            if (mSystemSecurityManager.isSuperUser(aUser)) {
                result.setObjectPermissions(ImmutableSet.of(ShiroUtils.SU));
            } else {
                if (!mSystemSecurityManager.isUserEnabled(aUser)) {
                    throw new DisabledAccountException("The account is disabled: " + jwtReq.getRequestedSubject());
                }
                // Any other user must be enabled, and their effective permissions are copied into
                // an immutable set.
                result.setObjectPermissions(ImmutableSet.copyOf(mSystemSecurityManager.effectiveUserPermissions(aUser)));
            }
            return result;
        } catch (final DrasatorSecurityException | SecurityManagerException e) {
            throw new AuthenticationException("There was a problem while retrieving authentication info.", e);
        }
    }
}
