/*
 * Security checks, database-name validation, failure-to-message mapping, event building, database
 * directory cleanup and the startup banner for the kernel, all as static helpers. Read and write
 * checks share one flow. assertAuthenticated gets the current Shiro subject, ShiroUtils.require
 * checks the action on the named database, and an authorization failure is rethrown with the
 * subject's principals and the index name in the message. assertReadOrWritePerms and
 * hasReadOrWritePerms build on the read and write checks. The other helpers stand alone and share
 * no state apart from the two constants.
 */
package com.selrobex.drasator;

import com.clarkparsia.license.License;
import com.clarkparsia.license.LicenseType;
import com.clarkparsia.license.Licenses;
import com.selrobex.common.io.Files2;
import com.selrobex.drasator.security.ActionType;
import com.selrobex.drasator.security.CoreResourceType;
import com.selrobex.drasator.security.ShiroUtils;
import com.selrobex.drasator.security.DrasatorAuthenticationException;
import com.selrobex.drasator.security.DrasatorAuthorizationException;
import com.selrobex.drasator.security.DrasatorSecurityException;
import com.selrobex.drasator.server.InvalidDatabaseNameException;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableSet;

import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.shiro.SecurityUtils;
import org.apache.shiro.ShiroException;
import org.apache.shiro.UnavailableSecurityManagerException;
import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.UnknownAccountException;
import org.apache.shiro.authz.AuthorizationException;
import org.apache.shiro.subject.PrincipalCollection;
import org.apache.shiro.subject.Subject;

/**
 * Util class for the {@link com.selrobex.drasator.Kernel}
 */
public final class Kernels {

    /**
     * A name must start with a letter, and every later character may be a letter, digit,
     * underscore or hyphen. For example, "db_1" and "my-db" match, while "1db" and "_db" do not.
     */
    private static final Pattern VALID_DB_NAME_PATTERN = Pattern.compile("[A-Za-z]{1}[A-Za-z0-9_-]*");

    /**
     * These names are compared without regard to case, so "Admin" or "SYSTEM" are rejected as
     * well.
     */
    private final static ImmutableSet<String> RESERVED_DB_NAMES = ImmutableSet.of("system", "data", "docs", "admin", "watchdog");

    private Kernels() {
        // Throwing here stops the class from being created, even through reflection.
        throw new AssertionError();
    }

    /**
     * Shutdown the specified kernel
     *
     * @param theKernel the kernel to shutdown
     */
    public static void shutdownQuietly(final Kernel theKernel) {
        // This delegates straight to KernelShutdown.shutdown and adds no exception handling of its
        // own.
        KernelShutdown.shutdown(theKernel);
    }

    /**
     * Builds the whole banner in one StringBuilder and prints it once to standard output. It gives
     * the licensee, a " (floating)" suffix for floating licenses, a "trial " prefix for Trial
     * licenses, and the expiry details.
     */
    static void printWelcomeMessage(final License aInfo) {
        final StringBuilder aWelcome = new StringBuilder();
        aWelcome.append(System.lineSeparator());
        aWelcome.append(Strings.repeat("*", 60)).append(System.lineSeparator());
        aWelcome.append(String.format("This copy of Drasator is licensed to %s%s%n", aInfo.getLicensee(), aInfo.isFloating() ? " (floating)" : ""));
        aWelcome.append(String.format("This is a %s%s license%n", aInfo.getType() == LicenseType.Trial ? "trial " : "", aInfo.getVariant()));
        // A null expiration date is treated as a license with no expiry, so
        // Licenses.getDurationInfo is only called when a date exists.
        if (aInfo.getExpirationDate() == null) {
            aWelcome.append("This license does not expire.").append(System.lineSeparator());
        }
        else {
            aWelcome.append(String.format("This license will expire in %s on %s%n", Licenses.getDurationInfo(aInfo), aInfo.getExpirationDate()));
        }
        aWelcome.append(Strings.repeat("*", 60)).append(System.lineSeparator());
        aWelcome.append(System.lineSeparator());

        aWelcome.append( "                                                             :;   \n" +
                         "                                      ;;                   `;`:   \n" +
                         "  `'+',    ::                        `++                    `;:`  \n" +
                         " +###++,  ,#+                        `++                    .     \n" +
                         " ##+.,',  '#+                         ++                     +    \n" +
                         ",##      ####++  ####+:   ##,++` .###+++   .####+    ####++++#    \n" +
                         "`##+     ####+'  ##+#++   ###++``###'+++  `###'+++  ###`,++,:     \n" +
                         " ####+    ##+        ++.  ##:   ###  `++  ###  `++` ##`  ++:      \n" +
                         "  ###++,  ##+        ++,  ##`   ##;  `++  ##:   ++; ##,  ++:      \n" +
                         "    ;+++  ##+    ####++,  ##`   ##:  `++  ##:   ++' ;##'#++       \n" +
                         "     ;++  ##+   ###  ++,  ##`   ##'  `++  ##;   ++:  ####+        \n" +
                         ",.   +++  ##+   ##:  ++,  ##`   ###  `++  ###  .++  '#;           \n" +
                         ",####++'  +##++ ###+#+++` ##`   :####+++  `####++'  ;####++`      \n" +
                         "`####+;    ##++  ###+,++` ##`    ;###:++   `###+;   `###++++      \n" +
                         "                                                    ##   `++      \n" +
                         "                                                   .##   ;++      \n" +
                         "                                                    #####++`      \n" +
                         "                                                     `;;;.        \n");

        aWelcome.append(Strings.repeat("*", 60)).append( System.lineSeparator());
        System.out.println(aWelcome);
    }

