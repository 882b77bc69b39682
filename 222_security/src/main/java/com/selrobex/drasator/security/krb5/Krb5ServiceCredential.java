/*
 * Logs a server in from a keytab through JAAS when constructed, then hands out the resulting
 * Subject and the GSS mechanism OIDs it accepts. The constructor builds an in-memory Configuration
 * that answers only the given context name, with one Kerberos login module entry per principal
 * string that Krb5Utils.forEach yields for the keytab, and logs in at once. getSubject and
 * getSupportedOids are meant for afterwards, once that login has succeeded.
 */
package com.selrobex.drasator.security.krb5;

import com.selrobex.common.util.Krb5Utils;
import com.selrobex.drasator.DrasatorException;
import com.sun.security.auth.module.Krb5LoginModule;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds a Drasator service login context that takes a server keytab and allows that server to accept GSS/Kerberos credentials
 *
 */
public class Krb5ServiceCredential {

    private static final Logger LOGGER = LoggerFactory.getLogger(Krb5ServiceCredential.class);

    private static final String GSS_KRB5_MECH_OID = "1.2.840.113554.1.2.2";
    private static final String GSS_SPNEGO_MECH_OID = "1.3.6.1.5.5.2";
    
    /**
     * Set by the constructor just before login; getSubject reads it on every call.
     */
    private LoginContext mLoginContext;

    /**
     * Logs in at construction, so a keytab problem fails here rather than at first use. Any
     * LoginException becomes a DrasatorException.
     */
    public Krb5ServiceCredential(final String contextName, final File serverKeyTab, final boolean kerberosDebugEnabled) {
        try {
            // The entries are built when LoginContext asks for them, and again on any later
            // request, since nothing caches them.
            Configuration aKrbConf = new Configuration() {
                @Override
                public AppConfigurationEntry[] getAppConfigurationEntry(String theName) {

                    if (contextName.equals(theName)) {
                        try {
                            List<AppConfigurationEntry> aAppEntList = new ArrayList<>();
                            // Every entry is REQUIRED, so login succeeds only if every yielded
                            // principal authenticates; a keytab giving two principals yields two
                            // stacked entries.
                            Krb5Utils.forEach(serverKeyTab, aPrincipalString -> {
                                Map<String, String> aOptions = new HashMap<>();
                                aOptions.put("useKeyTab", "true");
                                aOptions.put("storeKey", "true");
                                aOptions.put("doNotPrompt", "true");
                                // With isInitiator false and storeKey true the module keeps the
                                // keys in the Subject for accepting contexts; doNotPrompt matches
                                // the null CallbackHandler given to LoginContext.
                                aOptions.put("isInitiator", "false");
                                aOptions.put("keyTab", serverKeyTab.getAbsolutePath());
                                aOptions.put("principal", aPrincipalString);
                                // %b renders the flag as the string true or false.
                                aOptions.put("debug", String.format("%b", kerberosDebugEnabled));
                                AppConfigurationEntry aEnt = new AppConfigurationEntry(Krb5LoginModule.class.getName(), AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, aOptions);
                                aAppEntList.add(aEnt);
                            });
                            return aAppEntList.toArray(new AppConfigurationEntry[0]);
                        } catch (Throwable aEx) {
                            throw new DrasatorException(aEx);
                        }
                    } else {
                        // Any other name is refused with an exception rather than answered with
                        // null.
                        throw new DrasatorException(String.format("%s is not a known config name", theName));
                    }
                }
            };
            // A null Subject lets LoginContext create a fresh one, which login fills with the
            // principals and keys.
            mLoginContext = new LoginContext(contextName, null, null, aKrbConf);
            mLoginContext.login();
        } catch (LoginException e) {
            throw new DrasatorException("Failed to establish a login context", e);
        }
    }

    /**
     * The various GSS OIDs the server will support
     * @return an array of OIDs.
     */
    public Oid[] getSupportedOids() {
        try {
            // SPNEGO is listed before plain Kerberos, and a new array is built on each call.
            return new Oid[]{new Oid(GSS_SPNEGO_MECH_OID), new Oid(GSS_KRB5_MECH_OID)};
        } catch (GSSException aEx) {
            throw new DrasatorException("GSS is not supported in this environment", aEx);
        }
    }

    /**
     * resolve the server keytab into a javax.security Subject
     * @return the subject
     */
    public Subject getSubject() {
        // The constructor either logs in or throws, so a built instance always has a logged-in
        // context here.
        LOGGER.debug("Providing subject {}", mLoginContext.getSubject());
        return mLoginContext.getSubject();
    }
}
