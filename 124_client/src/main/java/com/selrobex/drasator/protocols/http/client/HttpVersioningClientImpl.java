/*
 * Sends versioning requests to paths under vcs/ on the wrapped client's server and runs them
 * through that client. The write operations POST a plain-text body, either a commit message or
 * fields encoded as CSV by body(), and then consume the response. The three query methods reuse
 * the wrapped HttpClientImpl's query-request builder with the vcs/query URI. They pick a parser
 * from the response Content-Type, with a fixed fallback, and return results that parse lazily and
 * whose close() also closes the response stream. Every catch rethrows a DrasatorException as it is
 * and wraps any other exception it catches.
 */
package com.selrobex.drasator.protocols.http.client;

import au.com.bytecode.opencsv.CSVWriter;

import com.selrobex.common.net.MediaTypes;
import com.selrobex.common.openrdf.query.ForwardingGraphQueryResult;
import com.selrobex.common.openrdf.query.ForwardingTupleQueryResult;
import com.selrobex.common.rdf.impl.StatementIterators;
import com.selrobex.common.rdf.model.Namespaces;
import com.selrobex.common.rdf.query.IOBindingSetIterator;
import com.selrobex.common.rdf.query.IteratorAsGraphQueryResult;
import com.selrobex.common.rdf.query.IteratorAsTupleQueryResult;
import com.selrobex.common.rdf.rio.parser.ParserConfigs;
import com.selrobex.drasator.DrasatorException;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.URI;
import java.util.Map;
import java.util.UUID;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.util.EntityUtils;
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

/**
 * Implementation
 */
final class HttpVersioningClientImpl extends DelegatingHttpClient implements HttpVersioningClient {

	/**
	 * Used only to report failures while a query response stream is being closed.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(HttpVersioningClientImpl.class);

	/**
	 * All requests go through theClient, and the query methods also require it to be an
	 * HttpClientImpl.
	 */
	public HttpVersioningClientImpl(final HttpClient theClient) {
		super(theClient);
	}

	@Override
	public void commit(UUID theTx, final String theMessage) throws DrasatorException {
		// This check runs before any request is built, so a missing transaction fails with
		// IllegalArgumentException instead of producing the path vcs/null/commit_msg.
		Preconditions.checkArgument(theTx != null, "There must be a current transaction to set the commit message");

		// The transaction id goes into the path and the message itself is the plain-text body.
		HttpPost aPost = new HttpPost(URI.create(delegate().url(String.format("vcs/%s/commit_msg", theTx))));
		aPost.setEntity(ApacheHttp.Entities.create(theMessage, MediaTypes.TEXT.toString()));
		try {
			ApacheHttp.HttpResponses.consume(delegate().execute(aPost));
		}
		catch (Exception e) {
			// A DrasatorException from execute is rethrown unchanged. Any other failure is wrapped
			// in one.
			Throwables.propagateIfInstanceOf(e, DrasatorException.class);
			throw new DrasatorException(e);
		}
	}

	@Override
	public void revert(IRI theFromVersion, IRI theToVersion, String theMsg) throws DrasatorException {
		// The body is one CSV record holding the source version IRI, the target version IRI and
		// the message, in that order.
		final HttpPost aPost = new HttpPost(delegate().url("vcs/revert"));
		aPost.setEntity(ApacheHttp.Entities.create(body(theFromVersion.stringValue(), theToVersion.stringValue(), theMsg), MediaTypes.TEXT.toString()));
		try {
			ApacheHttp.HttpResponses.consume(delegate().execute(aPost));
		}
		catch (Exception e) {
			Throwables.propagateIfInstanceOf(e, DrasatorException.class);
			throw new DrasatorException(e);
		}
	}

	@Override
	public void deleteTag(String theTag) throws DrasatorException {
		// The tag name is sent as a CSV record with a single field.
		final HttpPost aPost = new HttpPost(delegate().url("vcs/tags/delete"));
		aPost.setEntity(ApacheHttp.Entities.create(body(theTag), MediaTypes.TEXT.toString()));
		try {
			ApacheHttp.HttpResponses.consume(delegate().execute(aPost));
		}
		catch (Exception e) {
			Throwables.propagateIfInstanceOf(e, DrasatorException.class);
			throw new DrasatorException(e);
		}
	}

	@Override
	public void createTag(IRI theVersion, String theTag) throws DrasatorException {
		// The fields are the version IRI followed by the tag name.
		final HttpPost aPost = new HttpPost(URI.create(delegate().url("vcs/tags/create")));
		aPost.setEntity(ApacheHttp.Entities.create(body(theVersion.stringValue(), theTag), MediaTypes.TEXT.toString()));
		try {
			ApacheHttp.HttpResponses.consume(delegate().execute(aPost));
		}
		catch (Exception e) {
			Throwables.propagateIfInstanceOf(e, DrasatorException.class);
			throw new DrasatorException(e);
		}
	}

	/**
	 * Writes the arguments as one CSV line with opencsv's defaults: each field is quoted, fields
	 * are separated by commas, and the line ends with a newline. For example, body("v1", "a,b")
	 * gives "v1","a,b" followed by a newline, so the comma inside the second field stays part of
	 * that field.
	 */
	private String body(String... theStrings) {
		StringWriter aStringWriter = new StringWriter();
		CSVWriter aWriter = new CSVWriter(aStringWriter);
		aWriter.writeNext(theStrings);
		return aStringWriter.toString();
	}

