/*
 * Serves HTTP endpoints under "{db}/vcs" for a database's version history: read-only queries,
 * setting a transaction's commit message, creating and deleting tags, and reverting between
 * versions. Each handler opens a database connection and fails with DrasatorException unless that
 * connection can be viewed as a ConnectableVersioningConnection. All later work goes through that
 * connection's versioning database. The tag and revert handlers switch the exchange to blocking
 * mode and read the request body as CSV, flattened into one token list whose positions give the
 * arguments. Both query routes share executeQuery, which first moves off the IO thread.
 */
package com.selrobex.drasator.protocols.http.versioning.server;

import com.selrobex.common.rdf.model.Values;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.db.DatabaseConnection;
import com.selrobex.drasator.protocols.http.HTTPProtocolConsts;
import com.selrobex.drasator.protocols.http.server.KernelHttpService;
import com.selrobex.drasator.protocols.http.server.ProtocolUtils;
import com.selrobex.drasator.query.Query;
import com.selrobex.drasator.query.UpdateQuery;
import com.selrobex.drasator.versioning.ConnectableVersioningConnection;
import com.selrobex.drasator.versioning.VersioningTx;
import com.google.common.collect.Lists;
import com.opencsv.CSVReader;
import com.drasator.common.undertow.HttpServerExchanges;
import com.drasator.http.server.undertow.ErrorHandling;
import com.drasator.http.server.undertow.HttpServiceLoader;

import io.undertow.server.HttpServerExchange;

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

import org.openrdf.model.IRI;
import org.openrdf.model.Literal;

/**
 * <p/>
 * Provides an endpoint over the versioning functionality that Drasator provides.
 * </p>
 *
 */
@Path("{db}/" + VersioningHttpService.VERSIONS)
public final class VersioningHttpService extends KernelHttpService implements HTTPProtocolConsts {
	public static final String VERSIONS = "vcs";
	public static final String COMMIT = "commit_msg";
	public static final String TAG = "tags";
	public static final String CREATE = "create";
	public static final String DELETE = "delete";
	public static final String REVERT = "revert";


	public VersioningHttpService(final HttpServiceLoader.ServerContext theContext) {
		super(theContext);
	}

	@Nonnull
	@Override
	public String name() {
		return "Versioning";
	}

	/**
	 * Execute read-only queries
	 */
	@GET
	@Path("query")
	@Produces({"application/sparql-results+xml",
			   "application/sparql-results+json",
			   "application/x-binary-rdf-results-table",
			   "text/boolean",
			   "text/csv", "text/tsv", "text/tab-separated-values",
			   "text/turtle", "application/x-turtle",
			   "application/rdf+xml",
			   "application/n-triples",
			   "text/plain",
			   "application/ld+json",
			   "text/n3",
			   "application/trig", "application/x-trig",
			   "application/trix",
			   "application/n-quads", "text/x-nquads" })
	private void get(HttpServerExchange theExchange) {
		executeQuery(theExchange);
	}

	/**
	 * Execute read-only queries
	 */
	@POST
	@Path("query")
	@Consumes({"application/x-www-form-urlencoded",
			   "application/sparql-query"})
	@Produces({"application/sparql-results+xml",
			   "application/sparql-results+json",
			   "application/x-binary-rdf-results-table",
			   "text/boolean",
			   "text/csv", "text/tsv", "text/tab-separated-values",
			   "text/turtle", "application/x-turtle",
			   "application/rdf+xml",
			   "application/n-triples",
			   "text/plain",
			   "application/ld+json",
			   "text/n3",
			   "application/trig", "application/x-trig",
			   "application/trix",
			   "application/n-quads", "text/x-nquads" })
	private void post(HttpServerExchange theExchange) {
		executeQuery(theExchange);
	}

	/**
	 * When called on an IO thread, it hands itself to safeDispatch and returns, so the second call
	 * runs on a worker thread and reaches the blocking connection and query work below.
	 */
	private void executeQuery(HttpServerExchange theExchange) {
		if (theExchange.isInIoThread()) {
			ErrorHandling.safeDispatch(theExchange, () -> executeQuery(theExchange));
			return;
		}

		// Try-with-resources closes the connection once the response has been written or an
		// exception escapes.
		try (DatabaseConnection aConn = openConnection(theExchange, true)) {
			ConnectableVersioningConnection aVersioningConn = aConn.as(ConnectableVersioningConnection.class).orElse(null);
			if (aVersioningConn == null) {
				throw new DrasatorException("Cannot query version history, versioning is not enabled for this database");
			}

			// The query is built by the versioning database's own query factory, not the regular
			// one, so it is evaluated against version history.
			Optional<Query> aOpt = ProtocolUtils.parseQuery(theExchange, kernel(),
															aConn,
															aVersioningConn.getVersioningDb().getQueryFactory()::createQuery);

			// This assumes parseQuery produced a query; an empty Optional would make get() throw
			// NoSuchElementException.
			Query aParseQuery = aOpt.get();

			if (aParseQuery instanceof UpdateQuery) {
				// update queries are rejected on this read-only endpoint
				aParseQuery.explain();

				throw new IllegalArgumentException("Cannot execute update query on read endpoint");
			}

			// Only non-update queries reach this point.
			ProtocolUtils.executeReadQuery(theExchange, aParseQuery);
		}
	}

