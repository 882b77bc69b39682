package com.selrobex.drasator.security.impl;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

import org.apache.shiro.authc.Account;
import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authc.credential.CredentialsMatcher;
import org.apache.shiro.authz.AuthorizationInfo;
import org.apache.shiro.authz.Permission;
import org.apache.shiro.realm.AuthorizingRealm;
import org.apache.shiro.subject.PrincipalCollection;
import org.apache.shiro.subject.SimplePrincipalCollection;

/**
 * <p>Dummy realm to use when no security is enabled</p>
 */
@Singleton
public class DummyRealm extends AuthorizingRealm {

    /**
     * <p>Our dummy account which gives permissions to everything.</p>
     */
    private static final Account DUMMY_ACCOUNT = new DummyAccount();

    /**
     * <p>Constructor</p>
     */
    @Inject
    private DummyRealm() {
        // Guice can use this private constructor through @Inject, and @Singleton keeps one realm
        // per injector.
        initRealm();
    }

    /**
     * <p>Initializes the realm.</p>
     */
    private void initRealm() {
        // Accepting every credential is what lets any token log in as the dummy account. The
        // stored password is never compared.
        CredentialsMatcher aCredMatcher = new DummyCredentialsMatcher();
        setCredentialsMatcher(aCredMatcher);
        setCacheManager(new DefaultCacheManager());
    }
    
    /**
     * <p>Ignore principals and always returns the dummy account /w permissions to
     * perform every operation over every drasator resource.</p>
     * 
     * {@inheritDoc}
     *
     */
    @Override
    protected AuthorizationInfo doGetAuthorizationInfo(final PrincipalCollection principals) {
        // Principals are ignored, so every subject gets the same all-permitting info, whoever
        // logged in.
        return DUMMY_ACCOUNT;
    }
    
    /**
     * <p>Ignores the supplied token and always returns the dummy account.</p>
     * 
     * {@inheritDoc}
     *
     */
    @Override
    protected AuthenticationInfo doGetAuthenticationInfo(final AuthenticationToken token) throws AuthenticationException {
        // This never throws, so authentication cannot fail even for an unknown user. Together with
        // the matcher, every login succeeds.
        return DUMMY_ACCOUNT;
    }
    
    /**
     * <p>Indicates that the supplied credentials always matches the dummy account's.</p>
     */
    static class DummyCredentialsMatcher implements CredentialsMatcher {
        
        /**
         * <p>Indicates that the supplied credentials always matches the dummy account's.</p>
         * 
         * {@inheritDoc}
         *
         */
        @Override
        public boolean doCredentialsMatch(final AuthenticationToken token, final AuthenticationInfo info) {
            return true;
        }
    }
    
    /**
     * <p>An account which is not subject to the constraints of username/password or conventional
     * permissions model and always possesses every possible permission</p>
     */
    static class DummyAccount implements Account {
        
        /**
         * <p>An arbitrary username to be used for the account</p>
         */
        static final String USERNAME = "anonymous";
        
        /**
         * <p>An arbitrary password to be used for the account</p>
         */
        static final String PASSWORD = "anonymous";
        
        /**
         * <p>Returns an arbitrary password string for the account, not used.</p>
         * 
         * {@inheritDoc}
         *
         */
        @Override
        public Object getCredentials() {
            return PASSWORD;
        }
        
        /**
         * <p>Returns an arbitrary username of {@value #USERNAME} in a realm that is not used.</p>
         * 
         * {@inheritDoc}
         *
         */
        @Override
        public PrincipalCollection getPrincipals() {
            SimplePrincipalCollection aResult = new SimplePrincipalCollection();
            
            // "drasator" is only the realm name attached to the principal. The user name is what
            // DummySecurityManager.isSuperUser compares against.
            aResult.add(USERNAME, "drasator");
            
            return aResult;
        }
        
        /**
         * <p>No object based permissions</p>
         * 
         * {@inheritDoc}
         *
         */
        @Override
        public Collection<Permission> getObjectPermissions() {
            return Collections.emptyList();
        }
        
        /**
         * <p>No roles</p>
         * 
         * {@inheritDoc}
         *
         */
        @Override
        public Collection<String> getRoles() {
            return Collections.emptyList();
        }
        
        /**
         * <p>Represents a single permission for this account that covers the whole Drasator universe.</p>
         * 
         * {@inheritDoc}
         *
         */
        @Override
        public Collection<String> getStringPermissions() {            
            // In Shiro wildcard syntax each "*" matches any value in its part. This single string
            // therefore implies every drasator permission, with no roles needed.
            return Arrays.asList("drasator:*:*");
        }
    }
}