	/**
	 * All three version query types share this endpoint, and only the Accept header that each
	 * caller adds differs between them.
	 */
	private URI queryURI() {
		return URI.create(delegate().url("vcs/query"));
	}

	@Override
	public TupleQueryResult selectVersions(String theQuery, String theBaseURI, long theLimit, long theOffset, Map<String, Value> theBindings, Dataset theDataset) throws DrasatorException {
		// The cast throws ClassCastException unless the delegate is an HttpClientImpl. execute is
		// called outside the try, so a DrasatorException from it reaches the caller unwrapped.
		final HttpRequestBase get = HttpClientImpl.class.cast(delegate()).getQueryMethod(queryURI(), theQuery, theBaseURI, theLimit, theOffset, -1L, theBindings, theDataset, false);
		get.addHeader(ACCEPT_TUPLE_FORMAT_HEADER);
		final HttpResponse aResponse = delegate().execute(get);

		final HttpEntity entity = aResponse.getEntity();

		final Header contentType = entity.getContentType();
		// If Content-Type is missing, or no result parser is registered for it, the format falls
		// back to PREFERRED_TUPLE_FORMAT.
		TupleQueryResultFormat fmt = contentType == null ? PREFERRED_TUPLE_FORMAT : (TupleQueryResultFormat) QueryResultIO.getParserFormatForMIMEType(contentType.getValue()).orElse(PREFERRED_TUPLE_FORMAT);

		try {
			final InputStream content = entity.getContent();
			// Rows are parsed lazily from the open stream, so the stream has to stay open until
			// the returned result is closed.
			final IOBindingSetIterator iterator = new IOBindingSetIterator(content, fmt);
			iterator.hasNext(); // ensure ioexceptions surface in the try/catch
			return new ForwardingTupleQueryResult(new IteratorAsTupleQueryResult(iterator)) {
				@Override
				public void close() throws QueryEvaluationException {
					try {
						super.close();
					}
					finally {
						try {
							content.close();
						}
						catch (IOException e) {
							LOGGER.warn("There was an error closing the response from the server", e);
						}
					}
				}
			};
		}
		catch (Exception e) {
			// The response body is released before the error propagates, because no result object
			// will take ownership of it.
			EntityUtils.consumeQuietly(entity);
			Throwables.propagateIfInstanceOf(e, DrasatorException.class);
			throw new DrasatorException(e);
		}
	}

	@Override
	public boolean askVersions(String theQuery, String theBaseURI, long theLimit, long theOffset, Map<String, Value> theBindings, Dataset theDataset) throws DrasatorException {
		final HttpRequestBase aMethod = HttpClientImpl.class.cast(delegate()).getQueryMethod(queryURI(), theQuery, theBaseURI, theLimit, theOffset, -1L, theBindings, theDataset, false);
		aMethod.addHeader(ACCEPT_BOOLEAN_HEADER);

		final HttpResponse aResponse = delegate().execute(aMethod);
		try {
			// Only an IOException from reading the entity is caught and wrapped here.
			return ApacheHttp.Entities.toBoolean(aResponse.getEntity());
		}
		catch (IOException e) {
			Throwables.propagateIfInstanceOf(e, DrasatorException.class);
			throw new DrasatorException(e);
		}
	}

	@Override
	public GraphQueryResult graphVersions(String theQuery, String theBaseURI, long theLimit, long theOffset, Map<String, Value> theBindings, Dataset theDataset) throws DrasatorException {
		final HttpRequestBase get = HttpClientImpl.class.cast(delegate()).getQueryMethod(queryURI(), theQuery, theBaseURI, theLimit, theOffset, -1L, theBindings, theDataset, false);

		get.addHeader(ACCEPT_TRIG_HEADER);

		final HttpResponse aResponse = delegate().execute(get);

		final HttpEntity entity = aResponse.getEntity();
		final Header contentType = entity.getContentType();
		// If Content-Type is missing or unrecognised, the format falls back to TriG, which matches
		// the Accept header that was sent.
		RDFFormat fmt = contentType == null ? RDFFormat.TRIG : RDFParserRegistry.getInstance().getFileFormatForMIMEType(contentType.getValue()).orElse(RDFFormat.TRIG);
		try {
			final InputStream content = entity.getContent();
			// Statements are parsed lazily with strict parser settings. Unlike selectVersions,
			// this method does not call hasNext() before returning.
			return new ForwardingGraphQueryResult(new IteratorAsGraphQueryResult(StatementIterators.create(content, fmt, ParserConfigs.strict()), Namespaces.DEFAULT)) {
				@Override
				public void close() throws QueryEvaluationException {
					try {
						super.close();
					}
					finally {
						try {
							content.close();
						}
						catch (IOException e) {
							LOGGER.warn("There was an error while closing the response from the server", e);
						}
					}
				}
			};
		}
		catch (IOException e) {
			// Only IOException is caught here, while selectVersions catches any exception.
			EntityUtils.consumeQuietly(entity);
			Throwables.propagateIfInstanceOf(e, DrasatorException.class);
			throw new DrasatorException(e);
		}
	}
}
