/*
 * Connects a named, configured data source to a Cassandra keyspace and hands its driver session to
 * callers. The nested factory builds instances either from Properties or from RDF statements, and
 * each attempt runs the private constructor. For an available source, the constructor requires a
 * keyspace, builds a Cluster from the contact points and credentials, then opens a session. When
 * construction throws, the factory may instead return an unavailable instance whose keyspace,
 * cluster and session are all null. close() releases the session and then the cluster.
 */
package com.selrobex.drasator.virtual.vega.cassandra;

import static com.selrobex.drasator.virtual.vega.cassandra.CassandraOptions.CASSANDRA_CONTACT_POINT;
import static com.selrobex.drasator.virtual.vega.cassandra.CassandraOptions.CASSANDRA_KEYSPACE;
import static com.selrobex.drasator.virtual.vega.cassandra.CassandraOptions.CASSANDRA_PASSWORD;
import static com.selrobex.drasator.virtual.vega.cassandra.CassandraOptions.CASSANDRA_PORT;
import static com.selrobex.drasator.virtual.vega.cassandra.CassandraOptions.CASSANDRA_USERNAME;
import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;
import static java.lang.Integer.parseInt;

import com.selrobex.drasator.security.PasswordFile;
import com.selrobex.drasator.spi.annotations.Nullable;
import com.selrobex.drasator.virtual.api.VirtualGraphOptions;
import com.selrobex.drasator.virtual.rdfio.StatementsIndex;
import com.selrobex.drasator.virtual.rdfio.ToRdf;
import com.selrobex.drasator.virtual.vega.AbstractDataSource;
import com.selrobex.drasator.virtual.vega.DataSourceFactory;
import com.datastax.driver.core.Cluster;
import com.datastax.driver.core.Session;
import com.datastax.driver.core.exceptions.NoHostAvailableException;
import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.drasator.stark.IRI;
import com.drasator.stark.Values;

