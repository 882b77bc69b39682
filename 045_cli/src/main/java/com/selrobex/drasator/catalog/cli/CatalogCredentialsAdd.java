/*
 * Stores one new set of credentials in the catalog and prints the key the server returns.
 * performSecure takes one source in a fixed order: a JSON file, then client ID and secret, then a
 * token, then username and password options, and finally interactive prompts. The first source
 * present wins, and options for later sources are ignored. For example, --creds-token given
 * together with --client-id uses the client branch. Each branch builds a Credentials object with
 * fixed key names, and it is passed with a label to addCredentials.
 */
package com.selrobex.drasator.catalog.cli;

import com.selrobex.common.base.Pair;
import com.selrobex.drasator.api.admin.AdminConnection;
import com.selrobex.drasator.catalog.CatalogAdminConnection;
import com.selrobex.drasator.catalog.Credentials;
import com.selrobex.drasator.cli.CliException;
import com.selrobex.drasator.cli.PasswordReader;
import com.selrobex.drasator.cli.admin.SecureDrasatorAdminCommand;
import com.google.inject.Inject;

import io.airlift.command.Command;
import io.airlift.command.Option;

import java.io.File;
import java.nio.file.Files;

import org.apache.logging.log4j.util.Strings;

/**
 * Add credentials to the catalog
 *
 */
@Command(name = "credentials-add",
		description = "Add stored credentials for external metadata sources",
		discussion = "Add stored credentials for external metadata sources. " +
		             "Credentials can be provided interactively, via command-line options, or via a JSON file. " +
		             "When a JSON file is provided, no interactive prompts are shown. " +
		             "The JSON file format matches the REST API:\n\n" +
		             "  Username/Password: {\"username\":\"...\",\"password\":\"...\",\"label\":\"...\"}\n" +
		             "  Client credentials: {\"clientId\":\"...\",\"clientSecret\":\"...\",\"label\":\"...\"}\n" +
		             "  Token: {\"token\":\"...\",\"label\":\"...\"}\n\n" +
		             "External secrets can be included:\n" +
		             "  {\"username\":\"{user}\",\"password\":\"{pass}\",\"label\":\"...\",\n" +
		             "   \"secret\":{\"manager\":\"<secret-manager-iri>\",\"id\":\"<secret-id>\"}}")
public class CatalogCredentialsAdd extends SecureDrasatorAdminCommand<Void> {
	/**
	 * When this is set, every other credential option is ignored and no prompt is shown. Only
	 * --label is still checked, against the label in the file.
	 */
	@Option(name = {"-f", "--file"},
	        description = "Path to a JSON file containing the credentials. When provided, no interactive prompts are shown.",
	        title = "file")
	public String mFile;

	@Option(name = {"--client-id"},
	        description = "Client ID for OAuth/client credential authentication",
	        title = "clientId")
	public String mClientId;

	@Option(name = {"--client-secret"},
	        description = "Client secret for OAuth/client credential authentication",
	        title = "clientSecret")
	public String mClientSecret;

	@Option(name = {"--creds-token"},
	        description = "Token for token-based authentication (e.g., API token, bearer token) for the credential being added",
	        title = "authToken")
	public String mAuthToken;

	@Option(name = {"--creds-username"},
	        description = "Username for username/password authentication for the credential being added",
	        title = "credsUsername")
	public String mCredsUsername;

	@Option(name = {"--creds-password"},
	        description = "Password for username/password authentication for the credential being added",
	        title = "credsPassword")
	public String mCredsPassword;

	@Option(name = {"-l", "--label"},
	        description = "Description/label for the credentials",
	        title = "label")
	public String mLabel;

	/**
	 * Kept from the constructor for the interactive branch. If it is null and no option supplies
	 * credentials, the command ends with a CliException.
	 */
	PasswordReader mReader;

	@Inject
	public CatalogCredentialsAdd(PasswordReader theReader) {
		super(theReader);

		mReader = theReader;
	}

	@Override
	public void performSecure(final AdminConnection theConn) throws Exception {
		final CatalogAdminConnection catConn = theConn.as(CatalogAdminConnection.class);
		Credentials creds;
		// When no label is given and the chosen branch supplies none, an empty string is sent
		// rather than null.
		String label = mLabel != null ? mLabel : "";

		if (mFile != null) {
			// Read credentials from JSON file - no interactive prompts
			final File aFile = new File(mFile);
			if (!aFile.exists()) {
				throw new CliException("File not found: " + mFile);
			}
			// The whole file is read as UTF-8 text, then parsed into the credentials and the label
			// stored in the file.
			final String aJson = new String(Files.readString(aFile.toPath()));
			final com.selrobex.common.base.Pair<Credentials, String> result = Credentials.fromJson(aJson);
			creds = result.first();
			// Use the file's label unless -l is given; a label in both places is an error
			if (mLabel == null) {
				label = result.second();
			}
			if (mLabel != null && !Strings.isBlank(result.second())) {
				throw new CliException("Label specified both in file and via --label option");
			}
		} else if (mClientId != null || mClientSecret != null) {
			// Client credentials via command-line options
			if (mClientId == null || mClientSecret == null) {
				throw new CliException("Both --client-id and --client-secret must be provided together");
			}
			creds = new Credentials();
			creds.add("clientId", mClientId);
			creds.add("clientSecret", mClientSecret);
		} else if (mAuthToken != null) {
			// Token via command-line option
			creds = new Credentials();
			creds.add("token", mAuthToken);
		} else if (mCredsUsername != null || mCredsPassword != null) {
			// Username/password via command-line options
			if (mCredsUsername == null || mCredsPassword == null) {
				throw new CliException("Both --creds-username and --creds-password must be provided together");
			}
			creds = new Credentials();
			creds.add("username", mCredsUsername);
			creds.add("password", mCredsPassword);
		} else if (mReader != null) {
			// Interactive mode - prompt for username/password
			final String username = mReader.readLine("Username: ");
			final char[] password = mReader.readPassword("Password: ");
			// The description prompt appears only when --label was not given, so -l suppresses it.
			if (mLabel == null) {
				label = mReader.readLine("Description (optional): ");
			}
			creds = new Credentials();
			creds.add("username", username);
			// The char[] from the prompt is turned into a String because Credentials.add takes
			// string values on every branch.
			creds.add("password", new String(password));
		} else {
			throw new CliException("No credentials provided. Use --file, --client-id/--client-secret, --creds-token, --creds-username/--creds-password, or interactive mode.");
		}

		// Nothing is sent to the server until a branch above has produced creds, because every
		// error branch throws first.
		final String key = catConn.addCredentials(creds, label);
		System.out.println();
		System.out.println(key);
	}
}
