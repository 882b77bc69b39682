/*
 * Authenticates logins by handing each token to an injected JNDI LDAP realm, and answers
 * authorization questions through an injected DrasatorRealmURI, so the two concerns come from
 * different sources. Both collaborators arrive through the injected constructor and are kept in
 * final fields; the class adds no state of its own beyond what AuthorizingRealm supplies.
 */
package com.selrobex.drasator.security.shiro;

import com.selrobex.drasator.DrasatorException;
import com.google.inject.Inject;

import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authz.AuthorizationInfo;
import org.apache.shiro.realm.AuthorizingRealm;
import org.apache.shiro.realm.ldap.JndiLdapRealm;
import org.apache.shiro.subject.PrincipalCollection;

/**
 * A realm that delegates authentication to an LDAP realm,
 * but uses our database for authorization.
 */
final class DrasatorLDAPAuthenticationRealmURI extends AuthorizingRealm
{
     private final JndiLdapRealm mLDAPAuthenticatingRealm;

    private final DrasatorRealmURI mRealm;
    @Inject
    DrasatorLDAPAuthenticationRealmURI(DrasatorRealmURI theDrasatorRealm,
                                  JndiLdapRealm theLDAPAuthenticatingRealm
                                 ) throws DrasatorException {
        mRealm = theDrasatorRealm;
        mLDAPAuthenticatingRealm = theLDAPAuthenticatingRealm;
    }

    @Override
    protected AuthenticationInfo doGetAuthenticationInfo(final AuthenticationToken theAuthenticationToken){
        // Goes through the LDAP realm's public entry point, so that realm's own credential
        // matching runs and not just its account lookup.
        return mLDAPAuthenticatingRealm.getAuthenticationInfo(theAuthenticationToken);
    }

    @Override
    protected AuthorizationInfo doGetAuthorizationInfo(final PrincipalCollection thePrincipalCollection){
        return mRealm.doGetAuthorizationInfo(thePrincipalCollection);
    }
}
