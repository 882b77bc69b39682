/*
 * Serves HTTP endpoints under "{db}/vcs" that work on a database's version history: read-only
 * queries over that history, attaching a message to a transaction, creating and deleting tags, and
 * reverting from one version to another. Each handler opens a connection with try-with-resources,
 * unwraps it as a ConnectableVersioningConnection, and throws DrasatorException when that view is
 * absent, then delegates to the connection's VersioningDb. The tag and revert handlers read a CSV
 * request body through parseCSVToList, which flattens every record into one token list, so each
 * argument is picked by its position in that list.
 */
package com.selrobex.drasator.protocols.http.versioning.server;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.db.DatabaseConnection;
import com.selrobex.drasator.protocols.http.HTTPProtocolConsts;
import com.selrobex.drasator.protocols.http.server.KernelHttpService;
import com.selrobex.drasator.protocols.http.server.ProtocolUtils;
import com.selrobex.drasator.query.Query;
import com.selrobex.drasator.query.UpdateQuery;
import com.selrobex.drasator.versioning.ConnectableVersioningConnection;
import com.selrobex.drasator.versioning.VersioningDb;
import com.google.common.collect.Lists;
import com.opencsv.CSVReader;
import com.opencsv.exceptions.CsvValidationException;
import com.drasator.common.undertow.HttpServerExchanges;
import com.drasator.http.server.undertow.HttpServiceLoader;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.Values;

import io.undertow.server.HttpServerExchange;
import io.undertow.util.StatusCodes;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nonnull;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;

/**
 * A class providing the service available over the HTTP protocol related to commit history.
 */
@Path("{db}/" + VersioningHttpService.VERSIONS)
public final class VersioningHttpService extends KernelHttpService implements HTTPProtocolConsts {

	public static final String VERSIONS = "vcs";
    public static final String COMMIT = "commit_msg";
    public static final String TAG = "tags";
    public static final String CREATE = "create";
    public static final String DELETE = "delete";
    public static final String REVERT = "revert";

    public VersioningHttpService(HttpServiceLoader.ServerContext theContext) {
        super(theContext);
    }

    @Nonnull
    public String name() {
        return "Versioning";
    }

    @GET
    @Path("query")
    @Produces({ "application/sparql-results+xml", "application/sparql-results+json",
                "application/x-binary-rdf-results-table", "text/boolean", "text/csv", "text/tsv",
                "text/tab-separated-values", "text/turtle", "application/x-turtle", "application/rdf+xml",
                "application/n-triples", "text/plain", "application/ld+json", "text/n3", "application/trig",
                "application/x-trig", "application/trix", "application/n-quads", "text/x-nquads" })
    private void get(HttpServerExchange theExchange) {
        // GET and POST on "query" share one implementation; where the query text comes from in the
        // request is left to ProtocolUtils.parseQuery.
        executeQuery(theExchange);
    }

    @POST
    @Path("query")
    @Consumes({ "application/x-www-form-urlencoded", "application/sparql-query" })
    @Produces({ "application/sparql-results+xml", "application/sparql-results+json",
                "application/x-binary-rdf-results-table", "text/boolean", "text/csv", "text/tsv",
                "text/tab-separated-values", "text/turtle", "application/x-turtle", "application/rdf+xml",
                "application/n-triples", "text/plain", "application/ld+json", "text/n3", "application/trig",
                "application/x-trig", "application/trix", "application/n-quads", "text/x-nquads" })
    private void post(HttpServerExchange theExchange) {
        executeQuery(theExchange);
    }

    private void executeQuery(HttpServerExchange theExchange) {
        try (DatabaseConnection aConn = openConnection(theExchange, true)) {
            ConnectableVersioningConnection aVersioningConn = aConn.as(ConnectableVersioningConnection.class)
                                                          .orElse(null);

            if (aVersioningConn == null) {
                throw new DrasatorException("Cannot query version history, versioning is not enabled for this database");
            }

            // The query is built with the query factory of the versioning database, not with the
            // plain connection.
            Query aParseQuery = ProtocolUtils.parseQuery(theExchange, aVersioningConn.getVersioningDb().getQueryFactory()::createQuery);
            // Update queries are refused here with IllegalArgumentException, so only read queries
            // reach executeReadQuery.
            if (aParseQuery instanceof UpdateQuery) {
                aParseQuery.explain();
                throw new IllegalArgumentException("Cannot execute update query on read endpoint");
            }
            ProtocolUtils.executeReadQuery(theExchange, aParseQuery);
        }
    }

    @POST
    @Path("{txid}/" + COMMIT)
    public void commitMessage(HttpServerExchange theExchange) {
        try (DatabaseConnection aConn = openConnection(theExchange, true)) {
            ConnectableVersioningConnection aVersioningConn = aConn.as(ConnectableVersioningConnection.class)
                                                                   .orElse(null);

            if (aVersioningConn == null) {
                throw new DrasatorException("Cannot query version history, versioning is not enabled for this database");
            }

            // The whole request body, read as a string, becomes the commit message, and the "txid"
            // path segment must parse as a UUID; a malformed id makes UUID.fromString throw before
            // any message is stored.
            String aCommitMsg = HttpServerExchanges.Requests.toString(theExchange);
            UUID aTxId = UUID.fromString(ProtocolUtils.requiredParameter(theExchange, "txid"));
            aVersioningConn.getVersioningDb().setCommitMessage(aTxId, aCommitMsg);
            // Success is reported as 200 with no response body.
            theExchange.setStatusCode(StatusCodes.OK);
            theExchange.endExchange();
        }
    }