import java.net.PasswordAuthentication;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CassandraDataSource extends AbstractDataSource {
    private static final Logger LOGGER = LoggerFactory.getLogger(CassandraDataSource.class);

    /**
     * Vocabulary for the RDF form of this source; TYPE is what both the factory and getType
     * report.
     */
    public static class Vocab {
        public static final String NS = "http://system.drasator.com/registry/cassandraDataSource/";

        public static final IRI TYPE = Values.iri("http://system.drasator.com/registry/", "CassandraDataSource");
    }

    public static class CassandraDataSourceFactory implements DataSourceFactory {
        @Nullable
        private final PasswordFile mPwdFile;

        /**
         * Without an injected password file, credentials come only from the username and password
         * options.
         */
        public CassandraDataSourceFactory() {
            this.mPwdFile = null;
        }

        @Inject
        public CassandraDataSourceFactory(@Named("service.pwdfile") PasswordFile thePwdFile) {
            this.mPwdFile = thePwdFile;
        }

        @Override
        public IRI loadsEntitiesOfType() {
            return Vocab.TYPE;
        }

        @Override
        public boolean canCreate(Properties options) {
            // Only the presence of the contact point decides; a missing keyspace is caught later
            // by the constructor.
            return options.containsKey(CASSANDRA_CONTACT_POINT);
        }

        /**
         * Rebuilds the source with available set to false and no password file, so the constructor
         * skips connecting entirely.
         */
        public static CassandraDataSource createUnavailable(Prototype prototype, RuntimeException e) {
            LOGGER.warn("Failed to initialize Cassandra data source " + prototype.name + ". Marking unavailable.", e);
            return new CassandraDataSource(
                    prototype.name, prototype.options, prototype.sharable, false, null);
        }

        @Override
        public CassandraDataSource create(String name, Properties options, boolean sharable) {
            try {
                return new CassandraDataSource(name, options, sharable, true, mPwdFile);
            } catch (RuntimeException e) {
                // Any construction failure, such as a non-numeric port or unreachable hosts,
                // becomes an unavailable source only when the options allow it; otherwise it
                // propagates.
                if (VirtualGraphOptions.isAllowUnavailable(options)) {
                    return createUnavailable(new Prototype(name, sharable, false, options), e);
                }
                throw e;
            }
        }

        @Override
        public CassandraDataSource fromRdf(IRI entityName, StatementsIndex statements, Set<ToRdf> deps) {
            // RDF-loaded sources take no dependencies. Unlike create, any failure here yields an
            // unavailable source regardless of the allow-unavailable option, and a prototype
            // stored as unavailable stays unconnected.
            checkArgument(deps.isEmpty());
            Prototype prototype = Prototype.fromRdf(entityName, statements);
            try {
                return new CassandraDataSource(prototype.name, prototype.options, prototype.sharable, prototype.available, mPwdFile);
            } catch (RuntimeException e) {
                return createUnavailable(prototype, e);
            }
        }
    }

    static final String CASSANDRA_DEFAULT_PORT = "9042";

    private final Session mSession;
    private final Cluster mCluster;
    private final String mKeyspaceName;

    private CassandraDataSource(String name, Properties options, boolean sharable, boolean available, PasswordFile pwdFile) {
        super(name, options, sharable, available);

        if (available) {
            mKeyspaceName = checkNotNull(options.getProperty(CASSANDRA_KEYSPACE), "Keyspace must be provided");
            mCluster = resolveCreds(options, mKeyspaceName, pwdFile);
            try {
                // If opening the session fails, the already built cluster is closed before
                // rethrowing, since the half-built instance is never returned and nothing else
                // could close it.
                mSession = connect(mKeyspaceName);
            } catch (RuntimeException e) {
                mCluster.close();
                throw e;
            }
        } else {
            mKeyspaceName = null;
            mCluster = null;
            mSession = null;
        }
    }

    private Session connect(String keyspaceName) {
        try {
            return mCluster.connect(keyspaceName);
        } catch (NoHostAvailableException e) {
            // Each per-host error in the exception's map is attached as a suppressed exception, so
            // the rethrown failure shows why those hosts were rejected.
            e.getErrors().values().forEach(e::addSuppressed);
            throw e;
        }
    }

    private Cluster resolveCreds(Properties props, String keyspaceName, PasswordFile pwdFile) {
        String contactPoint = props.getProperty(CASSANDRA_CONTACT_POINT);
        // A missing port falls back to 9042; a non-numeric value throws NumberFormatException.
        int port = parseInt(props.getProperty(CASSANDRA_PORT, CASSANDRA_DEFAULT_PORT));
        String username = props.getProperty(CASSANDRA_USERNAME);
        String password = props.getProperty(CASSANDRA_PASSWORD);

        if (contactPoint == null) {
            throw new IllegalArgumentException("Properties file is missing required " + CASSANDRA_CONTACT_POINT + " property");
        }

        // The password file is consulted only when a file exists and the options lack a username
        // or password. The lookup uses the first contact point ("h1,h2" yields "h1") plus the
        // port, keyspace and any given username. Without a match, the option values, possibly
        // null, are used as they are.
        if (pwdFile != null && (username == null || password == null)) {
            String hostname = contactPoint.split(",")[0];
            final Optional<PasswordAuthentication> pwdFileCreds = pwdFile.getCredentials(hostname, port, keyspaceName, username);
            if (pwdFileCreds.isPresent()) {
                username = pwdFileCreds.get().getUserName();
                password = new String(pwdFileCreds.get().getPassword());
            }
        }

        return Cluster.builder()
                .addContactPoints(contactPoint.split(","))
                .withPort(port)
                .withCredentials(username, password)
                .build();
    }

    /**
     * Get a connection to the Cassandra database.
     *
     * @return the connection.
     */
    Session getCassandraSession() {
        return mSession;
    }

    public String getKeyspaceName() {
        return mKeyspaceName;
    }

    @Override
    public void close() throws Exception {
        super.close();

        // The cluster is closed in finally so that a failure while closing the session still
        // releases it.
        try {
            if (mSession != null) {
                mSession.close();
            }
        } finally {
            if (mCluster != null) {
                mCluster.close();
            }
        }
    }

    @Override
    public IRI getType() {
        return Vocab.TYPE;
    }

    public Session getConnection() {
        return getConnection(Session.class);
    }

    @Override
    public <T> T getConnection(Class<T> clazz) {
        // Returns the session cast to the requested type; for an unavailable source this is null.
        return clazz.cast(mSession);
    }
}
