/*
 * Static helpers for the server kernel: printing the license banner, checking the current Shiro
 * subject's authentication and database read, write and create permissions, turning security
 * failures into short messages, merging namespaces from database metadata and archetypes, checking
 * database names, and starting kernel events with the caller's user and IP. The permission checks
 * all begin with assertAuthenticated. As a result, a caller who is not logged in gets
 * DrasatorAuthenticationException before any permission is looked at. The class holds no mutable
 * state, and every method reads the Shiro subject bound to the current thread.
 */
package com.selrobex.drasator;

import com.clarkparsia.license.License;
import com.clarkparsia.license.LicenseType;
import com.clarkparsia.license.Licenses;
import com.selrobex.drasator.db.DatabaseArchetype;
import com.selrobex.drasator.db.DatabaseArchetypes;
import com.selrobex.drasator.db.DatabaseOptions;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.security.ActionType;
import com.selrobex.drasator.security.CoreResourceType;
import com.selrobex.drasator.security.ShiroUtils;
import com.selrobex.drasator.security.DrasatorAuthenticationException;
import com.selrobex.drasator.security.DrasatorAuthorizationException;
import com.selrobex.drasator.security.DrasatorSecurityException;
import com.selrobex.drasator.server.InvalidDatabaseNameException;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableSet;
import com.drasator.stark.Namespaces;
import com.drasator.stark.impl.NamespacesImpl;

