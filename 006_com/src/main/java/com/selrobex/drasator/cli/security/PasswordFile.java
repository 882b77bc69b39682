package com.selrobex.drasator.cli.security;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Joiner;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;
import com.google.common.io.CharStreams;
import com.google.common.io.Files;
import com.google.common.io.LineProcessor;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.PasswordAuthentication;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>Class for reading a PasswordFile.  A password file is a way of holding credentials used for connecting to servers.</p>
 * <p>The default password file used for Drasator is named:</p>
 * <ul>
 *   <li>$USER_HOME/.sdpass</li>
 * </ul>
 * <p>On Windows systems, this is:</p>
 * <ul>
 *   <li>%USER_HOME%\Application Data\stardog\sdpass.conf</li>
 * </ul>
 * <p>If that file does not exist, it can be set by the system property "drasator.passwd.file"</p>
 * <p>The file format is:</p>
 * <ul>
 *   <li>Each entry is separated by a new line.</li>
 *   <li>Each entry has the following fields, each separated via a colon (ie ":"):
 *   <ol>
 *     <li>Hostname: the hostname of the server, a "*" matches all hosts</li>
 *     <li>Port: the port of the server, a "*" for any port</li>
 *     <li>Database Name: the database for the connection, a "*" matches all databases</li>
 *     <li>Username: the username for the given entry, a "*" means any left over user can use the entry</li>
 *     <li>Password: the password for the username</li>
 *   </ol>
 *   </li>
 *   <li>Tokens can be escaped by using backslashes</li>
 * </ul>
 */
public final class PasswordFile {
    /** The password file's logger */
    protected static final Logger LOGGER = LoggerFactory.getLogger(PasswordFile.class);

    /** The Password File for the system's user file */
    private static Optional<PasswordFile> PASSWORD_FILE;

    /** The entries in the file */
    private final List<PasswordFileEntry> mEntries;

    /** And any errors */
    private final List<String> mParseErrors;

    /**
     * Get the password file from the user's home directory, or the one specified by the "drasator.passwd.file" property
     * if the former does not exist
     */
    public static Optional<PasswordFile> get() {
        // The result, absent included, is cached in PASSWORD_FILE for the life of the JVM, so a
        // password file created or edited after the first call is not seen.
        if (PASSWORD_FILE == null) {
            String aHomePath = System.getProperty("user.home");

            File aUserHomeDir = new File(aHomePath);

            File aPwdFile;
            if(SystemUtils.IS_OS_WINDOWS) {
                aPwdFile = new File(aUserHomeDir, "Application Data\\stardog\\sdpass.conf");
            }
            else {
                aPwdFile = new File(aUserHomeDir, ".sdpass");
            }

            // The system property is read only when the default per-user file is missing. It never
            // overrides a default file that exists.
            if(!aPwdFile.exists()) {
                String aPath = System.getProperty("drasator.passwd.file", null);
                if (aPath != null) {
                    aPwdFile = new File(aPath);
                }
            }

            if (aPwdFile.exists()) {
                try {
                    // A file with bad lines still yields a PasswordFile holding the lines that did
                    // parse. The parse errors are only logged.
                    PasswordFile aReference = new PasswordFile(aPwdFile);
                    PASSWORD_FILE = Optional.of(aReference);
                    if (aReference.hasParseErrors()) {
                        LOGGER.error("There were parse errors reading the password file:\n{}", Joiner.on("\n").join(aReference.getParseErrors()));
                    }
                }
                catch (IOException e) {
                    LOGGER.error("There was an error reading the password file", e);
                    // Only an I/O failure while reading an existing file leaves the result absent
                    // here.
                    PASSWORD_FILE = Optional.absent();
                }
            }
            else {
                PASSWORD_FILE = Optional.absent();
            }
        }

        return PASSWORD_FILE;
    }

