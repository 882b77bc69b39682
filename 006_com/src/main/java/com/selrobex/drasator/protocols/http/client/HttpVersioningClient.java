/*
 * Implements the versioning client over HTTP by sending requests to paths under "vcs/" at the
 * delegate's URL. Commit messages, reverts and tag changes are POSTs with a short text body, and
 * their replies are discarded. Version queries go to "vcs/query" as select, ask or graph requests,
 * with the Accept header choosing the reply format. Every request carries the HTTP context built
 * from the message context, and errors are rethrown as ClientException. Select and graph results
 * read straight from the response stream and close it in close(), so callers must close them.
 */
package com.selrobex.drasator.protocols.http.client;

import au.com.bytecode.opencsv.CSVWriter;

import com.selrobex.common.base.Options;
import com.selrobex.common.net.MediaTypes;
import com.selrobex.common.openrdf.query.DelegatingGraphQueryResult;
import com.selrobex.common.openrdf.query.DelegatingTupleQueryResult;
import com.selrobex.common.protocols.client.ClientException;
import com.selrobex.common.rdf.impl.StatementIterations;
import com.selrobex.common.rdf.model.Namespaces;
import com.selrobex.common.rdf.query.IOBindingSetIteration;
import com.selrobex.common.rdf.query.IterationAsGraphQueryResult;
import com.selrobex.common.rdf.query.IterationAsTupleQueryResult;
import com.selrobex.common.rdf.rio.parser.ParserConfigs;
import com.selrobex.drasator.protocols.SPECMessageContext;
import com.selrobex.drasator.protocols.client.ReadOnlySPECClient;
import com.selrobex.drasator.protocols.spec.client.versioning.SPECVersioningClient;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;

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
import org.apache.http.util.EntityUtils;
import org.openrdf.model.Value;
import org.openrdf.query.Dataset;
import org.openrdf.query.GraphQueryResult;
import org.openrdf.query.QueryEvaluationException;
import org.openrdf.query.TupleQueryResult;
import org.openrdf.query.resultio.TupleQueryResultFormat;
import org.openrdf.rio.RDFFormat;
import org.openrdf.rio.RDFParserRegistry;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Adds the versioning operations to the read-only client, all built on the single HttpClient
 * passed to the constructor.
 */
