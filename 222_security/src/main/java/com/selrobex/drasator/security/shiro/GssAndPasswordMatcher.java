/*
 * Decides whether credentials match by the token's type. Username/password tokens go to a bcrypt
 * matcher built with the metric registry, and Kerberos tokens are accepted. Any other token type
 * is rejected with a warning.
 */
package com.selrobex.drasator.security.shiro;

import com.codahale.metrics.MetricRegistry;
import com.selrobex.drasator.security.krb5.Krb5AuthenticationToken;

import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.authc.credential.CredentialsMatcher;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A Credentials Matcher that checks username/password tokens with bcrypt and accepts Kerberos tokens.
 */
public class GssAndPasswordMatcher implements CredentialsMatcher {


    /**
     * logger
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(GssAndPasswordMatcher.class);

    /**
     * Built once in the constructor and reused for every password check.
     */
    private final BCryptCredentialsMatcher mBCryptMatcher;

    public GssAndPasswordMatcher(MetricRegistry theMetricRegistry) {
        this.mBCryptMatcher = new BCryptCredentialsMatcher(theMetricRegistry);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean doCredentialsMatch(AuthenticationToken token, AuthenticationInfo info) {
        // Only the token's principal and the stored principals are logged, not the credentials.
        LOGGER.debug("Comparing creds {} {}", token.getPrincipal(), info.getPrincipals());

        // UsernamePasswordToken is tested first, so any subclass of it takes the bcrypt path.
        if (token instanceof UsernamePasswordToken) {
            return mBCryptMatcher.doCredentialsMatch(token, info);
        }
        else if (token instanceof Krb5AuthenticationToken) {
            // Kerberos tokens are accepted without a credential check here. DrasatorRealm sets no
            // credentials for them.
            return true;
        }
        else {
            // Unknown token types fail: returning false makes the authentication attempt fail.
            LOGGER.warn("The token {} is not a known class", token.getClass().getName());
            return false;
        }
    }

}