    /**
     * Read the password file from {@code theFile}
     * @param theFile the file to read
     */
    @VisibleForTesting
    PasswordFile(File theFile) throws IOException {
        EntryReader aReader = new EntryReader();

        // Read with the platform default charset, the same one the stream constructor's
        // InputStreamReader uses.
        Files.readLines(theFile, Charset.defaultCharset(), aReader);

        mEntries = aReader.getResult();
        mParseErrors = aReader.getErrors();
    }

    /**
     * Read the configuration file from the given stream
     * @param theStream the stream to read from
     */
    @VisibleForTesting
    PasswordFile(InputStream theStream) throws IOException {
        EntryReader aReader = new EntryReader();
        CharStreams.readLines(new InputStreamReader(theStream), aReader);

        mEntries = aReader.getResult();
        mParseErrors = aReader.getErrors();
    }

    /**
     * Returns whether parse errors exist in the password file.
     * @return true if parse errors exists
     */
    @VisibleForTesting
    boolean hasParseErrors() {
        return !mParseErrors.isEmpty();
    }

    /**
     * Return the list of parse errors from reading the password file
     * @return the list of the parse errors
     */
    private List<String> getParseErrors() {
        return mParseErrors;
    }

    /**
     * Throws the parse errors as an exception
     * @throws PasswordFileEntryParseException containing all the parse errors
     */
    @VisibleForTesting
    PasswordFileEntryParseException parseErrors() throws PasswordFileEntryParseException {
        // Always throws: IllegalStateException when there is nothing to report, otherwise the
        // joined errors. The declared return value is never produced.
        if (!hasParseErrors()) {
            throw new IllegalStateException();
        }

        throw new PasswordFileEntryParseException(Joiner.on("\n").join(mParseErrors));
    }

    /**
     * Get the authentication information for the given {@code theURI} and (optionally) {@code theDb}
     * @param theURI the URI for which to find credentials
     * @param theDb the database name
     * @return the authentication information for theURI
     */
    public Optional<PasswordAuthentication> getCredentials(final URI theURI, final String theDb) {
        // when no user name is available, only entries with a specific user name can match
        return getCredentials(theURI, theDb, null);
    }

    /**
     * Get the authentication information for the given {@code theURI} and (optionally) {@code theDb}
     * @param theURI the URI for which to find credentials
     * @param theDb the database name
     * @return the authentication information for theURI
     */
    public Optional<PasswordAuthentication> getCredentials(final String theURI, final String theDb, final String theUser) {
        try {
            return getCredentials(new URI(theURI), theDb, theUser);
        }
        catch (URISyntaxException e) {
            LOGGER.error("Server URL provided to password file was not valid", e);
            // if you don't provide a good URL, well we can't find a good match
            return Optional.absent();
        }
    }

    /**
     * Get the authentication information for the given {@code theURI}, {@code theDb}, and {@code theUser}
     * @param theURI the URI for which to find credentials
     * @param theDb the database name
     * @param theUser the user name
     * @return the authentication information for theURI
     */
    public Optional<PasswordAuthentication> getCredentials(final URI theURI, final String theDb, String theUser) {
        // URI.getHost() is null for URIs with no server part, so such URIs can only match entries
        // whose host is "*".
        String aHost = theURI.getHost();
        // getPort() is -1 when the URI names no port. Parse rejects negative ports, so that -1
        // matches only "*" port entries.
        int aPort = theURI.getPort();

        // find the first entry which matches the URI
        for (PasswordFileEntry aEntry : mEntries) {
            // support wild cards for host name, port, and db
            if ((isWildcard(aEntry.getHostName()) || Objects.equal(aHost, aEntry.getHostName())) &&
                (aEntry.getPort() == PasswordFileEntry.ANY_PORT || aEntry.getPort() == aPort) &&
                (isWildcard(aEntry.getDatabase()) || Objects.equal(theDb, aEntry.getDatabase()))) {
                // A "*" user entry matches only when a user name is given. A named entry matches
                // when no name is given (its own name is used) or when the names are equal. So a
                // "*" entry never reaches getCredentials with a null name.
                if ((isWildcard(aEntry.getUser()) && theUser != null) ||
                    (!isWildcard(aEntry.getUser())) && theUser == null ||
                    (Objects.equal(theUser, aEntry.getUser()))) {
                    // The first matching entry in file order wins, so specific lines must come
                    // before broader wildcard lines.
                    return Optional.of(aEntry.getCredentials(theUser));
                }
            }
        }

        return Optional.absent();
    }

