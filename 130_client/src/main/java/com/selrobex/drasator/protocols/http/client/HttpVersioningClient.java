/*
 * Sends versioning commands and version-history queries to a server over HTTP, through the
 * HttpClient it wraps. commit, revert, createTag and deleteTag each POST a plain-text body to a
 * path under the client's base URL, and wrap any failure that is not already a ClientException.
 * selectVersions, askVersions and graphVersions each build a request for the same vcs/query path,
 * and add different Accept headers. They parse the response into a tuple result, a boolean or a
 * graph result. The tuple and graph results keep the response stream open until the caller closes
 * them.
 */
package com.selrobex.drasator.protocols.http.client;

import au.com.bytecode.opencsv.CSVWriter;

import com.selrobex.common.base.Options;
import com.selrobex.common.net.MediaTypes;
import com.selrobex.common.openrdf.query.DelegatingGraphQueryResult;
import com.selrobex.common.openrdf.query.DelegatingTupleQueryResult;
import com.selrobex.common.protocols.client.ClientException;
import com.selrobex.common.rdf.impl.StatementIterators;
import com.selrobex.common.rdf.model.Namespaces;
import com.selrobex.common.rdf.query.IOBindingSetIterator;
import com.selrobex.common.rdf.query.IteratorAsGraphQueryResult;
import com.selrobex.common.rdf.query.IteratorAsTupleQueryResult;
import com.selrobex.common.rdf.rio.parser.ParserConfigs;
import com.selrobex.drasator.protocols.SPECMessageContext;
import com.selrobex.drasator.protocols.client.ReadOnlySPECClient;
import com.selrobex.drasator.protocols.spec.client.versioning.SPECVersioningClient;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.URI;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.openrdf.model.IRI;
import org.openrdf.model.Value;
import org.openrdf.query.Dataset;
import org.openrdf.query.GraphQueryResult;
import org.openrdf.query.QueryEvaluationException;
import org.openrdf.query.TupleQueryResult;
import org.openrdf.query.resultio.QueryResultIO;
import org.openrdf.query.resultio.TupleQueryResultFormat;
import org.openrdf.rio.RDFFormat;
import org.openrdf.rio.RDFParserRegistry;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.selrobex.drasator.protocols.http.client.ApacheHttp.Entities.create;
import static com.selrobex.drasator.protocols.http.client.ApacheHttp.Entities.toBoolean;
import static com.selrobex.drasator.protocols.http.client.ApacheHttp.HttpResponses.consume;
import static com.selrobex.drasator.protocols.http.client.BaseHttpClient.post;
import static com.selrobex.drasator.protocols.http.client.HttpClient.ACCEPT_BOOLEAN_HEADER;
import static com.selrobex.drasator.protocols.http.client.HttpClient.ACCEPT_TRIG_HEADER;
import static com.selrobex.drasator.protocols.http.client.HttpClient.ACCEPT_TUPLE_FORMAT_HEADER;
import static com.selrobex.drasator.protocols.http.client.HttpClient.PREFERRED_TUPLE_FORMAT;
import static com.selrobex.drasator.protocols.http.client.HttpClientImpl.getQueryMethod;
import static com.selrobex.drasator.protocols.http.client.HttpClientImpl.httpContext;
import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Throwables.propagateIfInstanceOf;
import static org.apache.http.util.EntityUtils.consumeQuietly;

/**
 * Read-only client extended with versioning operations; every call takes a message context whose
 * options, and for commit whose transaction, shape the request.
 */
final class HttpVersioningClient extends ReadOnlySPECClient<SPECMessageContext> implements SPECVersioningClient {

	private static final Logger LOGGER = LoggerFactory.getLogger(HttpVersioningClient.class);

	public HttpVersioningClient(final HttpClient theClient) {
		super(theClient);
	}

	@Override
	protected HttpClient delegate() {
		return (HttpClient) super.delegate();
	}

