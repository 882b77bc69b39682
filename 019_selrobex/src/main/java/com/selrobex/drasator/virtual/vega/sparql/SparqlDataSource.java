/*
 * Describes a SPARQL endpoint as a data source. On creation it checks the endpoint address, works
 * out credentials, probes the endpoint and builds the SparqlClient that other code fetches through
 * getConnection. A source marked unavailable skips all of that and holds no client. The nested
 * factory builds sources from options or from stored RDF, and when construction throws it may fall
 * back to an unavailable source after logging the error.
 */
package com.selrobex.drasator.virtual.vega.sparql;

import com.selrobex.common.base.Pair;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.plan.eval.service.SPARQLService;
import com.selrobex.drasator.security.PasswordFile;
import com.selrobex.drasator.spi.annotations.Nullable;
import com.selrobex.drasator.virtual.api.VirtualGraphOptions;
import com.selrobex.drasator.virtual.rdfio.StatementsIndex;
import com.selrobex.drasator.virtual.rdfio.ToRdf;
import com.selrobex.drasator.virtual.vega.AbstractDataSource;
import com.selrobex.drasator.virtual.vega.DataSourceFactory;
import com.google.common.base.Preconditions;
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

import static com.selrobex.drasator.virtual.vega.sparql.SparqlVirtualGraphOptions.SPARQL_GRAPHNAME;
import static com.selrobex.drasator.virtual.vega.sparql.SparqlVirtualGraphOptions.SPARQL_PASSWORD;
import static com.selrobex.drasator.virtual.vega.sparql.SparqlVirtualGraphOptions.SPARQL_URL;
import static com.selrobex.drasator.virtual.vega.sparql.SparqlVirtualGraphOptions.SPARQL_USERNAME;

public class SparqlDataSource extends AbstractDataSource {

    private static final Logger LOGGER = LoggerFactory.getLogger(SparqlDataSource.class);

    private final SparqlClient mSparqlClient;

    private SparqlDataSource(String name, Properties options, boolean sharable, boolean available, PasswordFile pwdFile) {
        super(name, options, sharable, available);

        // Only an available source validates options and contacts the endpoint. A failure here
        // throws a RuntimeException, which the factory may turn into an unavailable source.
        if (available) {
            String connString = options.getProperty(SPARQL_URL);
            // The address must end in /query in any letter case, which also guarantees that
            // SparqlClient finds that segment to strip.
            Preconditions.checkArgument(connString != null && connString.toLowerCase().endsWith("/query"),
                                        "Valid SPARQL query service endpoint required, Example: %s = http://host:port/db/query",
                                        SPARQL_URL);

            final Pair<String, String> creds = determineCredentials(connString, pwdFile,
                                                                    options.getProperty(SPARQL_USERNAME),
                                                                    options.getProperty(SPARQL_PASSWORD));
            String username = creds.first();
            String password = creds.second();

            // Contacts the endpoint with the chosen credentials, and a false result aborts
            // creation.
            if (!SPARQLService.SparqlHttpRequest.validSparqlEndpoint(connString, username, password)) {
                throw new DrasatorException("Error connecting to SPARQL Virtual Graph source url: " + connString);
            }

            // The statistics and export queries are scoped to this named graph. A missing value
            // throws NullPointerException with this message.
            String sparqlGraphName = Preconditions.checkNotNull(options.getProperty(SPARQL_GRAPHNAME),
                                                                "SPARQL graph name required. Example: %s = http://example/my_named_graph",
                                                                SPARQL_GRAPHNAME);

            mSparqlClient = new SparqlClient(connString, username, password, sparqlGraphName);
        } else {
            // Unavailable sources keep a null client, so getConnection returns null for them.
            mSparqlClient = null;
        }
    }

    /**
     * Determine the username/password to use when connecting to the SPARQL endpoint.
     */
    private static Pair<String, String> determineCredentials(String theConnString,
                                                             PasswordFile pwdFile,
                                                             String propsUsername,
                                                             String propsPassword) {
        // check props first, if both provided use them
        if (propsUsername != null && propsUsername.length() > 0 && propsPassword != null && propsPassword.length() > 0) {
            return Pair.create(propsUsername, propsPassword);
        }

        // Otherwise the password file is consulted, keyed by the address and the configured
        // username, which may be null or empty.
        if (pwdFile != null) {
            Optional<PasswordAuthentication> pwdFileCreds = pwdFile.getCredentials(theConnString, null, propsUsername);
            if (pwdFileCreds.isPresent()) {
                // The password file's username is used in place of the configured one.
                return Pair.create(pwdFileCreds.get().getUserName(), new String(pwdFileCreds.get().getPassword()));
            }
        }

        // Fall back on props containing the username and not a password
        return Pair.create(propsUsername, null);
    }

    @Override
    public <T> T getConnection(Class<T> clazz) {
        // Returns the client cast to the requested type. A type other than SparqlClient or one of
        // its supertypes throws ClassCastException, unless the client is null.
        return clazz.cast(mSparqlClient);
    }

    public SparqlClient getConnection() {
        return getConnection(SparqlClient.class);
    }

    @Override
    public IRI getType() {
        return Vocab.TYPE;
    }

    public static class Vocab {
        public static final String NS = "http://system.drasator.com/registry/sparqlDataSource/";

        public static final IRI TYPE = Values.iri("http://system.drasator.com/registry/", "SparqlDataSource");
    }

    public static class SparqlDataSourceFactory implements DataSourceFactory {

        /**
         * May be null, in which case credentials come only from the options.
         */
        @Nullable
        private final PasswordFile mPwdFile;

        @Inject
        public SparqlDataSourceFactory(@Named( "service.pwdfile" ) PasswordFile thePwdFile) {
            mPwdFile = thePwdFile;
        }

        public IRI loadsEntitiesOfType() {
            return Vocab.TYPE;
        }

        @Override
        public boolean canCreate(Properties options) {
            // Accepts any options that contain an endpoint key. The key's value is only checked
            // when the source is built.
            return options.containsKey(SPARQL_URL);
        }

        /**
         * Builds a source with available set to false and no password file, so the constructor
         * skips validation and the endpoint check.
         */
        public static SparqlDataSource createUnavailable(Prototype prototype, RuntimeException e) {
            LOGGER.warn("Failed to initialize Sparql data source " + prototype.name + ". Marking unavailable.", e);
            return new SparqlDataSource(prototype.name, prototype.options, prototype.sharable, false, null);
        }

        @Override
        public SparqlDataSource create(String name, Properties options, boolean sharable) {
            try {
                return new SparqlDataSource(name, options, sharable, true, mPwdFile);
            }
            catch (RuntimeException e) {
                // Falls back only when the options allow unavailable sources; otherwise the
                // original exception propagates.
                if (VirtualGraphOptions.isAllowUnavailable(options)) {
                    return createUnavailable(new Prototype(name, sharable, false, options), e);
                }
                else {
                    throw e;
                }
            }
        }

        @Override
        public SparqlDataSource fromRdf(IRI entityName, StatementsIndex statements, Set<ToRdf> deps) {
            // SPARQL sources depend on no other entities, so a non-empty dependency set is
            // rejected with IllegalArgumentException.
            Preconditions.checkArgument(deps.isEmpty());
            Prototype prototype = Prototype.fromRdf(entityName, statements);
            try {
                // A failure here always yields an unavailable source, unlike create, which checks
                // the allow-unavailable option first.
                return new SparqlDataSource(prototype.name, prototype.options, prototype.sharable, prototype.available, mPwdFile);
            }
            catch (RuntimeException e) {
                return createUnavailable(prototype, e);
            }
        }
    }
}