    /**
     * Returns the number of entires in the password file
     * @return the size of the password file
     */
    public int size() {
        return mEntries.size();
    }

    /**
     * Get an iterator for all entries
     * @return an iterator for the {@link PasswordFileEntry entries} in the password file
     */
    Iterator<PasswordFileEntry> iterator() {
        // Read-only view over a list that ImmutableList.builder already made immutable.
        return Iterators.unmodifiableIterator(mEntries.iterator());
    }

    /**
     * A line processor used to parse password file lines
     */
    private static final class EntryReader implements LineProcessor<List<PasswordFileEntry>> {
        /** The entries being parsed */
        private final ImmutableList.Builder<PasswordFileEntry> mBuilder = ImmutableList.builder();

        /** The line number */
        private int mLineNo = 1;

        /** The errors which have occurred */
        private final List<String> mErrors = Lists.newArrayList();

        @Override
        public boolean processLine(String theLine) throws IOException {
            // Every physical line is counted, blank and comment-only ones included, so errors cite
            // 1-based file line numbers. Always returning true keeps reading past bad lines, so
            // all errors are gathered in one pass.
            String aLine = theLine;

            // remove comments if found in the line
            if (aLine.contains("#")) {
                // Everything from the first "#" is dropped before unescaping. So "#" cannot appear
                // in any field, a password included, and a backslash does not protect it.
                aLine = aLine.substring(0, aLine.indexOf("#"));
            }

            aLine = aLine.trim();

            // skip empty lines
            if (aLine.equals("")) {
                mLineNo++;
                return true;
            }

            try {
                // Unescaping must come before parse splits on ":". This way "\:" stays inside its
                // token instead of splitting it.
                mBuilder.add(PasswordFileEntry.parse(unescape(aLine)));
            }
            catch (PasswordFileEntryParseException e) {
                mErrors.add(String.format("Invalid password file entry, line %s: %s", mLineNo, e.getMessage()));
            }

            mLineNo++;

            return true;
        }

        /**
         * Return the errors which occurred while processing the lines
         * @return the errors
         */
        List<String> getErrors() {
            return mErrors;
        }

        @Override
        public List<PasswordFileEntry> getResult() {
            return mBuilder.build();
        }
    }

    /**
     * An entry in the password file
     */
    static final class PasswordFileEntry {
        /** The host name */
        private final String mHostName;

        /** The host's port */
        private final int mPort;

        /** The database name */
        private final String mDatabase;

        /** The user */
        private final String mUser;

        /** The password for the user */
        private final String mPassword;

        /** The port value which matches any port */
        static final int ANY_PORT = -1;

        /**
         * private constructor
         * @param theHostName the host name
         * @param thePort the host port
         * @param theDatabase the database name
         * @param theUser the user name
         * @param thePassword the password
         */
        private PasswordFileEntry(String theHostName, int thePort, String theDatabase, String theUser, String thePassword) {
            mHostName = theHostName;
            mPort = thePort;
            mDatabase = theDatabase;
            mUser = theUser;
            mPassword = thePassword;
        }

        @Override
        public int hashCode() {
            // Hash and equality cover all five fields, password included, so entries differing
            // only in password are distinct.
            return Objects.hashCode(mHostName, mPort, mDatabase, mUser, mPassword);
        }

