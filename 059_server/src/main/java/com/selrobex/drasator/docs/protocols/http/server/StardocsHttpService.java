/*
 * Serves a document store under /{db}/docs over HTTP, with endpoints to count, clear, upload,
 * fetch and delete documents. Each handler first checks read or write permission on the database
 * named in the path. It then opens a database connection, takes a document-store view of it via
 * as(...), and binds that view back to the connection before use; try-with-resources closes both.
 * Every write runs between begin and commit, rolling back and rethrowing on any exception.
 */
package com.selrobex.drasator.docs.protocols.http.server;

import com.beust.jcommander.internal.Maps;
import com.selrobex.common.base.Streams;
import com.selrobex.drasator.db.DatabaseConnection;
import com.selrobex.drasator.docs.UnknownDocumentException;
import com.selrobex.drasator.docs.db.ConnectableStardocsConnection;
import com.selrobex.drasator.protocols.http.server.KernelHttpService;
import com.selrobex.drasator.protocols.http.server.ProtocolUtils;
import com.selrobex.drasator.security.ActionType;
import com.selrobex.drasator.security.CoreResourceType;
import com.selrobex.drasator.security.ShiroUtils;
import com.google.common.collect.Lists;
import com.google.inject.Inject;
import com.drasator.common.undertow.HttpServerExchanges;
import com.drasator.http.server.undertow.ErrorHandling;
import com.drasator.http.server.undertow.HttpServiceLoader;
import com.drasator.http.server.undertow.Router;
import com.drasator.http.server.undertow.util.MultiPartParserDefinition;

import io.undertow.server.HttpServerExchange;
import io.undertow.server.handlers.form.FormData;
import io.undertow.server.handlers.form.FormDataParser;
import io.undertow.server.handlers.form.FormParserFactory;
import io.undertow.util.Headers;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.apache.commons.lang3.tuple.Pair;
import org.openrdf.model.IRI;

@Path("/{db}/docs")
public final class StardocsHttpService extends KernelHttpService {

	@Inject
	public StardocsHttpService(final HttpServiceLoader.ServerContext theContext) {
		super(theContext);

		// An UnknownDocumentException thrown while handling a request is answered with 404 and the
		// exception's message instead of a generic error.
		ErrorHandling.add(UnknownDocumentException.class,
		                  (e, ex) -> HttpServerExchanges.Responses.sendNotFound(ex, e.getMessage()));
	}

	@Override
	@Nonnull
	public String name() {
		return "BITES Service";
	}

	@GET
	@Path("size")
	@Produces("text/plain")
	private void getStoreSize(final HttpServerExchange theExchange) throws Exception {
		// The permission check runs before any connection is opened, so a denied caller never
		// touches the database.
		ShiroUtils.require(ActionType.READ, CoreResourceType.DATABASE, ProtocolUtils.requiredParameter(theExchange, "db"));

		try (DatabaseConnection aConn = openConnection(theExchange);
		     ConnectableStardocsConnection aDocsConn = aConn.as(ConnectableStardocsConnection.class).get()) {

			// The document view is handed the connection it came from before any call on it; every
			// handler repeats this step in the same order.
			aDocsConn.setConnection(aConn);

			final long aSize = aDocsConn.documentCount();

			// The count goes out as decimal text, so 42 documents yields the body "42".
			HttpServerExchanges.Responses.contentType(theExchange, "text/plain")
					.getResponseSender().send(String.valueOf(aSize));
		}
	}

	@DELETE
	private void clearStore(final HttpServerExchange theExchange) throws Exception {
		ShiroUtils.require(ActionType.WRITE, CoreResourceType.DATABASE, ProtocolUtils.requiredParameter(theExchange, "db"));

		try (DatabaseConnection aConn = openConnection(theExchange);
		     ConnectableStardocsConnection aDocsConn = aConn.as(ConnectableStardocsConnection.class).get()) {

			aDocsConn.setConnection(aConn);

			// The 204 is sent only after commit; on failure the rollback undoes a partial clear
			// and the rethrown exception reaches the error handling.
			aConn.begin();
			try {
				aDocsConn.clear();
				aConn.commit();
			}
			catch (Exception e) {
				aConn.rollback();
				throw e;
			}

			theExchange.setStatusCode(204)
			           .endExchange();
		}
	}

