/*
 * Shared base for commands that connect with user credentials. getConnectionOptions builds the
 * connection Options once and caches them in mCredentials, choosing exactly one of three modes: a
 * bearer token, Kerberos, or a user name and password. In the third mode, computeCredentials
 * resolves them from the command line, a password file, an interactive prompt or the built-in
 * defaults. validateOptionPatterns separately checks annotated String options against their
 * Pattern regexes.
 */
package com.selrobex.drasator.cli.impl;

import com.selrobex.common.base.Options;
import com.selrobex.drasator.api.ConnectionConfiguration;
import com.selrobex.drasator.api.ConnectionCredentials;
import com.selrobex.drasator.api.LoginConnectionConfiguration;
import com.selrobex.drasator.cli.CliException;
import com.selrobex.drasator.cli.PasswordReader;
import com.selrobex.drasator.cli.Pattern;
import com.selrobex.drasator.cli.DrasatorCommand;
import com.selrobex.drasator.security.PasswordFile;

import io.airlift.command.Arguments;
import io.airlift.command.Option;
import io.airlift.command.OptionType;

import java.lang.reflect.Field;
import java.net.PasswordAuthentication;
import java.util.Optional;
import java.util.function.Supplier;

/**
 * <p>Base drasator command which provides common authentication options.</p>
 */
public abstract class BaseDrasatorCommand<T> extends AbstractDrasatorCommand<T> implements DrasatorCommand<T> {
	@Option(type = OptionType.GLOBAL,
			name = "--krb5",
			description ="Use the Kerberos environment.",
			title = "Kerberos" )
	@SuppressWarnings("FieldCanBeLocal")
	public Boolean mUseKrb5 = false;

	/**
	 * Read only in Kerberos mode, where its inverse is stored as KRB5_REVERSE_DNS.
	 */
	@Option(type = OptionType.GLOBAL,
			name = "--krb5-disable-rdns",
			description ="Disable reverse DNS lookup for Kerberos clients.",
			title = "Disable Kerberos RDNS" )
	@SuppressWarnings({"FieldCanBeLocal", "mutable"})
	public Boolean mKrb5DisableReverseDns = false;
	
	/**
	 * The default administrative credentials.
	 */
	protected static final PasswordAuthentication ADMIN_CREDS = new PasswordAuthentication("admin", "admin".toCharArray());

	/**
	 * The reader
	 */
	protected final PasswordReader mReader;

	@Option(name = "--token",
	        description ="Drasator JWT token",
	        title = "token" )
	public String mToken = null;

	@Option(name = { "-u", "--username" },
	        description ="User name.",
	        title = "username" )
	public String mUsername = null;

	@Option(name = { "-p", "--passwd" },
	        description ="Password.",
	        title = "password" )
	public String mPassword = null;

	/**
	 * computeCredentials can also force this to true when a user name is given and no
	 * password-file entry matched.
	 */
	@Option(name = { "-P", "--ask-password" },
	        description ="Prompt for password.")
	public boolean mAskForPassword = false;

	@Option(name = "--run-as",
	        description = "User to impersonate when running the command",
	        title = "username")
	public String mRunAs = null;

	/**
   * Cached credentials so we only need to compute them once (the password could
   * be empty etc.)
   */
	protected Options mCredentials;

	private static final String INVALID_NAME_STRING = "The value %s is invalid.";

	public BaseDrasatorCommand(final PasswordReader theReader) {
		mReader = theReader;
	}

