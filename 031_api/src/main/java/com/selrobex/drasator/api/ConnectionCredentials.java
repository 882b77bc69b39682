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
import java.util.function.BiPredicate;

import javax.annotation.Nullable;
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

/**
 * Holds either username/password or Kerberos HTTP credentials, together with the principal name
 * that getSubject reports.
 */
public class ConnectionCredentials {
	private static final Logger LOGGER = LoggerFactory.getLogger(ConnectionCredentials.class);

	public static final String GSS_KRB5_MECH_OID = "1.2.840.113554.1.2.2";
	public static final String GSS_SPNEGO_MECH_OID = "1.3.6.1.5.5.2";

	/**
	 * A single GSS manager is shared by every instance and by the static factories.
	 */
	private static GSSManager aGSSManager = GSSManager.getInstance();
	private Credentials mCredentials;
	private final String mPrincipalName;

	public ConnectionCredentials(KerberosCredentials theCredentials) {
		try {
			// The principal name is read from the GSS credential once, here. If it cannot be read,
			// construction fails with a DrasatorException.
			mPrincipalName = theCredentials.getGSSCredential().getName().toString();
		} catch (GSSException aEx) {
			throw new DrasatorException("Failed to get the krb5 principal name", aEx);
		}
		mCredentials = theCredentials;
	}

	public ConnectionCredentials(String theUsername, String thePassword) {
		mPrincipalName = theUsername;
		mCredentials = new UsernamePasswordCredentials(theUsername, thePassword);
	}

	public Credentials getHttpCredentials() {
		return mCredentials;
	}

	/**
	 * @return The password of these credentials
	 */
	public char[] getPassword() {
		String aPassword = mCredentials.getPassword();
		return aPassword == null ? null : aPassword.toCharArray();
	}

	/**
	 * Creates a new credentials object that uses the current Kerberos credential if one is present.
	 * If krb5 is not supported on this system then an exception is thrown.
	 *
	 * @return The credentials to use to access the DBMS using the current Kerberos credential if
	 *         one is present
	 * @throws DrasatorException
	 *             If Kerberos is not supported on this system.
	 */
	public static ConnectionCredentials getKrb5Credential(Boolean theDebug) {
		KerberosCredentials aCredential = gerKrb5Cred(aGSSManager, theDebug);
		return new ConnectionCredentials(aCredential);
	}


	public String getSubject() {
		return mPrincipalName;
	}

	/**
	 * Creates a new credentials object that uses the current Kerberos credential if one is present.
	 * If krb5 is not supported on this system then an exception is thrown.
	 *
	 * @return The credentials to use to access the DBMS using the current Kerberos credential if
	 *         one is present
	 * @throws DrasatorException
	 *             If Kerberos is not supported on this system.
	 */
	public static ConnectionCredentials getKrb5Credential() {
		// The system property drasator.krb5.debug turns on JAAS debug output. Any value other than
		// "true" (ignoring case) leaves it off.
		boolean aKrb5Debug = Boolean.valueOf(System.getProperty("drasator.krb5.debug", "false"));
		return getKrb5Credential(aKrb5Debug);
	}

	/**
	 * Creates a new credentials object that uses the KerberosCredential associated with the
	 * provided Subject.
	 *
	 * @param theSubject
	 *            The subject that has a KerberosCredential to use
	 * @return The credentials to use to access the DBMS based on theSubject's credentials
	 * @throws DrasatorException
	 *             If the Kerberos credentials of theSubject cannot be obtained
	 */
	public static ConnectionCredentials getKrb5Credential(final Subject theSubject) {
		LOGGER.debug("Getting Krb5 credentials");
		try {
			// The credential is requested for both the SPNEGO and the Kerberos 5 mechanism.
			Oid[] oid = {
				new Oid(GSS_SPNEGO_MECH_OID),
				new Oid(GSS_KRB5_MECH_OID)
			};
			// The GSS credential is created inside Subject.doAs so that it comes from the Kerberos
			// tickets held by theSubject.
			KerberosCredentials aCred = Subject.doAs(theSubject, (PrivilegedAction<KerberosCredentials>) () -> {
				try {
					// A null name selects the subject's default principal. INITIATE_ONLY is used
					// because this side only starts security contexts.
					final GSSCredential aGSSCredential = aGSSManager.createCredential(null, GSSCredential.INDEFINITE_LIFETIME, oid, GSSCredential.INITIATE_ONLY);
					int life = aGSSCredential.getRemainingLifetime();
					LOGGER.info("Pack krb5 credential has {} seconds left", life);
					return new KerberosCredentials(aGSSCredential);
				} catch (Exception ioEx) {
					// The exception is rethrown unchecked because PrivilegedAction.run cannot
					// throw checked exceptions.
					throw new DrasatorException("Failed to get krb5 credentials", ioEx);
				}
			});
			aCred.getUserPrincipal();
			return new ConnectionCredentials(aCred);
		} catch (GSSException aGssEx) {
			throw new DrasatorException("Kerberos may not be supported on this system.", aGssEx);
		}
	}