	@POST
	private void modifyDocument(final HttpServerExchange theExchange) throws Exception {
		String aDb = ProtocolUtils.requiredParameter(theExchange, "db");
		ShiroUtils.require(ActionType.WRITE, CoreResourceType.DATABASE, aDb);

		// Blocking mode is required because parseBlocking reads the request body on this thread.
		theExchange.startBlocking();

		final MultiPartParserDefinition aMultiPartParserDefinition = new MultiPartParserDefinition();
		final FormDataParser aParser = FormParserFactory.builder(false)
		                                                .addParser(aMultiPartParserDefinition).build()
		                                                .createParser(theExchange);


		// Reads the whole multipart body; file parts come back with a path to their stored content
		// rather than inline data.
		final FormData aData = aParser.parseBlocking();

		final Map<String, java.nio.file.Path> aDocInputs = Maps.newHashMap();
		final Map<String, String> aOptions = Maps.newHashMap();

		// A field name can carry several values, so each name is expanded into one (name, value)
		// pair per value. File parts are keyed by their decoded file name and other fields by
		// field name; a repeated key keeps only the last value put.
		Streams.stream(aData.iterator())
				.map((theName) -> Pair.of(theName, aData.get(theName)))
				.flatMap((thePair) -> {
					final String aKey = thePair.getKey();
					return Streams.stream(thePair.getValue().iterator())
							.map((theValue) -> Pair.of(aKey, theValue));
				})
				.forEach((thePair) -> {
					final String aKey = thePair.getKey();
					final FormData.FormValue aValue = thePair.getValue();
					if (aValue.isFile()) {
						try {
							// Decoding turns a sent name such as "my%20doc.pdf" into "my doc.pdf",
							// and that decoded name is what gets stored.
							aDocInputs.put(URLDecoder.decode(aValue.getFileName(), "UTF-8"), aValue.getPath());
						}
						catch (UnsupportedEncodingException theE) {
							throw new AssertionError(); // this should never happen
						}
					}
					else {
						aOptions.put(aKey, aValue.getValue());
					}
				});

		List<IRI> aSavedList = Lists.newArrayList();

		try (DatabaseConnection aConn = openConnection(theExchange);
		     ConnectableStardocsConnection aDocsConn = aConn.as(ConnectableStardocsConnection.class).get()) {

			aDocsConn.setConnection(aConn);

			aConn.begin();

			try {
				// All files go into one transaction, so one failing put rolls back every document
				// in the request; HashMap iteration sets the order of the saved list.
				for (String aFileName : aDocInputs.keySet()) {
					// The comma-separated option becomes a list, e.g. "a,b" gives [a, b]; an
					// absent option is passed on as null.
					List<String> aRdfExtractors = aOptions.get("rdfExtractors") == null ? null : Arrays.asList(aOptions.get("rdfExtractors").split(","));
					List<String> aTextExtractors = aOptions.get("textExtractors") == null ? null : Arrays.asList(aOptions.get("textExtractors").split(","));

					aSavedList.add(aDocsConn.putDocument(aFileName, aDocInputs.get(aFileName), aRdfExtractors, aTextExtractors));
				}

				aConn.commit();
			}
			catch (Exception e) {
				aConn.rollback();
				throw e;
			}

			theExchange.setStatusCode(201);
			// The local names of the saved IRIs are joined with commas, so database "mydb" with
			// saved names x and y gives "/mydb/docs/x,y"; with no file parts it is "/mydb/docs/".
			theExchange.getResponseHeaders().add(Headers.LOCATION, String.format("/%s/%s/%s", aDb, "docs", aSavedList.stream().map(IRI::getLocalName).collect(Collectors.joining(","))));
			theExchange.endExchange();
		}
		finally {
			// The parser is closed whether the store work succeeded or failed, once parsing itself
			// has completed.
			aParser.close();
		}
	}

	@GET
	@Path("{name}")
	private void getDocument(final HttpServerExchange theExchange) throws Exception {
		ShiroUtils.require(ActionType.READ, CoreResourceType.DATABASE, ProtocolUtils.requiredParameter(theExchange, "db"));

		try (DatabaseConnection aConn = openConnection(theExchange);
		     ConnectableStardocsConnection aDocsConn = aConn.as(ConnectableStardocsConnection.class).get()) {

			aDocsConn.setConnection(aConn);

			final String aDocName = URLDecoder.decode(ProtocolUtils.requiredParameter(theExchange, "name"), "UTF-8");

			// The size is read before content negotiation so that it can be set as Content-Length.
			final long aDocumentSize = aDocsConn.getDocumentSize(aDocName);

			// The media type is chosen from the document name, e.g. by its extension, not from
			// stored metadata.
			final MediaType aContentType = MediaType.valueOf(ProtocolUtils.FILE_TYPE_MAP.getContentType(aDocName));

			boolean aCompatible = Streams.stream(theExchange.getAttachment(Router.RoutingResult.ACCEPTS))
					.filter((aType) -> aType.isCompatible(aContentType))
					.findFirst()
					.map((x) -> true)
					.orElse(false);

			if (!aCompatible) {
				theExchange.setStatusCode(406)
				           .endExchange();
			}
			else {
				theExchange.getResponseHeaders()
				           .add(Headers.CONTENT_TYPE, aContentType.toString())
				           .add(Headers.CONTENT_LENGTH, aDocumentSize);

				// The document stream is closed once sending returns.
				try (InputStream aDocument = aDocsConn.getDocument(aDocName)) {
					HttpServerExchanges.Senders.send(theExchange.getResponseSender(), aDocument);
				}
			}
		}
	}

	@DELETE
	@Path("{name}")
	private void removeDocument(final HttpServerExchange theExchange) throws Exception {
		ShiroUtils.require(ActionType.WRITE, CoreResourceType.DATABASE, ProtocolUtils.requiredParameter(theExchange, "db"));

		try (DatabaseConnection aConn = openConnection(theExchange);
		     ConnectableStardocsConnection aDocsConn = aConn.as(ConnectableStardocsConnection.class).get()) {

			aDocsConn.setConnection(aConn);

			String aDocName = URLDecoder.decode(ProtocolUtils.requiredParameter(theExchange, "name"), "UTF-8");

			// Removal runs in its own transaction and rolls back on failure; success answers 204
			// with no body.
			aConn.begin();
			try {
				aDocsConn.removeDocument(aDocName);
				aConn.commit();
			}
			catch (Exception e) {
				aConn.rollback();
				throw e;
			}

			theExchange.setStatusCode(204)
			           .endExchange();
		}
	}
}
