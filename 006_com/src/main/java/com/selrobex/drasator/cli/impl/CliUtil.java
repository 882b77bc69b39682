package com.selrobex.drasator.cli.impl;

import com.selrobex.common.base.FormattingResourceBundle;
import com.selrobex.common.openrdf.model.GraphIO;
import com.selrobex.common.rdf.model.Namespaces;
import com.selrobex.common.rdf.query.SPARQLUtil;
import com.selrobex.common.rdf.rio.RDFCompressedFormat;
import com.selrobex.common.rdf.rio.RDFWriters;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.Connection;
import com.selrobex.drasator.api.LoginConnectionConfiguration;
import com.selrobex.drasator.cli.CliException;
import com.selrobex.drasator.cli.PasswordReader;
import com.selrobex.drasator.security.DrasatorAuthenticationException;
import com.selrobex.drasator.security.DrasatorAuthorizationException;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;

import info.aduna.iteration.Iteration;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.PasswordAuthentication;
import java.util.Map;

import org.openrdf.model.Graph;
import org.openrdf.model.Namespace;
import org.openrdf.model.Statement;
import org.openrdf.rio.RDFFormat;
import org.openrdf.rio.RDFParseException;
import org.openrdf.rio.UnsupportedRDFormatException;

/**
 * A static utility. The constructor throws so that even reflective instantiation fails.
 */
public final class CliUtil {

	/**
	 * Extra names looked up when RDFFormat.valueOf finds no format.
	 */
	private static Map<String, RDFFormat> RDF_FORMAT_ALIASES = ImmutableMap.<String,RDFFormat>builder()
													.put("RDFXML", RDFFormat.RDFXML)
													.put("NTRIPLES", RDFFormat.NTRIPLES)
													.put("NQUADS", RDFFormat.NQUADS)
													.build();

	//Create a formatting utility for use getting resource strings from the resource bundle file
	private static final FormattingResourceBundle mResourceBundle = new FormattingResourceBundle("com.selrobex.drasator.cli.impl.CLI");

	private CliUtil(){
		throw new AssertionError();
	}

	public static RDFFormat getFormat(String theFormat) {
		// Names are matched upper-cased, so "ntriples" and "NTRIPLES" are equivalent.
		String aFormatName = theFormat.toUpperCase();

		RDFFormat aFormat = RDFFormat.valueOf(aFormatName);
		// If neither valueOf nor the alias table knows the name, the result is null.
		if (aFormat == null) {
			aFormat = RDF_FORMAT_ALIASES.get(aFormatName);
		}

		return aFormat;
	}

	/**
	 * Get an RDF format based on the format name and file name
	 *
	 * @param theFormatName
	 * @param theFile
	 * @return
	 */
	public static RDFFormat getFormat(final String theFormatName, final File theFile) {
		// An explicit format name wins over the file name, and an unknown name throws. With
		// neither a name nor a file, null is returned.
		RDFFormat aFormat = null;

		if (!Strings.isNullOrEmpty(theFormatName)) {
			aFormat = getFormat(theFormatName);
			if (aFormat == null) {
				throw new UnsupportedRDFormatException(theFormatName);
			}
		}
		else if (theFile != null) {
			// Detects the format from the file name, including compressed variants. It returns
			// null when the name is not recognised.
			aFormat = RDFCompressedFormat.forFileName(theFile.getName(), null);
		}

		return aFormat;
	}

	/**
	 * Given the provided (possibly null) username and password, determine the
	 * actual user credentials according to:
	 *
	 * <ul>
	 *   <li>If <code>theAskForPassword</code> is true, the <code>thePWReader</code> will be used to request
	 *   a password from the user.
	 *   <li>If a user name of one of the two default accounts is provided, but a password is not, the default
	 *   password of that account is assumed.
	 *   <li>If <code>theUser</code> is specified, it will be returned
	 *   <li>The default <code>USERNAME</code> and <code>PASSWORD</code> for {@link LoginConnectionConfiguration LoginConnectionConfiguration}
	 * </ul>
	 *
	 * @param theUser
	 * @param thePassword
	 * @param theAskForPassword if <code>true</code>, then the reader will be used to ask for the password
	 * @return the combined {@link PasswordAuthentication}
	 * @throws CliException if the password cannot be read, if no user name is provided or if no password can be determined
	 */
	public static PasswordAuthentication getUserAndPassword(final String theUser,
	                                                        final String thePassword,
	                                                        final boolean theAskForPassword,
	                                                        final PasswordReader thePWReader) throws CliException {

		String aUsername = theUser;
		String aPassword = thePassword;

		// A username is mandatory here. Unlike BaseDrasatorCommand, there is no fallback to a
		// default account.
		if (aUsername == null) {
			throw new CliException(new DrasatorAuthenticationException(mResourceBundle.get("auth.no.user")));
		}
		else {
			// Prompting replaces any password that was passed in.
			if (theAskForPassword) {
				// if we were asked for the password then we need to prompt for it
				aPassword = new String(readPassword(thePWReader, mResourceBundle.get("auth.password", aUsername)));
			}
			else if (thePassword == null) {
				// if we weren't asked for the password, but our username is one of the two default accounts, then we can assume the
				// password
				if ("admin".equals(aUsername)) {
					aPassword = "admin";
				}
				else if (LoginConnectionConfiguration.USERNAME.getDefaultValue().equals(aUsername)) {
					aPassword = LoginConnectionConfiguration.PASSWORD.getDefaultValue();
				}
			}
		}

		// Any user other than the two default accounts must supply a password or be prompted for
		// one.
		if (aPassword == null) {
			throw new CliException(mResourceBundle.get("auth.no.password"));
		}

		return new PasswordAuthentication(aUsername, aPassword.toCharArray());
	}