import java.util.Collection;
import java.util.regex.Pattern;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.ShiroException;
import org.apache.shiro.UnavailableSecurityManagerException;
import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.UnknownAccountException;
import org.apache.shiro.authz.AuthorizationException;
import org.apache.shiro.subject.PrincipalCollection;
import org.apache.shiro.subject.Subject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Kernels {

	private static final Logger LOGGER = LoggerFactory.getLogger(Kernels.class);

	/**
	 * Exactly one ASCII letter first, then any run of letters, digits, underscores or hyphens;
	 * matches() needs the whole name to fit, so "sales_v2" and "a-b" pass while "9sales" and "my
	 * db" fail.
	 */
	private static final Pattern VALID_DB_NAME_PATTERN = Pattern.compile("[A-Za-z]{1}[A-Za-z0-9_-]*");

	/**
	 * The lookup is exact and case-sensitive, so only these lowercase spellings are refused by the
	 * reserved-name check.
	 */
	private static final ImmutableSet<String> RESERVED_DB_NAMES = ImmutableSet.of("system", "docs", "admin", "watchdog");

	private Kernels() {
		// Throwing here also stops instantiation through reflection, not just through ordinary
		// calls.
		throw new AssertionError();
	}

	public static void shutdownQuietly(Kernel theKernel) {
		KernelShutdown.shutdown(theKernel);
	}

	/**
	 * Print the welcome message.
	 *
	 */
	static void printWelcomeMessage(final License aInfo) {
		// The whole banner is built in one buffer and written with a single println, so it appears
		// as one block on standard output.
		final StringBuilder aWelcome = new StringBuilder();

		aWelcome.append(System.lineSeparator());

		aWelcome.append(Strings.repeat("*", 60)).append(System.lineSeparator());

		aWelcome.append(String.format("This copy of Drasator is licensed to %s%s%n", aInfo.getLicensee(), (aInfo.isFloating() ? " (floating)" : "")));
		// The "trial " prefix appears only for LicenseType.Trial; a variant such as "Enterprise"
		// on a trial license gives "This is a trial Enterprise license".
		aWelcome.append(String.format("This is a %s%s license%n", (aInfo.getType() == LicenseType.Trial ? "trial " : ""), aInfo.getVariant()));

		// A null expiration date is taken to mean a perpetual license, so no duration is computed
		// for it.
		if (aInfo.getExpirationDate() == null) {
			aWelcome.append("This license does not expire.").append(System.lineSeparator());
		}
		else {
			aWelcome.append(String.format("This license will expire in %s on %s%n", Licenses.getDurationInfo(aInfo), aInfo.getExpirationDate()));
		}

		aWelcome.append(Strings.repeat("*", 60)).append(System.lineSeparator());
		aWelcome.append(System.lineSeparator());

		aWelcome.append("                                                             :;   \n                                      ;;                   `;`:   \n  `'+',    ::                        `++                    `;:`  \n +###++,  ,#+                        `++                    .     \n ##+.,',  '#+                         ++                     +    \n,##      ####++  ####+:   ##,++` .###+++   .####+    ####++++#    \n`##+     ####+'  ##+#++   ###++``###'+++  `###'+++  ###`,++,:     \n ####+    ##+        ++.  ##:   ###  `++  ###  `++` ##`  ++:      \n  ###++,  ##+        ++,  ##`   ##;  `++  ##:   ++; ##,  ++:      \n    ;+++  ##+    ####++,  ##`   ##:  `++  ##:   ++' ;##'#++       \n     ;++  ##+   ###  ++,  ##`   ##'  `++  ##;   ++:  ####+        \n,.   +++  ##+   ##:  ++,  ##`   ###  `++  ###  .++  '#;           \n,####++'  +##++ ###+#+++` ##`   :####+++  `####++'  ;####++`      \n`####+;    ##++  ###+,++` ##`    ;###:++   `###+;   `###++++      \n                                                    ##   `++      \n                                                   .##   ;++      \n                                                    #####++`      \n                                                     `;;;.        \n");

		aWelcome.append(Strings.repeat("*", 60)).append(System.lineSeparator());

		System.out.println(aWelcome);
	}

	static String throwableToMessage(Throwable theCause) {
		String theDesc = null;
		if (theCause != null) {
			// Order matters: Shiro's UnknownAccountException is a subclass of
			// AuthenticationException, so it has to be tested before the general authentication
			// branch or it would be reported as "Authentication Failed". A null cause returns
			// null, and any other throwable gets the generic text.
			if ((theCause instanceof DrasatorAuthorizationException) || (theCause instanceof AuthorizationException)) {
				theDesc = "Authorization Failed";
			}
			else if (theCause instanceof UnknownAccountException) {
				theDesc = "Unknown user";
			}
			else if ((theCause instanceof DrasatorAuthenticationException) || (theCause instanceof AuthenticationException)) {
				theDesc = "Authentication Failed";
			}
			else {
				theDesc = "Invalid access to resource";
			}
		}
		return theDesc;
	}
	
	
	static void assertReadOrWritePerms(String theIndex) throws DrasatorAuthenticationException, DrasatorAuthorizationException {
	  try {
	    // Read is tried first, and write is only consulted when read is refused. An authentication
	    // failure from either call is not caught here and passes straight to the caller.
	    assertReadPerms(theIndex);
	  }
	  catch (DrasatorAuthorizationException e) {
	    try {
	      assertWritePerms(theIndex);
	    } catch (DrasatorAuthorizationException e1) {
	      // When both checks fail, the read refusal is rethrown rather than the write one, so the
	      // caller sees the read-permission message.
	      throw e;
	    }
	  }
	}
	
	static boolean hasReadOrWritePerms(String theIndex) {  	
  	// Any DrasatorSecurityException from the check maps to false, so an unauthenticated caller and
  	// an unauthorized one give the same answer.
  	boolean aResult = true;
  	try { 
  		assertReadOrWritePerms(theIndex);
  	} catch(DrasatorSecurityException sse) {  		
  		aResult = false; 		
  	}
  	return aResult;
	}

	/**
	 * Assert that the user executing the request has permission to read data from the provided index
	 * 
	 * @param theIndex the index on which permission is checked
	 * @throws DrasatorAuthenticationException thrown if the current user is not authenticated
	 * @throws DrasatorAuthorizationException thrown if the current user does not have the necessary permissions to read from the index
	 */
	static void assertReadPerms(String theIndex) throws DrasatorAuthenticationException, DrasatorAuthorizationException {
		// Authentication is checked before permission so that an anonymous caller gets an
		// authentication error rather than an authorization one.
		Subject aSubject = assertAuthenticated();
		try {
		  ShiroUtils.require(ActionType.READ, CoreResourceType.DATABASE, theIndex);
		}
		catch (DrasatorAuthorizationException e) {
			final PrincipalCollection aCollection = aSubject.getPrincipals();

			// The new exception carries the caught exception's cause, not the caught exception
			// itself, and its message names the principals ("{}" when there are none) and the
			// index.
			throw new DrasatorAuthorizationException(String.format("User does not have read permissions for the index.  User identification \"%s\"; index name \"%s\"",
			                                                     (aCollection == null) ? "{}" : aCollection.toString(), theIndex), e.getCause());
		}
	}
	
	/**
	 * Assert that the user executing the request has permission to write data to the provided index
	 *
	 * @param theIndex the index on which permission is checked
	 * @throws DrasatorAuthenticationException thrown if the current user is not authenticated
	 * @throws DrasatorAuthorizationException thrown if the current user does not have the necessary permissions to write to the index
	 */
	public static void assertWritePerms(String theIndex) throws DrasatorAuthenticationException, DrasatorAuthorizationException {
		// As in the read check, authentication comes first and a refusal is rewrapped with the
		// user's principals and the index name.
		Subject aSubject = assertAuthenticated();
		try {
		  ShiroUtils.require(ActionType.WRITE, CoreResourceType.DATABASE, theIndex);
		}
		catch (DrasatorAuthorizationException e) {
			final PrincipalCollection aCollection = aSubject.getPrincipals();

			throw new DrasatorAuthorizationException(String.format("User does not have write permissions for the index.  User identification \"%s\"; index name \"%s\"",
                                                            (aCollection == null) ? "{}" : aCollection.toString(), theIndex), e.getCause());
		}
	}

	/**
	 * Assert that the user executing the request is authenticated.
	 *
	 * @return the authenticated subject for this user command
	 * @throws DrasatorAuthenticationException thrown if the user is not authenticated
	 */
	static Subject assertAuthenticated() throws DrasatorAuthenticationException {
		try {
			// With no SecurityManager available, Shiro throws UnavailableSecurityManagerException
			// here; the catch below turns that into an authentication failure.
			Subject aSubject = SecurityUtils.getSubject();

			if (!aSubject.isAuthenticated()) {
				// The principal of an unauthenticated subject may be null, in which case the
				// message shows "null".
				throw new DrasatorAuthenticationException(String.format("Connection user '%s' is not authenticated.", aSubject.getPrincipal()));
			}

			return aSubject;
		}
		catch (UnavailableSecurityManagerException e) {
			throw new DrasatorAuthenticationException("Connection user is not authenticated, no security manager present.", e);
		}
	}

	/**
	 * Assert that the user executing the request is authenticated and return the username for the authenticated user.
	 *
	 * @return the username for the authenticated user
	 * @throws DrasatorAuthenticationException thrown if the user is not authenticated
	 */
	static String assertAuthenticatedUsername() throws DrasatorAuthenticationException {
		Subject aSubject = assertAuthenticated();

		Object aPrincipal = aSubject.getPrincipal();

		// A subject can be authenticated yet have no principal, so this guards against a null
		// username.
		if (aPrincipal == null) {
			throw new DrasatorAuthenticationException("No username associated with the connection user");
		}

		return aPrincipal.toString();
	}

	static void assertCreatePerm() throws DrasatorException {
		// No database exists yet at creation time, so the check is made against the resource name
		// "*" rather than a named database.
		ShiroUtils.require(ActionType.CREATE, CoreResourceType.DATABASE, "*");
	}

	static Namespaces createDefaultNamespaces(final Metadata theMetadata) {

		final NamespacesImpl aNamespaces = new NamespacesImpl();
		// Namespaces from the metadata are added first, and archetype namespaces follow in the
		// order the archetype names are listed.
		theMetadata.get(DatabaseOptions.NAMESPACES).forEach(aNamespaces::add);

		Collection<String> aBuiltinOntologies = theMetadata.get(DatabaseOptions.ARCHETYPES);
		for (String aBuiltinOntologyName : aBuiltinOntologies) {
			DatabaseArchetype aBuiltinOntology = DatabaseArchetypes.get(aBuiltinOntologyName);
			// An unknown archetype name is logged and skipped, and the remaining archetypes are
			// still processed.
			if (aBuiltinOntology == null) {
				LOGGER.error("Builtin ontology not found: {}", aBuiltinOntologyName);
				continue;
			}
			try {
				aBuiltinOntology.getNamespaces()
						.forEach(aNamespaces::add);
			}
			catch (Exception e) {
				LOGGER.error("Builtin ontology namespaces be used: {}", aBuiltinOntologyName);
			}
		}
		return aNamespaces;
	}


	static void assertValidName(final String theName) throws InvalidDatabaseNameException {
		// Checks run in order: null, reserved, pattern, then length. So "admin" gets the
		// reserved-name message, and an empty string fails the pattern check.
		if (theName == null) {
			throw new InvalidDatabaseNameException("No name specified for database");
		} else if (RESERVED_DB_NAMES.contains(theName)) {
			throw new InvalidDatabaseNameException("Reserved name '" + theName + "' specified for database ");
		} else if (!VALID_DB_NAME_PATTERN.matcher(theName).matches()) {
			throw new InvalidDatabaseNameException("Invalid name '" + theName + "' specified for database. The database name must start with an alpha character or underscore (_) and followed by any alphanumeric character or underscore.");
		} else if (theName.length() > 64) {
			throw new InvalidDatabaseNameException(String.format("The database name %s exceeds the maximum length.", theName));
		}

	}

	public static boolean isSecurityException(Throwable e) {
	    // Only the exception and its direct cause are examined, so a security exception nested two
	    // levels deep is not recognised. The argument must be non-null, because getCause() is
	    // called on it.
	    return (e instanceof DrasatorSecurityException) ||
	           (e instanceof ShiroException) ||
	           (e.getCause() != null  &&
	            (e.getCause() instanceof DrasatorSecurityException ||
	             e.getCause() instanceof ShiroException));
        }

	public static KernelEvent.KernelEventBuilder event(KernelEventType theType) {
		// The IP is read on its own, so the event can carry an IP even when no user name is
		// available.
		final String aIP = ShiroUtils.getAuthenticatedUserIP();
		String aUser = null;
		try {
			// Only DrasatorAuthorizationException is caught; in that case the builder is given a
			// null user.
			aUser = ShiroUtils.getAuthenticatedUsername();
		}
		catch (DrasatorAuthorizationException e) {
			// no authenticated user; the event is built without one
		}
		return KernelEvent.builder(theType).user(aUser).ip(aIP);
	}
}