final class HttpVersioningClient extends ReadOnlySPECClient<SPECMessageContext>
		implements SPECVersioningClient {

	/**
	 * Used only to report failures while closing a streamed query response.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(HttpVersioningClient.class);

	public HttpVersioningClient(HttpClient theClient) {
		super(theClient);
	}

	/**
	 * Narrows the superclass delegate to HttpClient, the type the constructor takes, so getURL,
	 * execute and getOptions can be called.
	 */
	@Override
	protected HttpClient delegate() {
		return (HttpClient) super.delegate();
	}

	@Override
	public void commit(final SPECMessageContext theContext, final String theMessage) throws ClientException {
		// Without an open transaction this throws IllegalArgumentException before any request is
		// built.
		Preconditions.checkArgument(theContext.hasTx(), "There must be a current transaction to set the commit message");

		// The transaction goes into the path: with URL "base/" and transaction t1 the POST targets
		// "base/vcs/t1/commit_msg".
		final HttpPost aPost = BaseHttpClient.post(URI.create(String.format(delegate().getURL() + "vcs/%s/commit_msg", theContext.getTx())), Options.empty());
		aPost.setEntity(ApacheHttp.Entities.create(theMessage, MediaTypes.TEXT.toString()));

		try {
			// Nothing is read from the reply; the call succeeds unless execute or consume throws.
			ApacheHttp.HttpResponses.consume(delegate().execute(aPost, HttpClientImpl.httpContext(theContext), "set commit message"));
		}
		catch (Exception e) {
			// A ClientException passes through unchanged, and any other error is wrapped, so
			// callers see a single exception type.
			Throwables.propagateIfInstanceOf(e, ClientException.class);
			throw new ClientException(e);
		}
	}

	@Override
	public void revert(final SPECMessageContext theContext, final org.openrdf.model.URI theFromVersion, final org.openrdf.model.URI theToVersion, String theMsg) throws ClientException {
		final HttpPost aPost = BaseHttpClient.post(URI.create(delegate().getURL() + "vcs/revert"), Options.empty());
		// The from version, to version and message form one CSV row, in that order.
		aPost.setEntity(ApacheHttp.Entities.create(body(theFromVersion.stringValue(), theToVersion.stringValue(), theMsg), MediaTypes.TEXT.toString()));

		try {
			ApacheHttp.HttpResponses.consume(delegate().execute(aPost, HttpClientImpl.httpContext(theContext), "revert"));
		}
		catch (Exception e) {
			Throwables.propagateIfInstanceOf(e, ClientException.class);
			throw new ClientException(e);
		}
	}

	@Override
	public void deleteTag(final SPECMessageContext theContext, final String theTag) throws ClientException {
		final HttpPost aPost = BaseHttpClient.post(URI.create(delegate().getURL() + "vcs/tags/delete"), Options.empty());
		// The tag is sent as a one-field CSV row, so commas or quotes inside it are escaped, not
		// treated as separators.
		aPost.setEntity(ApacheHttp.Entities.create(body(theTag), MediaTypes.TEXT.toString()));

		try {
			ApacheHttp.HttpResponses.consume(delegate().execute(aPost, HttpClientImpl.httpContext(theContext), "delete tag"));
		}
		catch (Exception e) {
			Throwables.propagateIfInstanceOf(e, ClientException.class);
			throw new ClientException(e);
		}
	}

	@Override
	public void createTag(final SPECMessageContext theContext, final org.openrdf.model.URI theVersion, final String theTag) throws ClientException {
		final HttpPost aPost = BaseHttpClient.post(URI.create(delegate().getURL() + "vcs/tags/create"), Options.empty());

		// Field order is version first, then tag.
		aPost.setEntity(ApacheHttp.Entities.create(body(theVersion.stringValue(), theTag), MediaTypes.TEXT.toString()));

		try {
			ApacheHttp.HttpResponses.consume(delegate().execute(aPost, HttpClientImpl.httpContext(theContext), "create tag"));
		}
		catch (Exception e) {
			Throwables.propagateIfInstanceOf(e, ClientException.class);
			throw new ClientException(e);
		}
	}

	/**
	 * Writes the arguments as one CSV row with opencsv's default settings: each field is quoted
	 * and the row ends in a newline, so body("v1", "t") gives "v1","t" followed by a newline.
	 */
	private String body(final String... theStrings) {
		final StringWriter aStringWriter = new StringWriter();
		final CSVWriter aWriter = new CSVWriter(aStringWriter);
		aWriter.writeNext(theStrings);

		return aStringWriter.toString();
	}

	/**
	 * Shared by the select, ask and graph version queries.
	 */
	private URI queryURI() {
		return URI.create(delegate().getURL() + "vcs/query");
	}

	@Override
	public TupleQueryResult selectVersions(final SPECMessageContext theContext,
	                                       final String theQuery,
	                                       final String theBaseURI,
	                                       final long theLimit,
	                                       final long theOffset,
	                                       final Map<String, Value> theBindings,
	                                       final Dataset theDataset) throws ClientException {

		// Builds the query request from the query text, base URI, limit, offset, bindings and
		// dataset, passing both the per-call options and the client's own options.
		final HttpRequestBase aGet = HttpClientImpl.getQueryMethod(queryURI(), theQuery, theBaseURI, theLimit, theOffset, theBindings, theDataset, theContext.getOptions(), delegate().getOptions());

		// Connection-string options from the context are added as request parameters after they
		// pass the filter.
		BaseHttpClient.addConnectionStringParams(aGet, BaseHttpClient.filter(theContext.getOptions()));
		aGet.addHeader(HttpClient.ACCEPT_TUPLE_FORMAT_HEADER);

		HttpResponse aResponse = delegate().execute(aGet, HttpClientImpl.httpContext(theContext), "version select query");

		final HttpEntity aEntity = aResponse.getEntity();

		final Header aContentType = aEntity.getContentType();

		// The parser follows the reply's Content-Type. If the header is missing, or its MIME type
		// is unknown, the preferred tuple format is used.
		final TupleQueryResultFormat aFmt = aContentType == null
		                                          ? HttpClient.PREFERRED_TUPLE_FORMAT
		                                          : TupleQueryResultFormat.forMIMEType(aContentType.getValue(),
		                                                                               HttpClient.PREFERRED_TUPLE_FORMAT);

		final InputStream aContent;
		try {
			aContent = aEntity.getContent();

			// Calling hasNext once reads the start of the body here, inside the try. A bad reply
			// then fails in this method, where the entity is drained and the error wrapped, rather
			// than at the caller's first read.
			IOBindingSetIteration aIter = new IOBindingSetIteration(aContent, aFmt);

			// force the first read of the response
			aIter.hasNext();

			// Closing the result first closes the iteration, then closes the response stream in a
			// finally block, even if the first close throws; an IOException from the stream is
			// logged, not thrown.
			return new DelegatingTupleQueryResult(new IterationAsTupleQueryResult(aIter)) {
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
			// Drains the entity on failure without raising a second error, so the original
			// exception is the one reported.
			EntityUtils.consumeQuietly(aEntity);

			Throwables.propagateIfInstanceOf(e, ClientException.class);

			throw new ClientException(e);
		}
	}

	@Override
	public boolean askVersions(final SPECMessageContext theContext,
	                           final String theQuery,
	                           final String theBaseURI,
	                           final long theLimit,
	                           final long theOffset,
	                           final Map<String, Value> theBindings,
	                           final Dataset theDataset) throws ClientException {
		final HttpRequestBase aGet = HttpClientImpl.getQueryMethod(queryURI(), theQuery, theBaseURI, theLimit, theOffset, theBindings, theDataset, theContext.getOptions(), delegate().getOptions());

		BaseHttpClient.addConnectionStringParams(aGet, BaseHttpClient.filter(theContext.getOptions()));
		// Asks for a boolean reply, which toBoolean then reads from the entity.
		aGet.addHeader(HttpClient.ACCEPT_BOOLEAN_HEADER);

		HttpResponse aResponse = delegate().execute(aGet, HttpClientImpl.httpContext(theContext), "version ask query");

		try {
			return ApacheHttp.Entities.toBoolean(aResponse.getEntity());
		}
		catch (IOException e) {
			Throwables.propagateIfInstanceOf(e, ClientException.class);
			throw new ClientException(e);
		}
	}

	@Override
	public GraphQueryResult graphVersions(final SPECMessageContext theContext,
	                                       final String theQuery,
	                                       final String theBaseURI,
	                                       final long theLimit,
	                                       final long theOffset,
	                                       final Map<String, Value> theBindings,
	                                       final Dataset theDataset) throws ClientException {
		final HttpRequestBase aGet = HttpClientImpl.getQueryMethod(queryURI(), theQuery, theBaseURI, theLimit, theOffset, theBindings, theDataset, theContext.getOptions(), delegate().getOptions());

		BaseHttpClient.addConnectionStringParams(aGet, BaseHttpClient.filter(theContext.getOptions()));
		// Asks for TriG, so named-graph statements keep their graph.
		aGet.addHeader(HttpClient.ACCEPT_TRIG_HEADER);

		HttpResponse aResponse = delegate().execute(aGet, HttpClientImpl.httpContext(theContext), "version graph query");

		final HttpEntity aEntity = aResponse.getEntity();

		final Header aContentType = aEntity.getContentType();

		// Falls back to TriG when there is no Content-Type header or no parser is registered for
		// its MIME type.
		final RDFFormat aFmt = aContentType == null
		                                          ? RDFFormat.TRIG
		                                          : RDFParserRegistry.getInstance().getFileFormatForMIMEType(aContentType.getValue(),
		                                                                                                     RDFFormat.TRIG);

		final InputStream aContent;
		try {
			aContent = aEntity.getContent();

			// Statements are parsed from the stream using the default parser config with base
			// "tag:drasator:api:", and Namespaces.DEFAULT is given to the result.
			return new DelegatingGraphQueryResult(
				new IterationAsGraphQueryResult(StatementIterations.create(aContent, aFmt, ParserConfigs.getDefaultParserConfig("tag:drasator:api:", true, true))
					, Namespaces.DEFAULT)) {
				// Closes in the same order as the select result: the iteration first, then the
				// stream, logging any error from closing the stream.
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
			// Only IOException is caught here; the entity is drained quietly before the error is
			// wrapped.
			EntityUtils.consumeQuietly(aEntity);

			Throwables.propagateIfInstanceOf(e, ClientException.class);

			throw new ClientException(e);
		}
	}
}