    /**
     * Maps a failure to a short message for the user, checking Drasator and Shiro types together.
     * Branches are tested in order and the first match wins. A null cause gives null, and any
     * other type gives the generic resource message.
     */
    static String throwableToMessage(final Throwable theCause) {
        String theDesc = null;
        if (theCause != null) {
            if (theCause instanceof DrasatorAuthorizationException || theCause instanceof AuthorizationException) {
                theDesc = "Authorization Failed";
            } else if ((theCause instanceof DrasatorAuthenticationException || theCause instanceof AuthenticationException) && !(theCause instanceof UnknownAccountException)) {
                theDesc = "Authentication Failed";
            } else if (theCause instanceof UnknownAccountException) {
                theDesc = "Unknown user";
            } else {
                theDesc = "Invalid access to resource";
            }
        }
        return theDesc;
    }

    /**
     * Read is checked first and write only if read is denied, so a subject with write but no read
     * access still passes. Authentication failures from the read check are not caught and
     * propagate at once. When both checks are denied, the read exception is the one thrown.
     */
    static void assertReadOrWritePerms(final String theIndex) throws DrasatorAuthenticationException, DrasatorAuthorizationException {
        try {
            assertReadPerms(theIndex);
        } catch (DrasatorAuthorizationException e) {
            try {
                assertWritePerms(theIndex);
            } catch (DrasatorAuthorizationException e1) {
                // No Read or Write permissions. Throw the read exception.
                throw e;
            }
        }
    }

    /**
     * Any DrasatorSecurityException thrown by the combined check gives false. Callers therefore
     * cannot tell "not authenticated" from "not authorized".
     */
    static boolean hasReadOrWritePerms(final String theIndex) {
        // The result starts as true and turns false only when the combined check throws.
        boolean aResult = true;
        try {
            assertReadOrWritePerms(theIndex);
        } catch (DrasatorSecurityException sse) {
            aResult = false;
        }
        return aResult;
    }

    static void assertReadPerms(final String theIndex) throws DrasatorAuthenticationException, DrasatorAuthorizationException {
        // The subject must be authenticated before the permission check, so an unauthenticated
        // caller gets DrasatorAuthenticationException and never reaches the authorization branch.
        Subject aSubject = assertAuthenticated();
        try {
            ShiroUtils.require(ActionType.READ, CoreResourceType.DATABASE, theIndex);
        }
        catch(DrasatorAuthorizationException e) {
            PrincipalCollection aCollection = aSubject.getPrincipals();
            // The new exception takes the cause of the caught exception, not the caught exception
            // itself. The message shows "{}" when the subject has no principals.
            throw new DrasatorAuthorizationException( String.format("User does not have read permissions for the index.  User identification \"%s\"; index name \"%s\"", (aCollection == null ? "{}" : aCollection.toString()), theIndex), e.getCause());
        }
    }

    public static void assertWritePerms(final String theIndex) throws DrasatorAuthenticationException, DrasatorAuthorizationException {
        // Same flow as assertReadPerms but for WRITE. This method is public, while the read check
        // is package-private.
        Subject aSubject = assertAuthenticated();
        try {
            ShiroUtils.require(ActionType.WRITE, CoreResourceType.DATABASE, theIndex);
        }
        catch (DrasatorAuthorizationException e) {
            PrincipalCollection aCollection = aSubject.getPrincipals();
            throw new DrasatorAuthorizationException( String.format("User does not have write permissions for the index.  User identification \"%s\"; index name \"%s\"", (aCollection == null ? "{}" : aCollection.toString()), theIndex), e.getCause());
        }
    }