	@Override
	public void commit(final SPECMessageContext theContext, final String theMessage) throws ClientException {
		// Fails with IllegalArgumentException before any request is built when the context has no
		// transaction, because the transaction id becomes part of the request path.
		checkArgument(theContext.hasTx(), "There must be a current transaction to set the commit message");

		// The path is appended to getURL() with no separator added, so for transaction id abc the
		// request goes to the base URL followed directly by vcs/abc/commit_msg.
		HttpPost aPost = post(URI.create(delegate().getURL() + String.format("vcs/%s/commit_msg", theContext.getTx())), Options.empty());
		aPost.setEntity(create(theMessage, MediaTypes.TEXT.toString()));

		try {
			// Nothing from the response is returned to the caller; it is handed straight to
			// consume once execute succeeds.
			consume(delegate().execute(aPost, httpContext(theContext), "set commit message"));
		}
		catch (Exception e) {
			// A ClientException is rethrown as it is, so it is not wrapped twice; any other
			// exception becomes the cause of a new ClientException.
			propagateIfInstanceOf(e, ClientException.class);

			throw new ClientException(e);
		}
	}

	@Override
	public void revert(final SPECMessageContext theContext, final IRI fromVersion, final IRI toVersion, final String theMsg) throws ClientException {
		HttpPost aPost = post(URI.create(delegate().getURL() + "vcs/revert"), Options.empty());
		// The body is one CSV record whose fields are, in order, the from-version, the to-version
		// and the message.
		aPost.setEntity(create(body(fromVersion.stringValue(),
		                                           toVersion.stringValue(),
		                                           theMsg), MediaTypes.TEXT.toString()));

		try {
			consume(delegate().execute(aPost, httpContext(theContext), "revert"));
		}
		catch (Exception e) {
			propagateIfInstanceOf(e, ClientException.class);

			throw new ClientException(e);
		}
	}

	@Override
	public void deleteTag(final SPECMessageContext theContext, final String theTag) throws ClientException {
		HttpPost aPost = post(URI.create(delegate().getURL() + "vcs/tags/delete"), Options.empty());
		// A single-field record holding only the tag name.
		aPost.setEntity(create(body(theTag), MediaTypes.TEXT.toString()));

		try {
			consume(delegate().execute(aPost, httpContext(theContext), "delete tag"));
		}
		catch (Exception e) {
			propagateIfInstanceOf(e, ClientException.class);

			throw new ClientException(e);
		}
	}

	@Override
	public void createTag(final SPECMessageContext theContext, final IRI theVersion, final String theTag) throws ClientException {
		HttpPost aPost = post(URI.create(delegate().getURL() + "vcs/tags/create"), Options.empty());
		// Field order is the version first, then the tag name.
		aPost.setEntity(create(body(theVersion.stringValue(), theTag), MediaTypes.TEXT.toString()));

		try {
			consume(delegate().execute(aPost, httpContext(theContext), "create tag"));
		}
		catch (Exception e) {
			propagateIfInstanceOf(e, ClientException.class);

			throw new ClientException(e);
		}
	}

	/**
	 * Joins the arguments into one CSV record using the writer's default settings, which quote
	 * each field and end the line. So body("v1", "a,b") yields "v1","a,b" followed by a newline,
	 * and a comma inside a field stays inside that field.
	 */
	private String body(final String... theStrings) {
		StringWriter aStringWriter = new StringWriter();
		CSVWriter aCSVWriter = new CSVWriter(aStringWriter);

		aCSVWriter.writeNext(theStrings);

		return aStringWriter.toString();
	}

	/**
	 * All three query methods target this one path; they differ only in the Accept header added
	 * and in how the response is parsed.
	 */
	private URI queryURI() {
		return URI.create(delegate().getURL() + "vcs/query");
	}

