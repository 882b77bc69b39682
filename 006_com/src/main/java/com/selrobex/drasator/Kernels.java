/*
 * Static helpers around kernels: startup checks on the home directory that end the JVM on failure,
 * a console banner, permission assertions against the current Shiro subject, a namespace map built
 * from defaults plus database archetypes, and database name validation. Each permission assertion
 * first requires an authenticated subject, then asks DrasatorSecurityUtils to check an action on a
 * DATABASE resource, and rethrows failures with the user's principals and the index name. The
 * boolean hasReadOrWritePerms and the message helpers turn these exceptions into a result callers
 * can branch on.
 */
package com.selrobex.drasator;

import com.clarkparsia.license.LicenseInfo;
import com.clarkparsia.license.Licenses;
import com.selrobex.common.base.Dates;
import com.selrobex.drasator.db.DatabaseArchetype;
import com.selrobex.drasator.db.DatabaseArchetypes;
import com.selrobex.drasator.db.DatabaseOptions;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.security.ActionType;
import com.selrobex.drasator.security.DrasatorAuthenticationException;
import com.selrobex.drasator.security.DrasatorAuthorizationException;
import com.selrobex.drasator.security.DrasatorGenericSecurityResourceType;
import com.selrobex.drasator.security.DrasatorSecurityException;
import com.selrobex.drasator.security.DrasatorSecurityUtils;
import com.selrobex.drasator.server.InvalidDatabaseNameException;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.ShiroException;
import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.UnknownAccountException;
import org.apache.shiro.authz.AuthorizationException;
import org.apache.shiro.subject.PrincipalCollection;
import org.apache.shiro.subject.Subject;
import org.openrdf.model.Namespace;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static java.lang.String.format;

/**
 * <p>Utility methods for {@link DrasatorKernel}s, including some common operations for security checks, validation, etc./</p>
 *
 */
//  CHECKSTYLE:OFF
public final class Kernels { // NOPMD
	//  CHECKSTYLE:ON
	/**
	 * The logger for this class.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(Kernels.class);

	/**
	 * The pattern used to check for valid database names
	 */
	private static final Pattern VALID_DB_NAME_PATTERN = Pattern.compile("[A-Za-z]{1}[A-Za-z0-9_-]*");

	/**
	 * The reserved names of databases which are not able to be used
	 */
	private static final ImmutableSet<String> RESERVED_DB_NAMES = ImmutableSet.of("system", "docs", "admin", "watchdog");

	/**
	 * Blocks instantiation, including through reflection.
	 */
	private Kernels() {
		throw new AssertionError();
	}

	/**
	 * <p>A convenience method for {@link Kernel#shutdown()} which logs rather than throws a DrasatorException</p>
	 *
	 * @param theKernel the kernel to be shutdown
	 */
	public static void shutdownQuietly(final Kernel theKernel) {
		// KernelShutdown binds a superuser subject around the shutdown call and logs any
		// DrasatorException.
		KernelShutdown.shutdown(theKernel);
	}

	/**
	 * <p>Checks DRASATOR_HOME for correctness and exits the JVM on incorrectness</p>
	 *
	 * @param theHome the Drasator home
	 */
	static void checkHome(final File theHome) {
		File aHome = theHome;

		// Each check prints to stdout and exits with status 1, so the later checks run only once
		// the earlier ones pass.
		if (!aHome.exists()) {
			System.out.println(format("DRASATOR_HOME directory '%s' does not exist", aHome.getAbsolutePath()));
			System.exit(1);
		}

		if (!aHome.isDirectory()) {
			System.out.println(format("DRASATOR_HOME directory '%s' is not a directory", aHome.getAbsolutePath()));
			System.exit(1);
		}

		if (!aHome.canRead()) {
			System.out.println(format("DRASATOR_HOME directory '%s' is not readable by the current user", aHome.getAbsolutePath()));
			System.exit(1);
		}

		if (!aHome.canWrite()) {
			System.out.println(format("DRASATOR_HOME directory '%s' is not writeable by the current user", aHome.getAbsolutePath()));
			System.exit(1);
		}

		try {
			// Creating and deleting a real file catches directories that report canWrite yet still
			// refuse new files; the result of delete is not checked.
			File temp = File.createTempFile("drasator", ".tmp", aHome);

			temp.delete();
		}
		catch (IOException e) {
			System.out.println(format("DRASATOR_HOME directory '%s' is not writeable by the current user", aHome.getAbsolutePath()));
			System.exit(1);
		}
	}

