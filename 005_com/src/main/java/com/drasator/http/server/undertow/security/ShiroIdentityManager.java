/*
 * Checks Undertow credentials by logging into the kernel through Shiro, passing the source IP from
 * AuthenticationIPHandler, so every login path must run inside that handler or getSourceIP throws.
 * Password, GSS context and authorization-header credentials each become a different token type. A
 * successful login is wrapped in SubjectAccount, and null means rejection. Re-verifying an account
 * accepts only a SubjectAccount whose subject is still authenticated. Server options decide
 * whether password logins are allowed and how Kerberos names map to local user names.
 */
package com.drasator.http.server.undertow.security;

import com.selrobex.common.base.Options;
import com.selrobex.drasator.Kernel;
import com.selrobex.drasator.security.DrasatorAuthenticationException;
import com.selrobex.drasator.security.krb5.Krb5AuthenticationToken;
import com.selrobex.drasator.security.HeaderKeyToken;
import com.drasator.http.server.ServerOptions;
import com.drasator.http.server.undertow.HttpAuthorizationHeaderCredential;

import io.undertow.security.idm.Account;
import io.undertow.security.idm.Credential;
import io.undertow.security.idm.GSSContextCredential;
import io.undertow.security.idm.IdentityManager;
import io.undertow.security.idm.PasswordCredential;

import java.security.Principal;
import java.util.Collections;
import java.util.Set;

import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.subject.Subject;
import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSName;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>Integrates with our Shiro-based security model with Undertow.</p>
 *
 *
 */
public final class ShiroIdentityManager implements IdentityManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(ShiroIdentityManager.class);

    /**
     * Undertow's IdentityManager contract treats a null account as a failed verification.
     */
    private static final Account NOT_AUTHORIZED = null;

    /**
     * Kernel
     */
    private final Kernel mKernel;

    /**
     * Read on each verify call, so option values are looked up per login.
     */
    private final Options mServerOptions;

    /**
     * Constructor.
     *
     * @param theKernel Drasator kernel
     */
    public ShiroIdentityManager(final Kernel theKernel, Options theServerOptions) {
        mKernel = theKernel;
        mServerOptions = theServerOptions;
    }

    @Override
    public Account verify(final Account theAccount) {
        LOGGER.debug("verify {}", theAccount.toString());
        // Accounts from any other source are rejected, and the authenticated state is checked on
        // every call rather than cached.
        if (theAccount instanceof SubjectAccount && ((SubjectAccount) theAccount).mSubject.isAuthenticated()) {
            return theAccount;
        }
        else {
            return NOT_AUTHORIZED;
        }
    }

    @Override
    public Account verify(final String theUser, final Credential theCredentials) {
        Account aAccount = NOT_AUTHORIZED;
        // With password login disabled, only the user "zkadmin" may still log in with a password;
        // everyone else is rejected before the credential is examined.
        if (mServerOptions.get(ServerOptions.SECURITY_DISABLE_PASSWORD) && !"zkadmin".equals(theUser)) {
            return NOT_AUTHORIZED;
        }
        // Credentials of any other type fall through and return null.
        if (theCredentials instanceof PasswordCredential) {
            char[] aPwd = ((PasswordCredential) theCredentials).getPassword();
            try {
                Subject aSubject = mKernel.login(AuthenticationIPHandler.getSourceIP(), new UsernamePasswordToken(theUser, aPwd));
                aAccount = new SubjectAccount(aSubject);
            }
            catch (DrasatorAuthenticationException e) {
                // An authentication exception is the expected bad-credential case, so it is logged
                // quietly; other failures log a warning, and both return null.
                LOGGER.debug("Authentication failed for {}", theUser, e);
            }
            catch (Exception e) {
                LOGGER.warn("Authentication failed for {}", theUser, e);
            }
        }
        return aAccount;
    }
    
    private String translateGssName(String aGssName) {
    	final String aAdminPrincipal = this.mServerOptions.get(ServerOptions.KRB5_ADMIN_PRINCIPAL);
    	if (aAdminPrincipal != null && aAdminPrincipal.equals(aGssName)) {
    		LOGGER.info("Default krb5 admin user has connected");
    		return "admin";
    	}
    	String aRegEx = this.mServerOptions.get(ServerOptions.KRB5_USERNAME_TRANSLATION);
    	if (aRegEx != null && !aRegEx.equals("")) {
    		final String[] aParts = aRegEx.split(":", -1);
    		LOGGER.debug("Translating name.  Subbing {} with {}", aParts[0], aParts[1]);
    		return aGssName.replaceAll(aParts[0], aParts[1]);
    	}
    	return aGssName;
    }

    @Override
    public Account verify(final Credential theCredentials) {
        LOGGER.debug("Verifying by credential {}", theCredentials);
        if (theCredentials instanceof GSSContextCredential) {
            try {
                GSSContextCredential aCred = (GSSContextCredential) theCredentials;
                GSSContext aTempContext = aCred.getGssContext();
                GSSName aTempName = aTempContext.getSrcName();

                LOGGER.debug("GSS Context: target: {}  source: {}", aTempContext.getTargName(), aTempName);

                // The source name may be null if the connection just wants to
                // authenticate the server.
                if (aTempName == null) {
                    LOGGER.warn("Null source name for GSS credential.");
                    return NOT_AUTHORIZED;
                }

                final String aGssName = aTempName.toString();
                final String aDrasatorName = translateGssName(aGssName);
                LOGGER.debug("Translated gss credential {} to {}", aGssName, aDrasatorName);

                // The token carries both the raw Kerberos name and the translated local name.
                Subject aSubject = mKernel.login(
                        AuthenticationIPHandler.getSourceIP(),
                        new Krb5AuthenticationToken(aGssName, aDrasatorName));

                return new SubjectAccount(aSubject);
            }
            catch (Throwable aEx) {
                // Any failure, even an Error, is logged. A GSS credential then fails the header
                // check below and ends as null.
                LOGGER.error("Credential based login failed", aEx);
            }
        }
        if (theCredentials instanceof HttpAuthorizationHeaderCredential) {
            try {

                HttpAuthorizationHeaderCredential apiCreds = (HttpAuthorizationHeaderCredential) theCredentials;

                // The header's prefix and token value are passed through unchanged for the kernel
                // to check.
                Subject  aSubject = mKernel.login(AuthenticationIPHandler.getSourceIP(),
                                                  new HeaderKeyToken(apiCreds.mTokenPrefix, apiCreds.mToken));

                return new SubjectAccount(aSubject);
            }
            catch (Throwable aEx) {
                LOGGER.error("Credential based login failed", aEx);
            }
        }
        return NOT_AUTHORIZED;
    }

    /**
     * Adapts an authenticated Shiro subject to Undertow's Account and reports no roles.
     */
    private static final class SubjectAccount implements Account {

        private final Subject mSubject;

        SubjectAccount(final Subject theSubject) {
            mSubject = theSubject;
        }

        @Override
        public Principal getPrincipal() {
            // The name is built from the subject's principal each time getName is called.
            return () -> mSubject.getPrincipal().toString();
        }

        @Override
        public Set<String> getRoles() {
            return Collections.emptySet();
        }
    }
}