    /**
     * Returns the current subject only if it is authenticated. For example, an unauthenticated
     * subject with principal "bob" gives "Connection user 'bob' is not authenticated."
     */
    static Subject assertAuthenticated() throws DrasatorAuthenticationException {
        try {
            Subject aSubject = SecurityUtils.getSubject();
            if (! aSubject.isAuthenticated()) {
                throw new DrasatorAuthenticationException(String.format("Connection user '%s' is not authenticated.", aSubject.getPrincipal()));
            }
            return aSubject;
        } catch (UnavailableSecurityManagerException e) {
            // When no Shiro security manager is set, SecurityUtils.getSubject throws, and the
            // failure is reported as an authentication failure with the original exception as the
            // cause.
            throw new DrasatorAuthenticationException("Connection user is not authenticated, no security manager present.", e);
        }
    }

    static String assertAuthenticatedUsername() throws DrasatorAuthenticationException {
        return ShiroUtils.getAuthenticatedUsername();
    }

    static void assertCreatePerm() throws DrasatorException {
        // The CREATE check is made against the resource name "*" rather than a specific database
        // name.
        ShiroUtils.require(ActionType.CREATE, CoreResourceType.DATABASE, "*");
    }

    /**
     * Checks run in a fixed order: null, reserved name, pattern, then length. So a reserved name
     * is reported as reserved even though it also matches the pattern.
     */
    public static void assertValidDatabaseName(String theName) throws InvalidDatabaseNameException {
        if (theName == null) {
            throw new InvalidDatabaseNameException("No name specified for database");
        }

        if (RESERVED_DB_NAMES.stream().anyMatch(theName::equalsIgnoreCase)) {
            throw new InvalidDatabaseNameException("Reserved name '" + theName + "' specified for database ");
        }

        if (!VALID_DB_NAME_PATTERN.matcher(theName).matches()) {
            throw new InvalidDatabaseNameException("Invalid name '" + theName + "' specified for database. The database name must start with an alpha character followed by any alphanumeric character or underscore.");
        }

        // The length limit is checked only after the pattern has matched. A 65-character name made
        // only of letters passes the pattern but is rejected here.
        if (theName.length() > 64) {
            throw new InvalidDatabaseNameException(String.format("The database name %s exceeds the maximum length (%d).", theName, 64));
        }
    }

    public static boolean isSecurityException(final Throwable e) {
        // Only the throwable and its direct cause are inspected. A DrasatorSecurityException
        // wrapped two levels deep gives false.
        return e instanceof DrasatorSecurityException || e instanceof ShiroException ||
               e.getCause() != null && (e.getCause() instanceof DrasatorSecurityException || e.getCause() instanceof ShiroException);
    }

    public static <T> KernelEvent.KernelEventBuilder<T> event(KernelEventType theType) {
        // The IP is read first. A DrasatorAuthorizationException while reading the username leaves
        // the user null instead of failing the event.
        String aIP = ShiroUtils.getAuthenticatedUserIP();

        String aUser = null;

        try {
            aUser = ShiroUtils.getAuthenticatedUsername();
        } catch (final DrasatorAuthorizationException e) {
            // Don't set a username
        }

        // The builder is returned unbuilt, so callers can add more fields before building the
        // event.
        return KernelEvent.builder(theType)
                          .user(aUser)
                          .ip(aIP);
    }

    /**
     * Remove all of the directories and files associated with a database, but only if they currently exist. Throw an
     * exception if unable to remove up everything.
     *
     * @param theDirectory the database directory to remove
     * @throws DrasatorException
     */
    public static void removeDatabaseDirectory(final File theDirectory) {
        // Nothing happens when the directory does not exist. The failure path runs only when
        // deleteQuietly reports that something was left behind.
        if (theDirectory.exists() && !FileUtils.deleteQuietly(theDirectory)) {
            // when we fail to delete, walk and report the files.
            final StringBuilder sb = new StringBuilder();
            try {
                // The files are listed after the failed delete, so the list shows only what is
                // still on disk.
                final List<Path> failedDeletes = Files2.listFilesRecursively(theDirectory.toPath(), theFile -> true);
                failedDeletes.forEach(pathString -> sb.append(" * ").append(pathString).append(System.lineSeparator()));
            }
            catch (final Exception e) {
                // DrasatorException is thrown without a throws clause on this method, so it is
                // unchecked. If listing the leftover files fails, the message carries that
                // exception's text instead of the file list.
                throw new DrasatorException("Database successfully dropped from the system, but Drasator was unable to delete some or all database files from the disk. You may safely remove these files without affecting Drasator. Furthermore, listing those files were not successful due to the exception: " + e);
            }
            throw new DrasatorException(String.format("Database successfully dropped from the system, but Drasator was unable to delete some or all database files from the disk. You may safely remove these files without affecting Drasator: %s", System.lineSeparator() + sb.toString()));
        }
    }

}