	@Override
	public TupleQueryResult selectVersions(final SPECMessageContext theContext, final String theQuery, final String theBaseURI, final long theLimit, final long theOffset, final Map<String, Value> theBindings, final Dataset theDataset) throws ClientException {
		HttpRequestBase aGet = getQueryMethod(queryURI(), theQuery, theBaseURI, theLimit, theOffset, -1, theBindings, theDataset, theContext.getOptions(), delegate().getOptions());

		// Copies the context's options, after BaseHttpClient.filter, onto the request as
		// connection-string parameters.
		BaseHttpClient.addConnectionStringParams(aGet, BaseHttpClient.filter(theContext.getOptions()));

		aGet.addHeader(ACCEPT_TUPLE_FORMAT_HEADER);

		HttpResponse aResp = delegate().execute(aGet, httpContext(theContext), "version select query");

		org.apache.http.HttpEntity anEntity = aResp.getEntity();

		Header aCTHeader = anEntity.getContentType();

		// With no Content-Type header, or one whose MIME type has no registered tuple parser, the
		// response is parsed as PREFERRED_TUPLE_FORMAT.
		TupleQueryResultFormat aFmt = aCTHeader == null ? PREFERRED_TUPLE_FORMAT : (TupleQueryResultFormat) QueryResultIO.getParserFormatForMIMEType(aCTHeader.getValue()).orElse(PREFERRED_TUPLE_FORMAT);

		try {
			final InputStream aContent = anEntity.getContent();

			IOBindingSetIterator aBSI = new IOBindingSetIterator(aContent, aFmt);

			// advance the parser to the first result before handing it out
			aBSI.hasNext();

			// The returned result takes over the stream. Its close first closes the iterator, then
			// closes the raw stream in a finally block, so the stream is closed even if the first
			// close throws. An IOException from closing the stream is only logged.
			return new DelegatingTupleQueryResult(new IteratorAsTupleQueryResult(aBSI)) {
				@Override
				public void close() throws QueryEvaluationException {
					try {
						super.close();
					}
					finally {
						try {
							aContent.close();
						}
						catch (IOException e) {
							LOGGER.warn("There was an error closing the response from the server", e);
						}
					}
				}
			};
		}
		catch (Exception e) {
			// On a failure before the result is returned, the entity is consumed quietly so the
			// response is not left open, and the error is then rethrown as a ClientException.
			consumeQuietly(anEntity);

			propagateIfInstanceOf(e, ClientException.class);

			throw new ClientException(e);
		}
	}

	@Override
	public boolean askVersions(final SPECMessageContext theContext, final String theQuery, final String theBaseURI, final long theLimit, final long theOffset, final Map<String, Value> theBindings, final Dataset theDataset) throws ClientException {
		HttpRequestBase aGet = getQueryMethod(queryURI(), theQuery, theBaseURI, theLimit, theOffset, -1, theBindings, theDataset, theContext.getOptions(), delegate().getOptions());

		BaseHttpClient.addConnectionStringParams(aGet, BaseHttpClient.filter(theContext.getOptions()));

		aGet.addHeader(ACCEPT_BOOLEAN_HEADER);

		HttpResponse aResp = delegate().execute(aGet, httpContext(theContext), "version ask query");

		try {
			// The boolean is read from the whole response entity; only an IOException from reading
			// it is wrapped here.
			return toBoolean(aResp.getEntity());
		}
		catch (IOException e) {
			propagateIfInstanceOf(e, ClientException.class);

			throw new ClientException(e);
		}
	}

	@Override
	public GraphQueryResult graphVersions(final SPECMessageContext theContext, final String theQuery, final String theBaseURI, final long theLimit, final long theOffset, final Map<String, Value> theBindings, final Dataset theDataset) throws ClientException {
		HttpRequestBase aGet = getQueryMethod(queryURI(), theQuery, theBaseURI, theLimit, theOffset, -1, theBindings, theDataset, theContext.getOptions(), delegate().getOptions());

		BaseHttpClient.addConnectionStringParams(aGet, BaseHttpClient.filter(theContext.getOptions()));

		aGet.addHeader(ACCEPT_TRIG_HEADER);

		HttpResponse aResp = delegate().execute(aGet, httpContext(theContext), "version graph query");

		HttpEntity anEntity = aResp.getEntity();

		Header aCTHeader = anEntity.getContentType();

		// Uses the same fallback rule as the tuple case, with TriG as the default when the content
		// type is missing or maps to no registered RDF parser.
		RDFFormat aFmt = aCTHeader == null ? RDFFormat.TRIG : RDFParserRegistry.getInstance().getFileFormatForMIMEType(aCTHeader.getValue()).orElse(RDFFormat.TRIG);

		try {
			final InputStream aContent = anEntity.getContent();

			// Statements are parsed from the stream with strict parser settings, and
			// Namespaces.DEFAULT is passed as the result's namespaces.
			return new DelegatingGraphQueryResult(new IteratorAsGraphQueryResult(StatementIterators.create(aContent, aFmt, ParserConfigs.strict()), Namespaces.DEFAULT)) {
				@Override
				public void close() throws QueryEvaluationException {
					try {
						super.close();
					}
					finally {
						try {
							aContent.close();
						}
						catch (IOException e) {
							LOGGER.warn("There was an error while closing the response from the server", e);
						}
					}
				}
			};
		}
		catch (IOException e) {
			// On an IOException in the try block, the entity is consumed quietly before the error
			// is wrapped.
			consumeQuietly(anEntity);

			propagateIfInstanceOf(e, ClientException.class);

			throw new ClientException(e);
		}
	}
}