	/**
	 * Read a password from the reader. If there was a problem reading, throws a {@link CliException}.
	 *
	 * @param thePWReader
	 * @param thePrompt
	 * @return
	 * @throws CliException
	 *           if no console is available or the password cannot be read
	 */
	protected static char[] readPassword(PasswordReader thePWReader, String thePrompt) throws CliException {
		// A null reader and a reader without a console are treated alike and fail with a
		// CliException.
		if (thePWReader == null || !thePWReader.canRead()) {
			throw new CliException(mResourceBundle.get("auth.no.console.no.password"));
		}
		else {
			try {
				return thePWReader.readPassword(thePrompt);
			}
			catch (IOException e) {
				// Only the message is kept; the IOException is not attached.
				throw new CliException(mResourceBundle.get("auth.password.cannot.read"));
			}
		}
	}

	/**
	 * Removes extra double or single quotes surrounding the query string.
	 *
	 * @param theQueryStr
	 * @return
	 */
	public static String cleanQuery(final String theQueryStr) {
		String aQueryStr = theQueryStr;
		aQueryStr = aQueryStr.trim();

		// Remove any additional quotes that were added to the string
		if ((aQueryStr.startsWith("\"") && aQueryStr.endsWith("\"")) ||
		    (aQueryStr.startsWith("'") && aQueryStr.endsWith("'"))) {
			// Strips one pair of quotes only when the same quote character is at both ends. For
			// example, ` "select * {}" ` becomes `select * {}`, while `"abc'` stays as it is.
			aQueryStr = aQueryStr.substring(1, aQueryStr.length() - 1);
		}
		aQueryStr = aQueryStr.trim();

		return aQueryStr;
	}

	public static Graph readGraph(final String theInput, final String theFormatName, final Iterable<Namespace> theNamespaces) throws RDFParseException, UnsupportedRDFormatException, IOException {
		if (theInput == null) {
			return null;
		}

		// The input is read as a file path when such a file exists, and otherwise as inline RDF
		// text.
		final File aFile = new File(theInput);
		if (aFile.exists()) {
			final RDFFormat aFormat = getFormat(theFormatName, aFile);

			return GraphIO.readGraph(new FileInputStream(aFile), aFormat);
		}
		else {
			RDFFormat aFormat = getFormat(theFormatName, null);
			if (aFormat == null) {
				// Inline text without a format name is parsed as Turtle.
				aFormat = RDFFormat.TURTLE;
			}

			String theInputToUse = theInput;
			if (aFormat.equals(RDFFormat.TURTLE) || aFormat.equals(RDFFormat.TRIG)) {
				// prepend command line provided namespaces
				final StringBuilder sb = new StringBuilder();
				for (final Namespace aNS : theNamespaces) {
					// Command-line namespaces become @prefix lines so that inline Turtle or TriG
					// can use prefixed names.
					sb.append("@prefix ").append(aNS.getPrefix()).append(": <").append(aNS.getName()).append(">.\n");
				}
				sb.append(theInput.trim());
				// Adds the final statement terminator when it is left off, so `:a :b :c` becomes
				// `:a :b :c.`.
				if (sb.charAt(sb.length() - 1) != '.') {
					sb.append('.');
				}
				theInputToUse = sb.toString();
			}
			return GraphIO.readGraph(new StringReader(theInputToUse), aFormat);
		}
	}

	static long writeSortedGraph(final Iterable<Statement> theStmts, final RDFFormat theFormat, final Iterable<Namespace> theNamespaces, final OutputStream theOutput) throws DrasatorException {
		return RDFWriters.writeGrouped(theStmts, theFormat, theNamespaces, theOutput);
	}

	public static long writeGraph(final Iterable<Statement> theStmts, final RDFFormat theFormat, final Iterable<Namespace> theNamespaces, final OutputStream theOutput) throws DrasatorException {
		return RDFWriters.write(theStmts, theFormat, theNamespaces, theOutput);
	}

	public static long writeGraph(final Iteration<Statement,? extends Exception> theStmts, final RDFFormat theFormat, final Iterable<Namespace> theNamespaces, final OutputStream theOutput) throws DrasatorException {
		return RDFWriters.write(theStmts, theFormat, theNamespaces, theOutput);
	}

	public static long writeGraph(final com.selrobex.common.iterations.Iteration<Statement, ? extends Exception> theStmts, final RDFFormat theFormat, final Iterable<Namespace> theNamespaces, final OutputStream theOutput) throws DrasatorException {
		return RDFWriters.write(theStmts, theFormat, theNamespaces, theOutput);
	}

	public static Iterable<Namespace> namespaces(final Connection theConn) throws DrasatorException {
		// Namespaces.DEFAULT is returned when the server refuses access to the namespaces. Other
		// errors propagate.
		Iterable<Namespace> aNamespaces = Namespaces.DEFAULT;
		try {
			aNamespaces = theConn.namespaces();
		}
		catch (final DrasatorAuthorizationException e) {
			// namespaces are optional, continue without them
			System.out.println("Could not retrieve namespaces from database, proceeding without them.");
		}
		return aNamespaces;
	}

	public static com.selrobex.drasator.api.Query<?> query(final String aQueryStr, final Connection theConn) throws DrasatorException {
		// Dispatches on the SPARQL query type. Any type not listed here yields null.
		switch (SPARQLUtil.getType(aQueryStr)) {
			case SELECT:
				return theConn.select(aQueryStr);
			case GRAPH:
				return theConn.graph(aQueryStr);
			case ASK:
				return theConn.ask(aQueryStr);
			case UPDATE:
				return theConn.update(aQueryStr);
		}
		return null;
	}

}