	/**
	 * <p>Print out a simple welcome message</p>
	 *
	 * @param aInfo information about the user's license
	 */
	static void printWelcomeMessage(final LicenseInfo aInfo) {
		System.out.println();
		System.out.println(Strings.repeat("*", 60));
		// Licensee and license type come from the LicenseInfo passed in; the two divider lines are
		// 60 asterisks each.
		System.out.println("This copy of Drasator is licensed to " + Licenses.getLicensee(aInfo));
		System.out.println(format("This is a %s license", aInfo.getType()));

		if (!Licenses.expires(aInfo)) {
			System.out.println("This license does not expire.");
		}
		else {
			// Expiring licenses print the remaining duration and the formatted expiration date.
			System.out.println(format("This license will expire in %s on %s", Licenses.getDurationInfo(aInfo), Dates.date(Licenses.getExpirationDate(aInfo))));
		}
		System.out.println(Strings.repeat("*", 60));

		System.out.println();

		System.out.println("                                                             :;   \n"
		  + "                                      ;;                   `;`:   \n"
		  + "  `'+',    ::                        `++                    `;:`  \n"
		  + " +###++,  ,#+                        `++                    .     \n"
		  + " ##+.,',  '#+                         ++                     +    \n"
		  + ",##      ####++  ####+:   ##,++` .###+++   .####+    ####++++#    \n"
		  + "`##+     ####+'  ##+#++   ###++``###'+++  `###'+++  ###`,++,:     \n"
		  + " ####+    ##+        ++.  ##:   ###  `++  ###  `++` ##`  ++:      \n"
		  + "  ###++,  ##+        ++,  ##`   ##;  `++  ##:   ++; ##,  ++:      \n"
		  + "    ;+++  ##+    ####++,  ##`   ##:  `++  ##:   ++' ;##'#++       \n"
		  + "     ;++  ##+   ###  ++,  ##`   ##'  `++  ##;   ++:  ####+        \n"
		  + ",.   +++  ##+   ##:  ++,  ##`   ###  `++  ###  .++  '#;           \n"
		  + ",####++'  +##++ ###+#+++` ##`   :####+++  `####++'  ;####++`      \n"
		  + "`####+;    ##++  ###+,++` ##`    ;###:++   `###+;   `###++++      \n"
		  + "                                                    ##   `++      \n"
		  + "                                                   .##   ;++      \n"
		  + "                                                    #####++`      \n"
		  + "                                                     `;;;.        \n"
		);

		System.out.println(Strings.repeat("*", 60));
	}

	/**
	 * <p>Transform a throwable into an informative message.</p>
	 *
	 * @param t a throwable
	 * @return a descriptive message
	 */
	static String throwableToMessage(final Throwable t) {
		// Null input yields null. Otherwise the first matching test in this order picks the
		// message, authorization before authentication, and any other throwable gets the generic
		// text.
		String msg = null;

		if (t != null) {
			if (t instanceof DrasatorAuthorizationException || t instanceof AuthorizationException) {
				msg = "Authorization Failed";
			}
			else if (t instanceof DrasatorAuthenticationException || t instanceof AuthenticationException) {
				msg = "Authentication Failed";
			}
			else if (t instanceof UnknownAccountException) {
				msg = "Unknown user";
			}
			else {
				msg = "Invalid access to resource";
			}
		}

		return msg;
	}

	/**
	 * Passes if the subject holds either permission: read is tried first, then write. If both
	 * fail, the read failure is rethrown, so its message names read permissions. An authentication
	 * failure from either check propagates unchanged.
	 */
	static void assertReadOrWritePerms(final String theIndex) throws DrasatorAuthenticationException, DrasatorAuthorizationException {
		try {
			assertReadPerms(theIndex);
		}
		catch (DrasatorAuthorizationException e) {
			try {
				assertWritePerms(theIndex);
			}
			catch (DrasatorAuthorizationException e1) {
				throw e;
			}
		}
	}

	/**
	 * Returns false when the combined check throws a DrasatorSecurityException, and true when it
	 * returns normally.
	 */
	static boolean hasReadOrWritePerms(final String theIndex) {
		boolean aResult = true;
		try {
			assertReadOrWritePerms(theIndex);
		}
		catch (DrasatorSecurityException sse) {
			aResult = false;
		}

		return aResult;
	}

	static void assertReadPerms(final String theIndex) throws DrasatorAuthenticationException, DrasatorAuthorizationException {
		// Authentication is checked before the permission, so an unauthenticated caller gets an
		// authentication exception rather than an authorization one.
		Subject aSubject = assertAuthenticated();
		try {
			DrasatorSecurityUtils.checkPermission(ActionType.READ, DrasatorGenericSecurityResourceType.DATABASE, theIndex);
		}
		catch (DrasatorAuthorizationException e) {
			PrincipalCollection aCollection = aSubject.getPrincipals();
			// The new exception names the principals, or "{}" when there are none, and the index.
			// It keeps the original exception's cause, not the original exception itself.
			throw new DrasatorAuthorizationException(format("User does not have read permissions for the index.  User identification \"%s\"; index name \"%s\"",
			                                               aCollection == null
			                                               ? "{}" : aCollection.toString(),
			                                               theIndex), e.getCause());
		}
	}

