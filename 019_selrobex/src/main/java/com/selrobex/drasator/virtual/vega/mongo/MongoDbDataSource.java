/*
 * Wraps a MongoDB connection as a virtual-graph data source. When marked available, the
 * constructor resolves credentials for the "mongodb.uri" option and opens a client. It then
 * selects the database named in the URI, reads unique-key sets from the options and runs buildInfo
 * to decide whether $expr can be used. Credential lookup first tries the hosts parsed from the raw
 * URI text, then the hosts the driver parsed, and splices the first password-file match into the
 * URI. The nested factory builds instances from options or RDF, and may fall back to an
 * unavailable instance whose client, database and keys are null.
 */
package com.selrobex.drasator.virtual.vega.mongo;

import com.selrobex.common.base.Pair;
import com.selrobex.drasator.security.PasswordFile;
import com.selrobex.drasator.spi.annotations.Nullable;
import com.selrobex.drasator.virtual.api.DataSourceOptions;
import com.selrobex.drasator.virtual.api.VirtualGraphOptions;
import com.selrobex.drasator.virtual.rdfio.StatementsIndex;
import com.selrobex.drasator.virtual.rdfio.ToRdf;
import com.selrobex.drasator.virtual.vega.AbstractDataSource;
import com.selrobex.drasator.virtual.vega.DataSourceFactory;
import com.google.common.base.Preconditions;
import com.google.common.net.UrlEscapers;
import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.mongodb.MongoClient;
import com.mongodb.MongoClientURI;
import com.mongodb.client.MongoDatabase;
import com.drasator.stark.IRI;
import com.drasator.stark.Values;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.bson.Document;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MongoDbDataSource extends AbstractDataSource {

    private static final Logger LOGGER = LoggerFactory.getLogger(MongoDbDataSource.class);
    /**
     * Group 1 runs greedily up to the last "]" that is followed by a dot, and group 2 is the rest;
     * "orders.[items].sku" gives ("orders.[items]", "sku"), while a key with no bracketed part
     * such as "orders.id" does not match.
     */
    private static final Pattern QUALIFIED_KEY_PATTERN = Pattern.compile("(.+\\.\\[.*\\])\\.(.+)");
    private static final Pattern URI_HOST_PORT_PATTERN = Pattern.compile("(.*://)(.*@)?(.*?)(/.*)?");
    /**
     * Group 1 is the user name and group 2 keeps the leading colon of the password; only word
     * characters match, otherwise both are reported as null.
     */
    private static final Pattern URI_USERNAME_PASSWORD_PATTERN = Pattern.compile(".*://(\\w+)(:\\w+)?@.*");
    private static final String MONGODB_DEFAULT_PORT = "27017";

    /**
     * The mongo client
     */
    private final MongoClient mMongoClient;

    /**
     * The mongo database
     */
    private final MongoDatabase mMongoDatabase;

    /**
     * True if the $expr operator is available (mongo >= 3.6)
     */
    private final boolean mSupportsExpr;

    /**
     * The table-unique keys
     */
    private final Map<String, Set<Set<String>>> mUniqueKeys;

    /**
     * Connection setup runs only for available sources; a RuntimeException from database lookup,
     * key parsing or the buildInfo command closes the already opened client before propagating, so
     * the caller never holds a half-built instance.
     */
    private MongoDbDataSource(final String name, final Properties theOptions, final boolean theSharable, final boolean theAvailable, PasswordFile theBasicUserPass) {
        super(name, theOptions, theSharable, theAvailable);

        if (theAvailable) {
            MongoClientURI clientUri = resolveCreds(theOptions.getProperty("mongodb.uri"), theBasicUserPass);
            mMongoClient = new MongoClient(clientUri);
            try {
                mMongoDatabase = mMongoClient.getDatabase(clientUri.getDatabase());
                mUniqueKeys = DataSourceOptions.getUniqueKeySets(theOptions, MongoDbDataSource::splitTableColumn);
                mSupportsExpr = versionSupportsExpr(getVersion());
            }
            catch (RuntimeException e) {
                mMongoClient.close();
                throw e;
            }
        }
        else {
            // Unavailable sources open nothing, so getConnection yields null and close skips the
            // client.
            mMongoClient = null;
            mMongoDatabase = null;
            mUniqueKeys = null;
            mSupportsExpr = false;
        }
    }

    /**
     * Used by DataSourceOptions to turn each qualified key into an (unwind path, field) pair; see
     * the pattern above for a worked split.
     */
    private static Pair<String, String> splitTableColumn(String qualifiedKeyName) {
        Matcher matcher = QUALIFIED_KEY_PATTERN.matcher(qualifiedKeyName);
        if (!matcher.matches())
            throw new IllegalArgumentException("Illegal key format. Expected: collection.[optionalArrays].element.optionalChildElements");
        String unwind = matcher.group(1);
        String field = matcher.group(2);
        return Pair.create(unwind, field);
    }

    /**
     * Returns the URI unchanged unless a password file is given and the URI lacks a full
     * user:password pair; otherwise each candidate host:port is looked up with the URI's database
     * and user name, and the first hit wins.
     */
    private MongoClientURI resolveCreds(String propsFileUri, PasswordFile pwdFile) {
        String[][] hostnamesAndPortsFromProps = parseHostnamesAndPorts(propsFileUri);
        LOGGER.trace("hostnamesAndPortsFromProps: {}", Arrays.deepToString(hostnamesAndPortsFromProps));
        // uri could not be parsed into hosts
        if (hostnamesAndPortsFromProps == null) {
            // A URI without "://" fails the host pattern and is handed to the driver as is.
            return new MongoClientURI(propsFileUri);
        }

        String[] usernameAndPassword = extractCreds(propsFileUri);
        String username = usernameAndPassword[0];
        String password = usernameAndPassword[1];

        // pwdFile is null or creds are already provided in the uri
        if (pwdFile == null || (username != null && password != null)) {
            return new MongoClientURI(propsFileUri);
        }

        // Everything up to the last "@" after the scheme is dropped so the driver can parse hosts
        // and database without credentials.
        MongoClientURI clientUri = new MongoClientURI(propsFileUri.replaceAll("://.*@", "://"));
        LOGGER.trace("pwdFile size: {}", pwdFile.size());
        String database = clientUri.getDatabase();
        LOGGER.trace("database: {}", database);

        for (String[] hostnameAndPort : hostnamesAndPortsFromProps) {
            LOGGER.trace("hostnameAndPort: {}", Arrays.toString(hostnameAndPort));
            Optional<MongoClientURI> optional = passwordFileLookup(propsFileUri, pwdFile, database, username, hostnameAndPort);
            if (optional.isPresent()) {
                LOGGER.debug("user credentials from password file for {}", hostnameAndPort[0]);
                return optional.get();
            }
        }
        LOGGER.trace("No credentials found for uri from props, trying hosts returned from clientUri");
        // end try to get from hostnames or ips found in properties
        // try with hostnames from the clientUri
        List<String> hosts = clientUri.getHosts();
        for (String host : hosts) {
            String[] hostnameAndPort = splitHostnameAndPort(host);
            LOGGER.trace("hostnameAndPort: {}", Arrays.toString(hostnameAndPort));
            Optional<MongoClientURI> optional = passwordFileLookup(propsFileUri, pwdFile, database, username, hostnameAndPort);
            if (optional.isPresent()) {
                LOGGER.debug("user credentials from password file for {}", hostnameAndPort[0]);
                return optional.get();
            }
        }

        // No password-file entry matched any host, so the original URI, including any partial
        // credentials, is used.
        return new MongoClientURI(propsFileUri);
    }

    /**
     * The port string goes through Integer.valueOf, so a non-numeric port throws
     * NumberFormatException. The found name and password are form-escaped and replace "://" plus
     * any existing userinfo. quoteReplacement keeps "$" or "\" in a password literal.
     */
    private Optional<MongoClientURI> passwordFileLookup(String propsFileUri, PasswordFile theBasicUserPass, String database, String username, String[] hostnameAndPort) {
        return theBasicUserPass.getCredentials(
                hostnameAndPort[0],
                Integer.valueOf(hostnameAndPort[1]),
                database,
                username)
            .map(creds -> String.format("://%s:%s@",
                    UrlEscapers.urlFormParameterEscaper().escape(creds.getUserName()),
                    UrlEscapers.urlFormParameterEscaper().escape(new String(creds.getPassword()))))
            .map(replacement -> propsFileUri.replaceAll("://(.*@)?", Matcher.quoteReplacement(replacement)))
            .map(MongoClientURI::new);
    }

    /**
     * "h1:27018,h2" yields [["h1","27018"],["h2","27017"]]; returns null when the URI has no
     * "://".
     */
    private String[][] parseHostnamesAndPorts(String propsFileUri) {
        Matcher matcher = URI_HOST_PORT_PATTERN.matcher(propsFileUri);
        if (matcher.matches()) {
            String[] hostnamesAndPorts = matcher.group(3).split(",");
            return Arrays.stream(hostnamesAndPorts)
                    .map(this::splitHostnameAndPort)
                    .collect(Collectors.toList())
                    .toArray(new String[0][0]);
        }
        return null;
    }

    /**
     * A host with no colon gets the default port; with more colons every piece is kept and callers
     * read only the first two.
     */
    private String[] splitHostnameAndPort(String hostnameAndPort) {
        String[] split = hostnameAndPort.split(":");
        return split.length == 1 ? new String[] {split[0], MONGODB_DEFAULT_PORT} : split;
    }

    private String[] extractCreds(String uri) {
        Matcher matcher = URI_USERNAME_PASSWORD_PATTERN.matcher(uri);
        if (matcher.matches()){
            return new String[] {matcher.group(1), matcher.group(2)};
        }
        return new String[] { null, null};
    }

    /**
     * Get the version of MongoDB
     */
    private List<Integer> getVersion() {
        // buildInfo reports versionArray as numeric components, major first, which
        // versionSupportsExpr reads by index.
        Document result = mMongoDatabase.runCommand(new Document("buildInfo", 1));
        return (List<Integer>) result.get("versionArray");
    }

    /**
     * Returns true if this version of mongo supports the `$expr` operator (v3.6 or later)
     *
     * @param version The version number of mongodb
     * @return True if supported
     */
    private boolean versionSupportsExpr(List<Integer> version) {
        // [3,4,...] gives false, [3,6,...] and [4,0,...] give true.
        return version.get(0) > 3 || (version.get(0) == 3 && version.get(1) >= 6);
    }

    /**
     * @return True if the MongoDB version supports $expr operator
     */
    public boolean supportsExpr() {
        return mSupportsExpr;
    }

    /**
     * Returns per-table unique keys.
     *
     * Keys are specified as qualified column names, e.g., collection.[optionalArrays].element.
     * The first component  names the collection, and the rest denote the element in the object.
     *
     * @return Mapping from table names to unique keys in the table
     */
    public Map<String, Set<Set<String>>> getUniqueKeys() {
        return mUniqueKeys;
    }

    @Override
    public void close() throws Exception {
        // The base class is closed first; the client exists only for available instances.
        super.close();
        if (mMongoClient != null) {
            mMongoClient.close();
        }
    }

    public MongoDatabase getConnection() {
        return getConnection(MongoDatabase.class);
    }

    @Override
    public <T> T getConnection(final Class<T> theClass) {
        // Throws ClassCastException when the requested type cannot hold a MongoDatabase; an
        // unavailable instance returns null for any type.
        return theClass.cast(mMongoDatabase);
    }

    @Override
    public IRI getType() {
        return Vocab.TYPE;
    }


    public static class Vocab {
        public static final String NS = "http://system.drasator.com/registry/mongoDbDataSource/";
        public static final IRI TYPE = Values.iri("http://system.drasator.com/registry/", "MongoDbDataSource");
    }


    /**
     * Guice uses the injected constructor with the named password file; the no-argument one leaves
     * it null, so credentials come only from the URI.
     */
    public static class MongoDbDataSourceFactory implements DataSourceFactory {

        @Nullable
        private final PasswordFile mPwdFile;

        public MongoDbDataSourceFactory() {
            mPwdFile = null;
        }

        @Inject
        public MongoDbDataSourceFactory(@Named("service.pwdfile") PasswordFile thePwdFile) {
            mPwdFile = thePwdFile;
        }

        @Override
        public IRI loadsEntitiesOfType() {
            return MongoDbDataSource.Vocab.TYPE;
        }

        @Override
        public boolean canCreate(final Properties theOptions) {
            // Only the presence of the key is checked; the URI itself is validated when the source
            // is created.
            return theOptions.containsKey("mongodb.uri");
        }

        /**
         * Builds with available set to false, so no client is opened and this call cannot fail on
         * connection.
         */
        public static MongoDbDataSource createUnavailable(final Prototype theResult, final RuntimeException e) {
            LOGGER.warn("Failed to initialize MongoDB data source " + theResult.name + ". Marking unavailable.", e);
            return new MongoDbDataSource(theResult.name, theResult.options, theResult.sharable, false, null);
        }

        @Override
        public MongoDbDataSource create(final String theName, final Properties theOptions, final boolean theIsSharable) {
            try {
                return new MongoDbDataSource(theName, theOptions, theIsSharable, true, mPwdFile);
            }
            catch (RuntimeException e) {
                // Falling back to an unavailable source happens only when the options allow it;
                // otherwise the failure reaches the caller.
                if (VirtualGraphOptions.isAllowUnavailable(theOptions)) {
                    return createUnavailable(new DataSourceFactory.Prototype(theName, theIsSharable, false, theOptions), e);
                }
                else {
                    throw e;
                }
            }
        }

        @Override
        public MongoDbDataSource fromRdf(final IRI theEntityName, final StatementsIndex theRepr, final Set<ToRdf> theDependencies) {
            // Unlike create, any construction failure here always becomes an unavailable source,
            // whatever the options say.
            Preconditions.checkArgument(theDependencies.isEmpty());
            final Prototype result = Prototype.fromRdf(theEntityName, theRepr);
            try {
                return new MongoDbDataSource(result.name, result.options, result.sharable, result.available, mPwdFile);
            }
            catch (RuntimeException e) {
                return createUnavailable(result, e);
            }
        }
    }

}