	/**
	 * Return the appropriate connection options. Includes the correct connection string as well as the correct credentials.
	 */
	protected Options getConnectionOptions(final String theURL, final String theDb) throws CliException {
		// Built on the first call only. Later calls return the same map even when given a
		// different URL or database, so the first arguments decide the target.
		if (mCredentials == null) {
			mCredentials = Options.create();
			mCredentials.set(ConnectionConfiguration.SERVER, theURL).set(ConnectionConfiguration.DATABASE, theDb);

			// A token takes precedence over Kerberos, and combining it with -u or -p is rejected.
			// The token is sent as the password under the fixed user name Bearer.
			if (this.mToken != null) {
				if (this.mPassword != null || this.mUsername != null) {
					throw new CliException(get("cmd.error.token.extra.args"));
				}
				mCredentials
						.set(ConnectionConfiguration.IS_TOKEN, true)
						.set(ConnectionConfiguration.USERNAME, "Bearer")
						.set(ConnectionConfiguration.PASSWORD, this.mToken);
			} else if (this.mUseKrb5) {
				// Kerberos mode sets no user name or password; credentials are left to the
				// getKrb5Credential supplier.
				mCredentials
						.set(LoginConnectionConfiguration.KRB5_REVERSE_DNS, !this.mKrb5DisableReverseDns)
						.set(LoginConnectionConfiguration.CREDENTIALS_SUPPLIER, (Supplier<ConnectionCredentials>) ConnectionCredentials::getKrb5Credential);
			} else {
				PasswordAuthentication auth = computeCredentials(theURL, theDb);
				mCredentials
						.set(ConnectionConfiguration.USERNAME, auth.getUserName())
						.set(ConnectionConfiguration.PASSWORD, String.valueOf(auth.getPassword()));
			}
		}
		return mCredentials;
	}

	/**
	 * Resolves the user and password in a fixed order and writes them back into mUsername and
	 * mPassword. With no flags and no matching password-file entry, the defaults from ADMIN_CREDS
	 * are used without prompting. With only -u given, a prompt follows. With -u and -p given,
	 * nothing is prompted.
	 */
	private PasswordAuthentication computeCredentials(String theURL, String theDb) throws CliException {
		PasswordAuthentication aDefaultCreds = ADMIN_CREDS;
		// The password file is consulted only when neither -p nor -P was given, and a match
		// returns at once, skipping every default below.
		if (mPassword == null && !mAskForPassword) {
			Optional<PasswordFile> aPwdOpt = PasswordFile.get();
			if (aPwdOpt.isPresent()) {
				Optional<PasswordAuthentication> aCreds = aPwdOpt.get().getCredentials(theURL, theDb, mUsername);
				if (aCreds.isPresent()) {
					mUsername = aCreds.get().getUserName();
					mPassword = new String(aCreds.get().getPassword());
					return aCreds.get();
				}
			}
		}

		// A user named on the command line forces a prompt, while the default user never prompts
		// unless -P was given.
		if (mUsername == null) {
			mUsername = aDefaultCreds.getUserName();
		} else {
			mAskForPassword = true;
		}

		if (mAskForPassword && mPassword == null) {
			mPassword = new String(CliUtil.readPassword(mReader, get("auth.password", mUsername)));
		}

		if (mPassword == null) {
			mPassword = new String(aDefaultCreds.getPassword());
		}
		return new PasswordAuthentication(mUsername, mPassword.toCharArray());
	}

	protected void validateOptionPatterns() throws CliException {
		// getDeclaredFields covers only the concrete subclass's own fields, not inherited ones.
		// Fields that reflection cannot read are skipped without error, and null values always
		// pass.
		for (Field aField : this.getClass().getDeclaredFields()) {
			if (aField.getType().equals(String.class) && (aField.getAnnotation(Option.class) != null || aField.getAnnotation(Arguments.class) != null)) {
				Pattern aPattern = aField.getAnnotation(Pattern.class);
				if (aPattern != null) {
					try {
						String aValue = (String) aField.get(this);
						String aRegex = aPattern.regex();

						if (aValue != null && !aValue.matches(aRegex)) {
							throw new CliException(String.format(INVALID_NAME_STRING, aValue));
						}
					} catch (IllegalArgumentException | IllegalAccessException e) {
						// pass
					}
				}
			}
		}
	}
}
