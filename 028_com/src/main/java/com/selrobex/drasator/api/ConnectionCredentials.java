/*
 * Wraps one set of Apache HttpClient credentials together with a principal name, built either from
 * a username and password or from Kerberos credentials obtained through JAAS and GSS-API. Kerberos
 * credentials come by three routes: from the ticket cache (getKrb5Credential(Boolean) through
 * gerKrb5Cred), from an already logged-in Subject, or from a keytab. The keytab route logs in and
 * then hands its Subject to getKrb5Credential(Subject). Each Kerberos route creates a
 * GSSCredential inside Subject.doAs for the logged-in subject and wraps it in KerberosCredentials.
 * Login, GSS and configuration failures are rethrown as the unchecked DrasatorException.
 */
package com.selrobex.drasator.api;

import com.selrobex.common.util.Krb5Utils;
import com.selrobex.drasator.DrasatorException;
import com.sun.security.auth.module.Krb5LoginModule;

import java.io.File;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.apache.http.auth.Credentials;
import org.apache.http.auth.KerberosCredentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.Oid;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConnectionCredentials {
  private static final Logger LOGGER = LoggerFactory.getLogger(ConnectionCredentials.class);
  public static final String GSS_KRB5_MECH_OID = "1.2.840.113554.1.2.2";
  public static final String GSS_SPNEGO_MECH_OID = "1.3.6.1.5.5.2";
  /**
   * One static manager serves both getKrb5Credential entry points; gerKrb5Cred instead uses the
   * manager passed to it.
   */
  private static GSSManager aGSSManager = GSSManager.getInstance();

  /**
   * Assigned only by the two constructors.
   */
  private Credentials mCredentials;
  /**
   * For Kerberos this is the GSS credential's name as a string; for username and password it is
   * the username.
   */
  private final String mPrincipalName;

  public ConnectionCredentials(final KerberosCredentials theCredentials) {
    try {
      // getName can throw the checked GSSException, which is wrapped so the constructor needs no
      // throws clause.
      mPrincipalName = theCredentials.getGSSCredential().getName().toString();
    } catch (GSSException aEx) {
      throw new DrasatorException("Failed to get the krb5 principal name", aEx);
    }
    mCredentials = theCredentials;
  }

  public ConnectionCredentials(final String theUsername, final String thePassword) {
    mPrincipalName = theUsername;
    mCredentials = new UsernamePasswordCredentials(theUsername, thePassword);
  }

  /**
   * Returns the HTTP credentials
   */
  public Credentials getHttpCredentials() {
    return mCredentials;
  }

  /**
   * Returns the password as a char array
   */
  public char[] getPassword() {
    // Builds a new char array from the stored password string on every call.
    return mCredentials.getPassword().toCharArray();
  }

  /**
   * Returns the krb5 subject (principal name)
   */
  // TODO if this supports other credential type, make this more friendly
  public String getSubject() {
    return mPrincipalName;
  }

  /**
   * Logs in to JAAS using the ticket cache and returns the client's krb5 credentials.
   */
  public static ConnectionCredentials getKrb5Credential(Boolean theDebug) {
    // A null theDebug throws NullPointerException when unboxed into gerKrb5Cred's boolean
    // parameter.
    KerberosCredentials aCredential = gerKrb5Cred(aGSSManager, theDebug);
    return new ConnectionCredentials(aCredential);
  }

  public static ConnectionCredentials getKrb5Credential() {
    // Boolean.valueOf accepts "true" in any letter case, and every other value gives false.
    boolean aKrb5Debug = Boolean.valueOf(System.getProperty("drasator.krb5.debug", "false"));
    return getKrb5Credential(Boolean.valueOf(aKrb5Debug));
  }

  public static ConnectionCredentials getKrb5Credential(Subject theSubject) {
    LOGGER.debug("Getting Krb5 credentials");
    try {
      final Oid[] oid = new Oid[2];
      // Both mechanisms are requested in one array, SPNEGO first, so a single credential serves
      // either one.
      oid[0] = new Oid(GSS_SPNEGO_MECH_OID);
      oid[1] = new Oid(GSS_KRB5_MECH_OID);
      KerberosCredentials aCred = Subject.doAs(theSubject, new PrivilegedAction<KerberosCredentials>() {
        @Override
        public KerberosCredentials run() {
          try {
            // A null name selects the subject's default principal, INDEFINITE_LIFETIME asks for
            // the longest lifetime available, and INITIATE_ONLY limits the credential to the
            // client side.
            GSSCredential aGSSCredential = aGSSManager.createCredential(null, GSSCredential.INDEFINITE_LIFETIME, oid, GSSCredential.INITIATE_ONLY);
            // Remaining lifetime is in seconds.
            int life = aGSSCredential.getRemainingLifetime();
            LOGGER.info("Pack krb5 credential has {} seconds left", life);
            KerberosCredentials aKerberosCredentials = new KerberosCredentials(aGSSCredential);
            return aKerberosCredentials;
          } catch (Exception ioEx) {
            // run() cannot throw checked exceptions, so failures are wrapped in the unchecked
            // DrasatorException and escape from doAs.
            throw new DrasatorException("Failed to get krb5 credentials", ioEx);
          }
        }
      });

      aCred.getUserPrincipal();
      return new ConnectionCredentials(aCred);
    } catch (GSSException aGssEx) {
      throw new DrasatorException("Kerberos may not be supported on this system.", aGssEx);
    }
  }

  /*
   * Create krb5 credential from a keytab file.
   */
  public static ConnectionCredentials createKrb5Credential(File theKeytab, boolean theDebug) {
    LOGGER.debug("Getting Krb5 credentials");
    try {
      // The configuration ignores the requested name and builds one REQUIRED Krb5LoginModule entry
      // for each principal string that Krb5Utils.forEach yields from the keytab, so login succeeds
      // only if every one of them logs in.
      Configuration aKrbConf = new Configuration() {
        @Override
        public AppConfigurationEntry[] getAppConfigurationEntry(String theName) {
          try {
            List<AppConfigurationEntry> aAppEntList = new ArrayList<>();
            Krb5Utils.forEach(theKeytab, aPrincipalString -> {
              Map<String, String> aOptions = new HashMap<>();
              // The key comes from the keytab file and prompting is off, so a missing or wrong key
              // makes login fail rather than wait for input.
              aOptions.put("useKeyTab", "true");
              aOptions.put("storeKey", "true");
              aOptions.put("doNotPrompt", "true");
              aOptions.put("isInitiator", "true");
              aOptions.put("keyTab", theKeytab.getAbsolutePath());
              aOptions.put("principal", aPrincipalString);
              // %b formats the flag as "true" or "false".
              aOptions.put("debug", String.format("%b", theDebug));
              AppConfigurationEntry aEnt = new AppConfigurationEntry(Krb5LoginModule.class.getName(),
                  AppConfigurationEntry.LoginModuleControlFlag.REQUIRED,
                  aOptions);
              aAppEntList.add(aEnt);
            });

            return aAppEntList.toArray(new AppConfigurationEntry[0]);
          } catch (Throwable aEx) {
            // Wraps any failure, including errors, so it leaves through the Configuration callback
            // unchecked.
            throw new DrasatorException(aEx);
          }
        }
      };
      Subject aSubject = new Subject();
      // The callback handler can be null because doNotPrompt stops the module from asking for
      // input.
      final LoginContext lc = new LoginContext("FromKeytab", aSubject, null, aKrbConf);
      lc.login();
      // login must run first so that the subject holds the keytab tickets before GSS credentials
      // are taken from it.
      ConnectionCredentials cc = getKrb5Credential(lc.getSubject());
      return cc;
    } catch (javax.security.auth.login.LoginException e) {
      throw new DrasatorException("Failed to establish a login context", e);
    }
  }

  public static ConnectionCredentials getUsernamePasswordCredential(String theUsername, String thePassword) {
    return new ConnectionCredentials(theUsername, thePassword);
  }

  /**
   * Logs in to JAAS using the ticket cache and acquires the krb5 credentials of the client.
   */
  public static KerberosCredentials gerKrb5Cred(final GSSManager theGSSManager, final boolean theDebug) {
    LOGGER.debug("Getting Krb5 client credentials gerKrb5Cred()");
    try {
      // The configuration below rejects any other name, so it only answers this LoginContext.
      final String aContextName = ConnectionCredentials.class.getName();
      final Oid[] oid = new Oid[2];
      oid[0] = new Oid(GSS_SPNEGO_MECH_OID);
      oid[1] = new Oid(GSS_KRB5_MECH_OID);
      Configuration aKrbConf = new Configuration() {
        @Override
        public AppConfigurationEntry[] getAppConfigurationEntry(String theName) {
          if (!aContextName.equals(theName)) {
            throw new DrasatorException(String.format("Unsupported context name %s", theName));
          }
          Map<String, String> aOptions = new HashMap<>();
          aOptions.put("client", "true");
          // Reads tickets from the existing ticket cache, and doNotPrompt makes login fail instead
          // of asking for a password when there is none.
          aOptions.put("useTicketCache", "true");
          aOptions.put("doNotPrompt", "true");
          aOptions.put("debug", String.format("%b", theDebug));
          // Reloads the Kerberos configuration before login.
          aOptions.put("refreshKrb5Config", "true");
          AppConfigurationEntry aEnt = new AppConfigurationEntry(Krb5LoginModule.class.getName(),
              AppConfigurationEntry.LoginModuleControlFlag.REQUIRED,
              aOptions);
          return new AppConfigurationEntry[]{aEnt};
        }
      };

      LOGGER.debug("Attempting to login to JAAS for krb5");
      final Subject aSubject = new Subject();
      LoginContext mLoginContext = new LoginContext(aContextName, aSubject, null, aKrbConf);
      mLoginContext.login();
      KerberosCredentials aKerberosCredentials = Subject.doAs(aSubject, new PrivilegedAction<KerberosCredentials>() {
        @Override
        public KerberosCredentials run() {
          LOGGER.debug("Getting KerberosCredentials as {}", aSubject.toString());
          try {
            // Same request as in getKrb5Credential(Subject), but the remaining lifetime is not
            // logged.
            GSSCredential aGSSCredential = theGSSManager.createCredential(null, GSSCredential.INDEFINITE_LIFETIME, oid, GSSCredential.INITIATE_ONLY);
            KerberosCredentials aKerberosCredentials = new KerberosCredentials(aGSSCredential);
            return aKerberosCredentials;
          } catch (Exception ioEx) {
            throw new DrasatorException("failed to http", ioEx);
          }
        }
      });

      return aKerberosCredentials;
    } catch (GSSException aGssEx) {
      // Raised by the Oid constructors.
      throw new DrasatorException("Kerberos may not be supported on this system.", aGssEx);
    } catch (LoginException aLoginEx) {
      // Raised when the LoginContext cannot be created or login fails.
      throw new DrasatorException("Failed to acquire the krb5 credentials", aLoginEx);
    }
  }
}