        @Override
        public boolean equals(Object theObj) {
            if (theObj == null) {
                return false;
            }

            if (theObj == this) {
                return true;
            }

            if (theObj instanceof PasswordFileEntry) {
                PasswordFileEntry aObj = (PasswordFileEntry) theObj;

                return mPort == aObj.mPort &&
                    Objects.equal(mHostName, aObj.mHostName) &&
                    Objects.equal(mDatabase, aObj.mDatabase) &&
                    Objects.equal(mUser, aObj.mUser) &&
                    Objects.equal(mPassword, aObj.mPassword);
            }
            else {
                return false;
            }
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(getClass()).
                add("host", mHostName).
                add("port", mPort).
                add("db", mDatabase).
                add("user", mUser).
                add("passwd", mPassword).
                toString();
        }

        /**
         * Return the host name for the server
         * @return the host name
         */
        String getHostName() {
            return mHostName;
        }

        /**
         * Return the server's port
         * @return the server's port
         */
        int getPort() {
            return mPort;
        }

        /**
         * Return the name of the database
         * @return the name of the database
         */
        String getDatabase() {
            return mDatabase;
        }

        /**
         * Return the user
         * @return the user
         */
        String getUser() {
            return mUser;
        }

        /**
         * Return the password
         * @return the password
         */
        String getPassword() {
            return mPassword;
        }

        /**
         * A "*" user stands for the caller's name, and a null name then throws
         * IllegalStateException. A fresh char array is built from the stored password on every
         * call.
         */
        public PasswordAuthentication getCredentials(String theUser) {
            String aUser = mUser;
            // if the user is the wildcard, then use the passed in user name
            if (isWildcard(mUser)) {
                if (theUser == null) {
                    throw new IllegalStateException();
                }
                else {
                    aUser = theUser;
                }
            }

            return new PasswordAuthentication(aUser, mPassword.toCharArray());
        }

        /**
         * Parse the given entry from a line in the password file
         * @param theLine the line to parse
         * @return the parsed entry
         * @throws com.selrobex.drasator.cli.security.PasswordFile.PasswordFileEntryParseException if there is an error when parsing the line
         */
        private static PasswordFileEntry parse(String theLine) throws PasswordFileEntryParseException {
            // Empty fields are dropped, not kept. For example, "localhost::db:user:pw" reads "db"
            // as the port and fails as an invalid port. Trimming means no field can begin or end
            // with spaces. Tokens after the password are not read.
            Iterator<String> aTokens = Splitter.on(":").omitEmptyStrings().trimResults().split(theLine).iterator();

            // make sure there is an entry
            if (!aTokens.hasNext()) {
                throw PasswordFileEntryParseException.noEntry();
            }

            // next hostname
            String aHostName = redoColons(aTokens.next());

            // make sure we have the port
            if (!aTokens.hasNext()) {
                throw PasswordFileEntryParseException.missingPort();
            }

            String aPortStr = aTokens.next();

            // The user can use the wildcard "*" so that a password entry can match multiple connections at a shot.
            // For example, if you were connecting to a multitude of servers but all had the same password, or different servers
            // on the same host, etc etc etc.  Negative values are rejected as invalid ports.
            int aPort;
            // "*" maps to ANY_PORT (-1), which is why negatives are rejected below. A literal -1
            // would otherwise act as a wildcard.
            if (isWildcard(aPortStr)) {
                aPort = PasswordFileEntry.ANY_PORT;
            }
            else {
                try {
                    // Only negative values are rejected. Values above 65535 are kept as given.
                    aPort = Integer.parseInt(aPortStr);

                    if (aPort < 0) {
                        throw PasswordFileEntryParseException.invalidPort(aPortStr);
                    }
                }
                catch (NumberFormatException e) {
                    throw PasswordFileEntryParseException.invalidPort(aPortStr);
                }
            }

            if (!aTokens.hasNext()) {
                throw PasswordFileEntryParseException.missingDatabase();
            }

            String aDb = redoColons(aTokens.next());

            if (!aTokens.hasNext()) {
                throw PasswordFileEntryParseException.missingUser();
            }

            String aUser = redoColons(aTokens.next());

            if (!aTokens.hasNext()) {
                throw PasswordFileEntryParseException.missingPassword();
            }

            // The wildcard check runs on the token after colons are restored.
            String aPassword = redoColons(aTokens.next());

            // a wildcard password would allow a passwordless connection, so it is rejected
            if (isWildcard(aPassword)) {
                throw PasswordFileEntryParseException.noWildcardPassword();
            }

            return new PasswordFileEntry(aHostName, aPort, aDb, aUser, aPassword);
        }