    @POST
    @Path(TAG + "/" + CREATE)
    public void createTag(HttpServerExchange theExchange) throws IOException {
        try (DatabaseConnection aConn = openConnection(theExchange, true)) {
            ConnectableVersioningConnection aVersioningConn = aConn.as(ConnectableVersioningConnection.class)
                                                                   .orElse(null);

            if (aVersioningConn == null) {
                throw new DrasatorException("Cannot query version history, versioning is not enabled for this database");
            }

            // Undertow requires blocking mode before getInputStream can be read synchronously on
            // this thread, so this must come before parseCSVToList.
            theExchange.startBlocking();

            // The body holds a version IRI followed by a tag name; a body of "urn:v1,release"
            // yields ["urn:v1", "release"]. Fewer than two tokens makes get(1) throw
            // IndexOutOfBoundsException, and any tokens after the second are ignored.
            List<String> aTokens = parseCSVToList(theExchange.getInputStream(), HttpServerExchanges.Requests.charset(theExchange));

            IRI aVersion = Values.iri(aTokens.get(0));
            Literal aTag = Values.literal(aTokens.get(1));
            aVersioningConn.getVersioningDb().createTag(aVersion, aTag);
            // 201 Created signals that the tag now exists.
            theExchange.setStatusCode(StatusCodes.CREATED).endExchange();
        }
    }

    @POST
    @Path(TAG + "/" + DELETE)
    public void deleteTag(HttpServerExchange theExchange) throws IOException {
        try (DatabaseConnection aConn = openConnection(theExchange, true)) {
            ConnectableVersioningConnection aVersioningConn = aConn.as(ConnectableVersioningConnection.class)
                                                                   .orElse(null);

            if (aVersioningConn == null) {
                throw new DrasatorException("Cannot query version history, versioning is not enabled for this database");
            }

            theExchange.startBlocking();

            // Only the first token names the tag to delete; an empty body gives an empty list, so
            // get(0) throws.
            Literal aTag = Values.literal(parseCSVToList(theExchange.getInputStream(), HttpServerExchanges.Requests.charset(theExchange)).get(0));
            aVersioningConn.getVersioningDb().deleteTag(aTag);
            // Deletion answers 204 No Content.
            theExchange.setStatusCode(StatusCodes.NO_CONTENT).endExchange();
        }
    }

    @POST
    @Path(REVERT)
    public void revertTag(HttpServerExchange theExchange) throws Exception {
        try (DatabaseConnection aConn = openConnection(theExchange, true)) {
            ConnectableVersioningConnection aVersioningConn = aConn.as(ConnectableVersioningConnection.class)
                                                                   .orElse(null);

            if (aVersioningConn == null) {
                throw new DrasatorException("Cannot query version history, versioning is not enabled for this database");
            }

            theExchange.startBlocking();
            // Three tokens are expected in order: source version IRI, target version IRI, commit
            // message. "urn:a,urn:b,undo" gives from urn:a, to urn:b and message "undo"; a message
            // containing a comma must be quoted under CSV rules or it is split and only its first
            // part is used.
            List<String> aTokens = parseCSVToList(theExchange.getInputStream(), HttpServerExchanges.Requests.charset(theExchange));
            IRI aFromVersion = Values.iri(aTokens.get(0));
            IRI aToVersion = Values.iri(aTokens.get(1));
            String aMsg = aTokens.get(2);

            VersioningDb aVersioningDb = aVersioningConn.getVersioningDb();
            // The same random id starts the transaction and keys setCommitMessage, so the message
            // is attached to the transaction that performs the revert.
            UUID aTxId = UUID.randomUUID();
            aConn.begin(aTxId);

            // Revert and message are written inside that transaction, and commit runs only after
            // both succeed.
            try {
                aVersioningDb.revert(aConn, aFromVersion, aToVersion);
                aVersioningDb.setCommitMessage(aTxId, aMsg);

                aConn.commit();

            }
            catch (Exception e) {
                // On any failure the transaction is rolled back; if rollback also fails, its
                // exception is kept as suppressed on the first one, which is rethrown so callers
                // see the original cause.
                try {
                    aConn.rollback();
                } catch (Exception e1) {
                    e.addSuppressed(e1);
                }
                throw e;
            }
            // This status is set only after a successful commit, since any failure leaves the
            // method by the rethrow above.
            theExchange.setStatusCode(StatusCodes.NO_CONTENT).endExchange();
        }
    }

    /**
     * Reads records until readNext returns null at end of input and appends each record's fields
     * in order, so two lines "a,b" and "c" give ["a", "b", "c"]. CsvValidationException is wrapped
     * in IOException so callers deal with a single checked exception type.
     */
    private static List<String> parseCSVToList(InputStream theInput, Charset theCharset) throws IOException {
        CSVReader aReader = new CSVReader(new BufferedReader(new InputStreamReader(theInput, theCharset)));

        List<String> aList = Lists.newArrayList();

        String[] aLine;

        try {
            while ((aLine = aReader.readNext()) != null) {
                Collections.addAll(aList, aLine);
            }
        }
        catch (CsvValidationException e) {
            throw new IOException(e);
        }
        return aList;
    }
}