	static void assertWritePerms(final String theIndex) throws DrasatorAuthenticationException, DrasatorAuthorizationException {
		// Same flow as assertReadPerms with ActionType.WRITE.
		Subject aSubject = assertAuthenticated();
		try {
			DrasatorSecurityUtils.checkPermission(ActionType.WRITE, DrasatorGenericSecurityResourceType.DATABASE, theIndex);
		}
		catch (DrasatorAuthorizationException e) {
			PrincipalCollection aCollection = aSubject.getPrincipals();
			throw new DrasatorAuthorizationException(format("User does not have write permissions for the index.  User identification \"%s\"; index name \"%s\"",
			                                               aCollection == null
			                                               ? "{}" : aCollection.toString(),
			                                               theIndex), e.getCause());
		}
	}

	static Subject assertAuthenticated() throws DrasatorAuthenticationException {
		// Uses the subject Shiro associates with the current thread; the message may show null
		// when there is no principal.
		Subject aSubject = SecurityUtils.getSubject();

		if (!aSubject.isAuthenticated()) {
			throw new DrasatorAuthenticationException(format("Connection user '%s' is not authenticated.", aSubject.getPrincipal()));
		}

		return aSubject;
	}

	/**
	 * <p>Checks that the current subject is authenticated and if so, return their username; otherwise throws up</p>
	 *
	 * @return the username
	 * @throws DrasatorAuthenticationException if the user is not authenticated or has no username
	 */
	static String assertAuthenticatedUsername() throws DrasatorAuthenticationException {
		Subject aSubject = assertAuthenticated();

		// The subject's primary principal, turned into a string, serves as the username.
		Object aPrincipal = aSubject.getPrincipal();

		if (aPrincipal == null) {
			throw new DrasatorAuthenticationException("No username associated with the connection user");
		}

		return aPrincipal.toString();
	}

	static void assertCreatePerm() throws DrasatorException {
		// Checks CREATE on the DATABASE resource with instance "*" rather than a specific database
		// name.
		DrasatorSecurityUtils.checkPermission(ActionType.CREATE, DrasatorGenericSecurityResourceType.DATABASE, "*");
	}

	static void addNamespaces(final Map<String, Namespace> theMap, final Iterable<Namespace> theNamespaces) {
		for (Namespace aNamespace : theNamespaces) {
			// A later namespace with an existing prefix replaces the earlier entry.
			theMap.put(aNamespace.getPrefix(), aNamespace);
		}
	}

	static Map<String, Namespace> createDefaultNamespaces(final Metadata theMetadata) {
		// Insertion order is kept: defaults first, then archetype namespaces in archetype order. A
		// later archetype reusing a prefix replaces the value but keeps that prefix's original
		// position.
		Map<String, Namespace> aNamespaces = Maps.newLinkedHashMap();

		for(Namespace aNamespace : DatabaseOptions.NAMESPACES.getDefaultValue()) {
			aNamespaces.put(aNamespace.getPrefix(), aNamespace);
		}

		Collection<String> aBuiltinOntologies = theMetadata.get(DatabaseOptions.ARCHETYPES);

		for (String aBuiltinOntologyName : aBuiltinOntologies) {
			DatabaseArchetype aBuiltinOntology = DatabaseArchetypes.get(aBuiltinOntologyName);

			// Unknown archetype names are logged and skipped rather than failing the whole map.
			if (aBuiltinOntology == null) {
				LOGGER.error("Builtin ontology not found: {}", aBuiltinOntologyName);
				continue;
			}

			// If an archetype's namespaces throw partway through, entries already added stay in
			// the map and the next archetype is processed.
			try {
				addNamespaces(aNamespaces, aBuiltinOntology.getNamespaces());
			}
			catch (Exception e) {
				LOGGER.error("Builtin ontology namespaces be used: {}", aBuiltinOntologyName);
			}
		}

		return aNamespaces;
	}

	/**
	 * <p>Checks that the given dbname is valid</p>
	 *
	 * @param theName the name to be checked
	 * @throws InvalidDatabaseNameException if the name cannot be used
	 */
	static void assertValidName(final String theName) throws InvalidDatabaseNameException {
		// Checks run in this order: null, reserved, pattern, length. For example "admin" fails as
		// reserved, "1db" fails the pattern because it must start with a letter, "my-db_2" passes,
		// and a 65-letter name passes the pattern but fails the length check.
		if (theName == null) {
			throw new InvalidDatabaseNameException("No name specified for database");
		}

		if (RESERVED_DB_NAMES.contains(theName)) {
			throw new InvalidDatabaseNameException("Reserved name '" + theName + "' specified for database ");
		}

		if (!VALID_DB_NAME_PATTERN.matcher(theName).matches()) {
			throw new InvalidDatabaseNameException("Invalid name '" + theName + "' specified for database. "
			  + "The database name must start with an alpha character or underscore (_) and followed by any "
			  + "alphanumeric character or underscore.");
		}

		if (theName.length() > 64 ) {
			throw new InvalidDatabaseNameException(format("The database name %s exceeds the maximum length.", theName));
		}
	}

	static boolean isSecurityException(final Exception e) {
		// Looks only at the exception and its direct cause, not further down the cause chain.
		return e instanceof DrasatorSecurityException || e instanceof ShiroException || (e.getCause() != null && (e.getCause() instanceof DrasatorSecurityException || e.getCause() instanceof ShiroException));
	}
}