	/**
	 * Creates a new credentials object that uses the given krb5 keytab file.
	 *
	 * @param theKeytab
	 *            The {@link File} that represents the keytab
	 * @param theDebug
	 *            If {@code true} JAAS use a debug log
	 * @return The credentials to use to access the DBMS obtained by a login with the keytab
	 * @throws DrasatorException
	 *             If the login with the keytab fails
	 */
	public static ConnectionCredentials createKrb5Credential(File theKeytab, boolean theDebug) {
		return createKrb5Credential(theKeytab, null, theDebug);
	}

	public static ConnectionCredentials createKrb5Credential(File theKeytab,
	                                                         @Nullable String thePrincipalName,
	                                                         boolean theDebug) {
		LOGGER.debug("Getting Krb5 credentials");
		try {
			LoginContext loginContext;
			// With no principal name, every keytab entry is accepted. With one, the LoginContext
			// name doubles as the principal and must equal a keytab entry exactly.
			if (thePrincipalName == null) {
				// will return a LoginContext with any principal name
				Configuration aKrbConf = getLoginConfigurationForKeytab(theKeytab, (name, principal) -> true, theDebug);
				// "AnyKeytabEntry" only names the context, because the filter ignores it.
				loginContext = new LoginContext("AnyKeytabEntry", new Subject(), null, aKrbConf);
			} else {
				Configuration aKrbConf = getLoginConfigurationForKeytab(theKeytab, String::equals, theDebug);
				loginContext = new LoginContext(thePrincipalName, new Subject(), null, aKrbConf);
			}
			// The login authenticates with the keytab and fills the new Subject, which the GSS
			// credential is then taken from.
			loginContext.login();
			return getKrb5Credential(loginContext.getSubject());
		} catch (LoginException e) {
			throw new DrasatorException("Failed to establish a login context", e);
		}
	}

	/**
	 * Builds a JAAS configuration with one REQUIRED Krb5LoginModule entry per keytab principal
	 * that theEntryFilter accepts. The filter is called with the requested configuration name and
	 * the principal.
	 */
	private static Configuration getLoginConfigurationForKeytab(File theKeytab,
	                                                            BiPredicate<String, String> theEntryFilter,
	                                                            boolean theDebug) {
		return new Configuration() {
			@Override
			public AppConfigurationEntry[] getAppConfigurationEntry(final String theName) {
				try {
					List<AppConfigurationEntry> aAppEntList = new ArrayList<>();
					Krb5Utils.forEach(theKeytab, aPrincipalString -> {
						if (theEntryFilter.test(theName, aPrincipalString)) {
							Map<String, String> aOptions = new HashMap<>();
							// Keys come only from the keytab and the user is never prompted.
							// storeKey keeps the key in the Subject.
							aOptions.put("useKeyTab", "true");
							aOptions.put("storeKey", "true");
							aOptions.put("doNotPrompt", "true");
							aOptions.put("isInitiator", "true");
							aOptions.put("keyTab", theKeytab.getAbsolutePath());
							aOptions.put("principal", aPrincipalString);

							aOptions.put("debug", String.valueOf(theDebug));

							AppConfigurationEntry aEnt = new AppConfigurationEntry(
							  Krb5LoginModule.class.getName(),
							  AppConfigurationEntry.LoginModuleControlFlag.REQUIRED,
							  aOptions
							);
							aAppEntList.add(aEnt);
						}
					});
					// A keytab with no matching principal, or with no entries at all, is an error
					// rather than an empty configuration.
					if (aAppEntList.isEmpty()) {
						throw new DrasatorException("No entry for '" + theName + "' found in keytab file " + theKeytab);
					} else {
						// Every entry is REQUIRED, so when several principals match, login has to
						// succeed for all of them.
						return aAppEntList.toArray(new AppConfigurationEntry[0]);
					}
				} catch (Throwable aEx) {
					// Every failure, including the one thrown just above and any error reading the
					// keytab, leaves here wrapped in a DrasatorException.
					throw new DrasatorException(aEx);
				}
			}
		};
	}