	@POST
	@Path("{txid}/" + COMMIT)
	public void commitMessage(HttpServerExchange theExchange) {

		try (DatabaseConnection aConn = openConnection(theExchange, true)) {
			ConnectableVersioningConnection aVersioningConn = aConn.as(ConnectableVersioningConnection.class).orElse(null);
			if (aVersioningConn == null) {
				throw new DrasatorException("Cannot query version history, versioning is not enabled for this database");
			}

			// The whole request body, read as a string, becomes the commit message.
			String aCommitMsg = HttpServerExchanges.Requests.toString(theExchange);
			// The txid path segment must be a valid UUID; UUID.fromString throws
			// IllegalArgumentException otherwise.
			UUID aTxId = UUID.fromString(ProtocolUtils.requiredParameter(theExchange, "txid"));

			// An unknown id yields null here, which is turned into a DrasatorException naming the
			// id.
			VersioningTx aTx = aVersioningConn.getVersioningDb().getTx(aTxId);

			if (aTx == null) {
				throw new DrasatorException(aTxId + " is not a known transaction");
			}

			aTx.setCommitMessage(aCommitMsg);

			// Success returns 200 with an empty body.
			theExchange.setStatusCode(200);
			theExchange.endExchange();
		}
	}

	@POST
	@Path(TAG + "/" + CREATE)
	public void createTag(HttpServerExchange theExchange) throws IOException {
		try (DatabaseConnection aConn = openConnection(theExchange, true)) {
			ConnectableVersioningConnection aVersioningConn = aConn.as(ConnectableVersioningConnection.class).orElse(null);
			if (aVersioningConn == null) {
				throw new DrasatorException("Cannot query version history, versioning is not enabled for this database");
			}

			// Undertow only allows reading the request stream synchronously after startBlocking,
			// so this must come before getInputStream.
			theExchange.startBlocking();
			// Body is CSV with the version IRI first and the tag second. For example,
			// "urn:v1,release-1" gives tokens [urn:v1, release-1]. Because rows are flattened,
			// "urn:v1" and "release-1" on separate lines give the same tokens. Fewer than two
			// tokens make get throw IndexOutOfBoundsException.
			List<String> aTokens = parseCSVToList(theExchange.getInputStream(), HttpServerExchanges.Requests.charset(theExchange));

			IRI aVersion = Values.iri(aTokens.get(0));
			Literal aTag = Values.literal(aTokens.get(1));

			aVersioningConn.getVersioningDb().createTag(aVersion, aTag);

			// 201 signals that the tag was created.
			theExchange.setStatusCode(201)
					   .endExchange();
		}
	}

	@POST
	@Path(TAG + "/" + DELETE)
	public void deleteTag(HttpServerExchange theExchange) throws IOException {
		try (DatabaseConnection aConn = openConnection(theExchange, true)) {
			ConnectableVersioningConnection aVersioningConn = aConn.as(ConnectableVersioningConnection.class).orElse(null);
			if (aVersioningConn == null) {
				throw new DrasatorException("Cannot query version history, versioning is not enabled for this database");
			}

			theExchange.startBlocking();
			// Only the first CSV token is used as the tag label; any further tokens are ignored.
			Literal aTag = Values.literal(parseCSVToList(theExchange.getInputStream(), HttpServerExchanges.Requests.charset(theExchange)).get(0));

			aVersioningConn.getVersioningDb().deleteTag(aTag);

			// 204 returns success with no body.
			theExchange.setStatusCode(204)
					   .endExchange();
		}
	}

	@POST
	@Path(REVERT)
	public void revertTag(HttpServerExchange theExchange) throws IOException {
		try (DatabaseConnection aConn = openConnection(theExchange, true)) {
			ConnectableVersioningConnection aVersioningConn = aConn.as(ConnectableVersioningConnection.class).orElse(null);
			if (aVersioningConn == null) {
				throw new DrasatorException("Cannot query version history, versioning is not enabled for this database");
			}

			theExchange.startBlocking();
			// Expects three tokens in order: source version IRI, target version IRI, message. For
			// example, "urn:v3,urn:v1,undo" reverts from urn:v3 to urn:v1 with message "undo".
			List<String> aTokens = parseCSVToList(theExchange.getInputStream(), HttpServerExchanges.Requests.charset(theExchange));

			IRI aFromVersion = Values.iri(aTokens.get(0));
			IRI aToVersion = Values.iri(aTokens.get(1));
			String aMsg = aTokens.get(2);

			// The open connection is passed along so the revert is carried out through it.
			aVersioningConn.getVersioningDb().revert(aConn, aFromVersion, aToVersion, aMsg);

			theExchange.setStatusCode(204)
					   .endExchange();
		}
	}

	/**
	 * Reads CSV records until readNext returns null and appends every field, in order, to one
	 * list. An empty body yields an empty list. Quoted fields may contain commas without being
	 * split.
	 */
	private static List<String> parseCSVToList(InputStream theInput, Charset theCharset) throws IOException {
		CSVReader aReader = new CSVReader(new BufferedReader(new InputStreamReader(theInput, theCharset)));
		List<String> aList = Lists.newArrayList();
		String[] aLine;
		while ((aLine = aReader.readNext()) != null) {
			Collections.addAll(aList, aLine);
		}

		return aList;
	}
}
