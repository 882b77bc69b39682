/*
 * Authenticates Shiro requests that carry a HeaderKeyToken whose header name is exactly "bearer".
 * supports() filters the incoming tokens, and doGetAuthenticationInfo then asks the
 * ApiTokenManager for the username, loads that user through the resource factory, and rejects
 * disabled accounts. Credentials are not compared again after this realm returns, so token
 * validation is the only credential check. The returned principals are tagged with this realm's
 * NAME.
 */
package com.selrobex.drasator.security.token;

import com.selrobex.drasator.security.SecurityManagerException;
import com.selrobex.drasator.security.SecurityResourceFactory;
import com.selrobex.drasator.security.DrasatorSecurityException;
import com.selrobex.drasator.security.SystemSecurityManager;
import com.selrobex.drasator.security.User;

import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authc.DisabledAccountException;
import org.apache.shiro.authc.SimpleAuthenticationInfo;
import org.apache.shiro.authc.credential.AllowAllCredentialsMatcher;
import org.apache.shiro.realm.AuthenticatingRealm;
import org.apache.shiro.subject.SimplePrincipalCollection;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is an api-token-aware realm. It authenticates users from bearer header tokens
 * and rejects disabled accounts.
 */
public class ApiTokenRealm extends AuthenticatingRealm {

    private static final Logger LOGGER = LoggerFactory.getLogger(ApiTokenRealm.class);
    public static final String NAME = "api-token-realm";
    public static final String HEADER = "bearer";

    // Immutable
    protected final ApiTokenManager mTokenManager;
    private final SystemSecurityManager mSystemSecurityManager;
    private final SecurityResourceFactory mResourceFactory;

    public ApiTokenRealm(ApiTokenManager theTokenManager, SystemSecurityManager theSystemSecurityManagerFactory, SecurityResourceFactory theResourceFactory) {
        // A null cache manager plus an allow-all matcher means Shiro accepts whatever info this
        // realm returns, leaving validateToken below as the sole credential check.
        super(null, new AllowAllCredentialsMatcher());
        mTokenManager = theTokenManager;
        mSystemSecurityManager = theSystemSecurityManagerFactory;
        mResourceFactory = theResourceFactory;
    }

    @Override
    public boolean supports(AuthenticationToken token) {
        if (token instanceof HeaderKeyToken) {
            HeaderKeyToken headerToken = (HeaderKeyToken) token;
            LOGGER.debug("Matching the token of prefix {}", headerToken.getHeaderName());
            // The comparison is case-sensitive, so a header name of "Bearer" is not supported;
            // tokens of any other type fall to the else branch.
            return HEADER.equals(headerToken.getHeaderName());
        } else {
            return false;
        }
    }

    /**
     * This is a final validation step. This realm both validates and returns the authentication info.
     */
    @Override
    protected AuthenticationInfo doGetAuthenticationInfo(AuthenticationToken token) throws AuthenticationException {
        // This cast relies on supports() having accepted the token, since only HeaderKeyToken
        // instances pass it.
        HeaderKeyToken aIncomingToken = (HeaderKeyToken) token;

        // No handler surrounds this call, so any exception from validateToken propagates as is
        // rather than being wrapped below.
        String aUsername = mTokenManager.validateToken((String) aIncomingToken.getCredentials());
        SimpleAuthenticationInfo result = new SimpleAuthenticationInfo();
        try {
            User theUser = null;
            try {
                theUser = mResourceFactory.createUser(aUsername);
            } catch (IllegalArgumentException e) {
                // User does not exist
                LOGGER.warn("The token manager validated the user {} but the user is unknown to the system", aUsername);
                // An unknown user yields null authentication info instead of an exception.
                return null;
            }

            if (!mSystemSecurityManager.isUserEnabled(theUser)) {
                // DisabledAccountException is itself an AuthenticationException and is not caught
                // below, so it reaches the caller unwrapped.
                throw new DisabledAccountException("The account is disabled: " + aUsername);
            }

            // The principal is the plain username, recorded under realm name NAME.
            result.setPrincipals(new SimplePrincipalCollection(aUsername, NAME));

        } catch (DrasatorSecurityException | SecurityManagerException e) {
            // Checked failures from the user lookup or the enabled check are wrapped, so this
            // method only throws AuthenticationException.
            throw new AuthenticationException("There was a problem while retrieving authentication info.", e);
        }

        return result;
    }
}