	/**
	 * Creates a new credentials object based on the provided username and password.
	 *
	 * @param theUsername
	 * @param thePassword
	 * @return The credentials that will use the given username and password when connecting to the
	 *         DBMS.
	 */
	public static ConnectionCredentials getUsernamePasswordCredential(String theUsername, String thePassword) {
		return new ConnectionCredentials(theUsername, thePassword);
	}


	/**
	 * Logs in through JAAS using the existing ticket cache, with no keytab and no prompt. It then
	 * creates a SPNEGO/Kerberos 5 GSS credential as the logged-in subject.
	 */
	public static KerberosCredentials gerKrb5Cred(final GSSManager theGSSManager, boolean theDebug) {
		LOGGER.debug("Getting Krb5 client credentials gerKrb5Cred()");
		try {
			final String aContextName = ConnectionCredentials.class.getName();
			Oid[] oid = {
				new Oid(GSS_SPNEGO_MECH_OID),
				new Oid(GSS_KRB5_MECH_OID)
			};
			Configuration aKrbConf = new Configuration() {
				@Override
				public AppConfigurationEntry[] getAppConfigurationEntry(final String theName) {
					// The configuration serves only the context name created below and rejects any
					// other name.
					if (!aContextName.equals(theName)) {
						throw new DrasatorException(String.format("Unsupported context name %s", theName));
					}
					Map<String, String> aOptions = new HashMap<>();
					aOptions.put("client", "true");
					aOptions.put("useTicketCache", "true");
					aOptions.put("doNotPrompt", "true");
					aOptions.put("debug", String.format("%b", theDebug));
					// refreshKrb5Config re-reads the Kerberos configuration on each login.
					aOptions.put("refreshKrb5Config", "true");

					AppConfigurationEntry aEnt = new AppConfigurationEntry(
						Krb5LoginModule.class.getName(),
						AppConfigurationEntry.LoginModuleControlFlag.REQUIRED,
						aOptions
					);
					return new AppConfigurationEntry[] {aEnt};
				}
			};
			LOGGER.debug("Attempting to login to JAAS for krb5");
			final Subject aSubject = new Subject();
			LoginContext mLoginContext = new LoginContext(aContextName, aSubject, null, aKrbConf);
			mLoginContext.login();

			final KerberosCredentials aKerberosCredentials = Subject.doAs(
				aSubject,
				new PrivilegedAction<KerberosCredentials>() {
					@Override
					public KerberosCredentials run() {
						LOGGER.debug("Getting KerberosCredentials as {}", aSubject.getPrincipals());
						try {
							GSSCredential aGSSCredential = theGSSManager.createCredential(null, GSSCredential.INDEFINITE_LIFETIME, oid, GSSCredential.INITIATE_ONLY);
							return new KerberosCredentials(aGSSCredential);
						} catch (Exception ioEx) {
							throw new DrasatorException("failed to http", ioEx);
						}
					}
				}
			);
			return aKerberosCredentials;
		} catch (GSSException aGssEx) {
			throw new DrasatorException("Kerberos may not be supported on this system.", aGssEx);
		} catch (LoginException aLoginEx) {
			throw new DrasatorException("Failed to acquire the krb5 credentials", aLoginEx);
		}
	}
}
