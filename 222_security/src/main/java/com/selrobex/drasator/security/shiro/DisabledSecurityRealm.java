package com.selrobex.drasator.security.shiro;

import com.selrobex.drasator.security.ShiroUtils;
import com.google.inject.Singleton;

import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authc.SimpleAuthenticationInfo;
import org.apache.shiro.authc.credential.AllowAllCredentialsMatcher;
import org.apache.shiro.authz.AuthorizationInfo;
import org.apache.shiro.authz.SimpleAuthorizationInfo;
import org.apache.shiro.realm.AuthorizingRealm;
import org.apache.shiro.subject.PrincipalCollection;

/**
 * The disabled security realm essentially bypasses security checks.  If security is disabled, every user is treated as a
 * superuser.
 */
@Singleton
public final class DisabledSecurityRealm extends AuthorizingRealm {

    public DisabledSecurityRealm() {
        // Any credentials are accepted, so authentication never fails on the password.
        super(new AllowAllCredentialsMatcher());
    }

    @Override
    protected AuthorizationInfo doGetAuthorizationInfo(final PrincipalCollection principals) {
        // Every principal gets the superuser permission, which grants all rights.
        final SimpleAuthorizationInfo aInfo = new SimpleAuthorizationInfo();
        aInfo.addObjectPermission(ShiroUtils.SU);
        return aInfo;
    }

    @Override
    protected AuthenticationInfo doGetAuthenticationInfo(final AuthenticationToken token) throws AuthenticationException {
        // The token's own credentials are returned as the stored ones; the realm name matches the
        // one DrasatorRealm uses.
        return new SimpleAuthenticationInfo(token.getPrincipal(), token.getCredentials(), "drasator");
    }
}