        public boolean matches(final URL theConnURL, String theDatabase, String theUser) {
            return (isWildcard(mHostName) ||
                mHostName.equals(theConnURL.getHost())) &&
                (theDatabase != null && (isWildcard(mDatabase) || mDatabase.equals(theDatabase))) &&
                (theUser != null && (isWildcard(mUser) || mUser.equals(theUser))) &&
                (-1 == mPort ||
                mPort == theConnURL.getPort());
        }

    }

    /**
     * Return true if the given string is a wildcard character, package protected to aid with unit tests
     * @param theString the string to test
     * @return true if the given string is a wildcard character
     */
    @VisibleForTesting
    static boolean isWildcard(String theString) {
        // Only the exact one-character string "*" counts. null and "**" do not.
        return "*".equals(theString);
    }

    /**
     * Unescape characters in the given string, ie replace any escaped backslash with a single backslash and any
     * escaped colon with a placeholder character. When re-reading the string later, redoColons should be called.
     * @param theString the string to unescape
     * @return the string with the escape characters replaced
     */
    private static String unescape(String theString) {
        StringBuilder aToken = new StringBuilder();
        // Escaped colons become a placeholder so Splitter.on(":") leaves them inside their token.
        // redoColons turns the placeholder back into ":" per token, including any placeholder
        // character that appears literally in the file.
        for (int i = 0; i < theString.length(); i++) {
            char aChar = theString.charAt(i);
            if (aChar == '\\' && i + 1 < theString.length() && (theString.charAt(i + 1) == '\\' || theString.charAt(i + 1) == ':')) {
                i++;
                aToken.append(theString.charAt(i) == ':' ? (char)6 : '\\');
            }
            else {
                aToken.append(aChar);
            }
        }

        return aToken.toString();
    }

    /**
     * Replace the placeholder character back with ":"
     * @param theString the string to replace the character in
     * @return the string with character replacement
     */
    private static String redoColons(String theString) {
        return theString.replace(String.valueOf((char)6), ":");
    }

    /**
     * An exception which is thrown when a parsing issues occurs when attempting to read a password file entry
     */
    public static final class PasswordFileEntryParseException extends Exception {

        private PasswordFileEntryParseException(String theMsg) {
            super(theMsg);
        }

        public static PasswordFileEntryParseException noEntry() {
            return new PasswordFileEntryParseException("No entry found");
        }

        public static PasswordFileEntryParseException missingPort() {
            return new PasswordFileEntryParseException("Port number is missing");
        }

        public static PasswordFileEntryParseException invalidPort(String thePort) {
            return new PasswordFileEntryParseException(String.format("Invalid port: %s is not a number", thePort));
        }

        public static PasswordFileEntryParseException missingDatabase() {
            return new PasswordFileEntryParseException("Database name is missing");
        }

        public static PasswordFileEntryParseException missingUser() {
            return new PasswordFileEntryParseException("Username is missing");
        }

        public static PasswordFileEntryParseException missingPassword() {
            return new PasswordFileEntryParseException("Password is missing");
        }

        public static PasswordFileEntryParseException noWildcardPassword() {
            return new PasswordFileEntryParseException("Password cannot be a wildcard");
        }

        public static PasswordFileEntryParseException unexpectedToken(String theToken) {
            return new PasswordFileEntryParseException(String.format("Unexpected separator token, : expected but %s found.", theToken));
        }
    }
}
