/*
 * Works out the credentials a command runs with and checks String option fields against their
 * Pattern regex. Credentials come from, in order, a password file, the -u/-p/-P options, an
 * interactive prompt, and the account from getDefaultCredentials. getCredentials caches the first
 * result, and computeCredentials fills gaps by writing back into mUsername, mPassword and
 * mAskForPassword, so those fields hold the resolved values afterwards.
 */
package com.selrobex.drasator.cli.impl;

import com.selrobex.drasator.api.LoginConnectionConfiguration;
import com.selrobex.drasator.cli.CliException;
import com.selrobex.drasator.cli.PasswordReader;
import com.selrobex.drasator.cli.Pattern;
import com.selrobex.drasator.cli.DrasatorCommand;
import com.selrobex.drasator.cli.security.PasswordFile;
import com.google.common.base.Optional;

import io.airlift.command.Arguments;
import io.airlift.command.Option;

import java.lang.reflect.Field;
import java.net.PasswordAuthentication;

public abstract class BaseDrasatorCommand<T> extends AbstractDrasatorCommand<T> implements DrasatorCommand<T> {

	/**
	 * The anonymous account credentials.
	 */
	protected static final PasswordAuthentication ANON_CREDS = new PasswordAuthentication(LoginConnectionConfiguration.USERNAME.getDefaultValue(),
	                                                                                      LoginConnectionConfiguration.PASSWORD.getDefaultValue().toCharArray());

	/**
	 * The default admin account credentials.
	 */
	protected static final PasswordAuthentication ADMIN_CREDS = new PasswordAuthentication("admin", "admin".toCharArray());

	@Option(name = {"-u", "--username"},
	        description = "User name.",
	        title = "username")
	public String mUsername = null;

	@Option(name = {"-p", "--passwd"},
	        description = "Password.",
	        title = "password")
	public String mPassword = null;

	@Option(name = {"-P", "--ask-password"},
	        description = "Prompt for password.")
	public boolean mAskForPassword = false;

	@Option(name = {"-v", "--verbose"},
	        description = "Verbose flag that causes more detailed information to be printed")
	public boolean mVerbose = false;

	protected final PasswordReader mReader;

	/**
	 * The actual credentials, which may be that provided as part of the command, if any.
	 */
	private PasswordAuthentication mCredentials;

	private static final String INVALID_NAME_STRING = "The value %s is invalid.";

	public BaseDrasatorCommand(final PasswordReader theReader) {
		mReader = theReader;
	}

	/**
	 * Sub-implementations can override this method to return
	 * the default credentials if no username is provided.
	 */
	protected PasswordAuthentication getDefaultCredentials() {
		return ANON_CREDS;
	}

	/**
	 * Note: For implementers, if you override this method, it will not do a check
	 * for the credentials in the password file.
	 */
	protected PasswordAuthentication getCredentials(final String theURL, final String theDb) throws CliException {

		// The first call's URL and database decide the result, and later calls get the same cached
		// credentials whatever arguments they pass.
		if (mCredentials == null) {
			mCredentials = computeCredentials(theURL, theDb);
		}
		return mCredentials;
	}

	private PasswordAuthentication computeCredentials(final String theURL, final String theDb) throws CliException {

		final PasswordAuthentication aDefaultCreds = getDefaultCredentials();

		// The password file is used only when no password was given and no prompt was asked for;
		// mUsername may still be null here and is passed to the lookup as is.
		if (mPassword == null && !mAskForPassword) {
			final Optional<PasswordFile> aPwdOpt = PasswordFile.get();

			if (aPwdOpt.isPresent()) {
				final Optional<PasswordAuthentication> aCreds = aPwdOpt.get().getCredentials(theURL, theDb, mUsername);

				if (aCreds.isPresent()) {
					return aCreds.get();
				}
			}
		}

		// A username given without -p forces a prompt, e.g. "-u bob" alone asks for bob's
		// password; with "-u bob -p x" the prompt below is skipped because mPassword is already
		// set.
		if (mUsername == null) {
			mUsername = aDefaultCreds.getUserName();
		}
		else {
			mAskForPassword = true;
		}

		if (mAskForPassword && mPassword == null) {
			mPassword = new String(CliUtil.readPassword(mReader, get("auth.password", mUsername)));
		}

		// Only reached with a null password when no username and no prompt were requested, so the
		// default account's password goes with the default username.
		if (mPassword == null) {
			mPassword = new String(aDefaultCreds.getPassword());
		}

		return new PasswordAuthentication(mUsername, mPassword.toCharArray());
	}

	protected void validateOptionPatterns() throws CliException {
		// Only fields declared by the concrete subclass are examined, not inherited ones such as
		// mUsername and mPassword.
		for (Field aField : getClass().getDeclaredFields()) {
			if ((aField.getType().equals(String.class))
					&& ((aField.getAnnotation(Option.class) != null) ||
							(aField.getAnnotation(Arguments.class) != null))) {

				Pattern aPattern = aField.getAnnotation(Pattern.class);

				if (aPattern != null) {
					try {
						// Fields that reflection cannot read raise IllegalAccessException and are
						// skipped by the catch blocks below; null values always pass.
						final String value = (String) aField.get(this);
						final String regex = aPattern.regex();
						if (value != null && ! value.matches(regex)) {
							throw new CliException(String.format(INVALID_NAME_STRING, value));
						}
					}
					catch (final IllegalArgumentException e) {
						continue;
					}
					catch (final IllegalAccessException e) {
						continue;
					}
				}
			}
		}
	}
}
