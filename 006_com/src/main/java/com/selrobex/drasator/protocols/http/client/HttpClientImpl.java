/*
 * Implements the HTTP client for a database server. Each operation turns its arguments into a URI
 * under the base URL, adding query, dataset, limit, offset and binding parameters. It sends the
 * request through the inherited execute, using the HttpContext stored in the SPECMessageContext,
 * and turns the response into a boolean, number, string, UUID or a streaming query result. connect
 * must run first, because it builds the HttpContext that httpContext() later looks up. begin puts
 * a transaction UUID into the context: add, remove, removeAll, removeContext and the query paths
 * use it, while commit and rollback return a context with it cleared. Checked exceptions from
 * request building and response handling are wrapped in ClientException unless they already are
 * one.
 */
package com.selrobex.drasator.protocols.http.client;

import com.selrobex.common.base.Option;
import com.selrobex.common.base.Options;
import com.selrobex.common.openrdf.query.Datasets;
import com.selrobex.common.openrdf.query.DelegatingGraphQueryResult;
import com.selrobex.common.openrdf.query.DelegatingTupleQueryResult;
import com.selrobex.common.protocols.client.ClientException;
import com.selrobex.common.protocols.rpc.AuthToken;
import com.selrobex.common.protocols.rpc.Message;
import com.selrobex.common.rdf.RDFFileSupplier;
import com.selrobex.common.rdf.StatementIteration;
import com.selrobex.common.rdf.StatementSource;
import com.selrobex.common.rdf.impl.RDFFileReference;
import com.selrobex.common.rdf.impl.StatementIterationInputStream;
import com.selrobex.common.rdf.impl.StatementIterations;
import com.selrobex.common.rdf.model.Namespaces;
import com.selrobex.common.rdf.query.IOBindingSetIteration;
import com.selrobex.common.rdf.query.IterationAsGraphQueryResult;
import com.selrobex.common.rdf.query.IterationAsTupleQueryResult;
import com.selrobex.common.rdf.rio.RDFCompressedFormat;
import com.selrobex.common.rdf.rio.TurtleValueWriter;
import com.selrobex.common.rdf.rio.parser.ParserConfigs;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.ConnectionConfiguration;
import com.selrobex.drasator.api.Exporter;
import com.selrobex.drasator.protocols.SPECMessageContext;
import com.selrobex.drasator.protocols.client.SPECClientUtil;
import com.selrobex.drasator.protocols.http.FileReferenceOptions;
import com.selrobex.drasator.reasoning.api.ReasoningType;
import com.google.common.base.Charsets;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.google.common.io.ByteStreams;
import com.google.common.io.Closer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.openrdf.model.Namespace;
import org.openrdf.model.Resource;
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
 * HTTP Client implementation
 *
 */
public final class HttpClientImpl extends BaseHttpClient implements HttpClient {

	private static final Logger LOGGER = LoggerFactory.getLogger(HttpClientImpl.class);

	/**
	 * Root that every endpoint URI is built by string concatenation from, and the value getURL
	 * returns; the public constructor forces a trailing '/', while the relative constructor
	 * appends the given path as it stands.
	 */
	private final String baseWithSlash;
	private final URI authURI;
	private final URI sizeURI;
	private final URI explainURI;
	private final URI updateURI;
	private final URI startTxURI;
	/**
	 * Prefix that commit completes by appending the transaction UUID, giving base +
	 * 'transaction/commit/' + uuid; rollbackTxURIBase works the same way.
	 */
	private final String commitTxURIBase;
	private final String rollbackTxURIBase;
	/**
	 * Query endpoint used by queryURI when the context holds no transaction.
	 */
	private final String txlessQueryURIBase;
	/**
	 * Serialization format for statement uploads whose body is built from an iteration rather than
	 * sent from a file as it is; its default MIME type becomes the request content type.
	 */
	private final RDFFormat mDefaultFormat;

	public HttpClientImpl(final URL theURL, final Options theOptions) {
		super(theURL, theOptions);

		// Read once here; the relative constructor copies it from the parent instead of reading
		// options again.
		mDefaultFormat = theOptions.get(HttpOptions.DEFAULT_RDF_FORMAT);

		String aURLStr = theURL.toString();
		// The slash lets each endpoint name be appended directly: a URL ending in /db gives
		// .../db/, so sizeURI is .../db/size and not .../dbsize.
		baseWithSlash = aURLStr.endsWith("/") ? aURLStr : aURLStr + "/";

		sizeURI = URI.create(baseWithSlash + "size");
		explainURI = URI.create(baseWithSlash + "explain");
		updateURI = URI.create(baseWithSlash + "update");
		startTxURI = URI.create(baseWithSlash + "transaction" + "/" + "begin");
		authURI = URI.create(baseWithSlash + "authenticate");

		rollbackTxURIBase = baseWithSlash + "transaction" + "/" + "rollback" + "/";
		commitTxURIBase = baseWithSlash + "transaction" + "/" + "commit" + "/";
		txlessQueryURIBase = baseWithSlash + "query";
	}

	/**
	 * Builds a child client from parent.getURL() + theRelativeURL, sharing the parent's base state
	 * through super(theHttpClient) and its default format. theRelativeURL is appended as it
	 * stands, so it needs a trailing '/' for endpoints to form their own segments: 'x/' gives
	 * .../db/x/size, while 'x' would give .../db/xsize.
	 */
	private HttpClientImpl(final HttpClientImpl theHttpClient, final String theRelativeURL) {
		super(theHttpClient);

		baseWithSlash = theHttpClient.getURL() + theRelativeURL;
		mDefaultFormat = theHttpClient.mDefaultFormat;

		sizeURI = URI.create(baseWithSlash + "size");
		explainURI = URI.create(baseWithSlash + "explain");
		updateURI = URI.create(baseWithSlash + "update");
		startTxURI = URI.create(baseWithSlash + "transaction" + "/" + "begin");
		authURI = URI.create(baseWithSlash + "authenticate");

		rollbackTxURIBase = baseWithSlash + "transaction" + "/" + "rollback" + "/";
		commitTxURIBase = baseWithSlash + "transaction" + "/" + "commit" + "/";
		txlessQueryURIBase = baseWithSlash + "query";
	}

	@Override
	public Options getOptions() {
		return super.getOptions();
	}

	@Override
	public <T> Message<SPECMessageContext, T> execute(final Message<SPECMessageContext, ?> thePacket) throws Exception {
		// Message-based execution always throws here; requests go through
		// execute(SPECMessageContext, HttpRequest, String) instead.
		throw new UnsupportedOperationException();
	}

	@Override
	public HttpClient newClientFromRelativeURL(final String theRelativeURL) {
		return new HttpClientImpl(this, theRelativeURL);
	}

	@Override
	public String getURL() {
		return baseWithSlash;
	}

	@Override
	public URI uri(final String theFragment) {
		// The fragment is appended with no separator of its own, so it should not start with '/'
		// when baseWithSlash already ends with one.
		return URI.create(baseWithSlash + theFragment);
	}

	@Override
	public HttpResponse execute(final SPECMessageContext theContext, final HttpRequest theMessage, final String theAction) throws ClientException {
		// httpContext() throws IllegalArgumentException for a context that never went through
		// connect, before any request is sent.
		return execute(theMessage, httpContext(theContext), theAction);
	}

	@Override
	public SPECMessageContext connect(final String theIndex, final String theUser, final char[] thePW, final Options theOptions) throws ClientException {

		// The credentials go into a fresh HttpContext, which is stored in the returned
		// SPECMessageContext so that later calls reuse this authenticated context.
		HttpContext aContext = buildHttpContext(theUser, thePW);

		HttpGet get = get(authURI, theOptions);

		get.addHeader(ACCEPT_JSON_HEADER);

		HttpResponse response = execute(get, aContext, "connect");

		try {

			// Every property of the returned JSON object becomes a connection option. 'reasoning'
			// is parsed with ReasoningType.valueOf, so an unknown name fails and is wrapped in
			// ClientException. Booleans stay booleans, and any number is read as a long, so 1.5
			// becomes 1. Strings and non-primitive values go through getAsString.
			JsonObject aJSON = parseResponseAsJsonObject(response);

			Options aOpts = Options.create();

			for (Map.Entry<String, JsonElement> aEntry : aJSON.entrySet()) {
				if (aEntry.getKey().equals("reasoning")) {
					aOpts.set(ConnectionConfiguration.REASONING, ReasoningType.valueOf(aEntry.getValue().getAsString()));
				}
				else {
					if (aEntry.getValue().isJsonPrimitive()) {
						JsonPrimitive aPrimitive = aEntry.getValue().getAsJsonPrimitive();
						if (aPrimitive.isBoolean()) {
							aOpts.set(Option.create(aEntry.getKey()), aPrimitive.getAsBoolean());
						}
						else if (aPrimitive.isNumber()) {
							aOpts.set(Option.create(aEntry.getKey()), aPrimitive.getAsLong());
						}
						else {
							aOpts.set(Option.create(aEntry.getKey()), aEntry.getValue().getAsString());
						}
					}
					else {
						// Gson's getAsString throws for a JSON object or null, and the catch below
						// turns that into a ClientException, so connect fails on such a property.
						aOpts.set(Option.create(aEntry.getKey()), aEntry.getValue().getAsString());
					}
				}
			}

			// The builder sets the database and credentials first, then all server-reported
			// options, then the reasoning type from the caller's options, and last the HttpContext
			// that every later call looks up.
			return SPECMessageContext.newBuilder()
			                         .database(theIndex)
			                         .auth(AuthToken.create(theUser, thePW))
			                         .setAll(aOpts)
			                         .reasoning(theOptions.get(SPECMessageContext.REASONING_TYPE))
			                         .set(HttpOptions.HTTP_CONTEXT, aContext)
			                         .build();
		}
		catch (Exception e) {
			Throwables.propagateIfInstanceOf(e, ClientException.class);
			throw new ClientException(e);
		}
		finally {
			// The response is consumed whether or not parsing succeeded, so the connection is
			// released in both cases.
			ApacheHttp.HttpResponses.consumeQuietly(response);
		}
	}

	@Override
	public boolean ask(final SPECMessageContext theHttpContext,
	                   final String theQuery,
	                   final String theBaseURI,
	                   final long theLimit,
	                   final long theOffset,
	                   final Map<String, Value> theBindings,
	                   final Dataset theDataset) throws ClientException {

		// queryURI picks the transaction's query path when the context has a transaction,
		// otherwise the plain query endpoint.
		HttpRequestBase get = getQueryMethod(queryURI(theHttpContext.getTx()),
		                                     theQuery,
		                                     theBaseURI,
		                                     theLimit,
		                                     theOffset,
		                                     theBindings,
		                                     theDataset,
		                                     theHttpContext.getOptions(),
		                                     getOptions());

		// The filtered context options are also attached to the request as connection-string
		// parameters.
		addConnectionStringParams(get, filter(theHttpContext.getOptions()));

		get.addHeader(ACCEPT_BOOLEAN_HEADER);

		HttpResponse response = execute(get, httpContext(theHttpContext), "ask query");

		try {
			// The body is read as a boolean; an IOException while reading it is wrapped in
			// ClientException.
			return ApacheHttp.Entities.toBoolean(response.getEntity());
		}
		catch (IOException e) {
			Throwables.propagateIfInstanceOf(e, ClientException.class);
			throw new ClientException(e);
		}
	}

	@Override
	public TupleQueryResult select(final SPECMessageContext theHttpContext,
	                               final String theQuery,
	                               final String theBaseURI,
	                               final long theLimit,
	                               final long theOffset,
	                               final Map<String, Value> theBindings,
	                               final Dataset theDataset) throws ClientException {

		HttpRequestBase get = getQueryMethod(queryURI(theHttpContext.getTx()),
		                                     theQuery,
		                                     theBaseURI,
		                                     theLimit,
		                                     theOffset,
		                                     theBindings,
		                                     theDataset,
		                                     theHttpContext.getOptions(),
		                                     getOptions());

		get.addHeader(ACCEPT_TUPLE_FORMAT_HEADER);

		// Queries that contain the textMatch property string only get a different action label;
		// the same request is sent in both cases.
		HttpResponse response = theQuery.contains("http://jena.hpl.hp.com/ARQ/property#textMatch")
		                        ? execute(get, httpContext(theHttpContext), "search query")
		                        : execute(get, httpContext(theHttpContext), "select query");

		HttpEntity entity = response.getEntity();

		Header contentType = entity.getContentType();

		// Uses PREFERRED_TUPLE_FORMAT when there is no Content-Type header or its MIME type is not
		// a known tuple format.
		TupleQueryResultFormat fmt = contentType == null
		                             ? PREFERRED_TUPLE_FORMAT
		                             : TupleQueryResultFormat.forMIMEType(contentType.getValue(), PREFERRED_TUPLE_FORMAT);

		try {
			final InputStream content = entity.getContent();
			final IOBindingSetIteration i = new IOBindingSetIteration(content, fmt);
			// read ahead so that errors in the response surface here
			i.hasNext();

			// The returned result owns the response stream. Closing it closes the iteration first
			// and then the stream, and only logs a failure to close the stream. A caller that
			// never closes the result leaves the response unread.
			return new DelegatingTupleQueryResult(new IterationAsTupleQueryResult(i)) {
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
			// The entity is drained before rethrowing, because no result object will take
			// ownership of the stream.
			EntityUtils.consumeQuietly(entity);
			Throwables.propagateIfInstanceOf(e, ClientException.class);
			throw new ClientException(e);
		}
	}

	@Override
	public Boolean update(final SPECMessageContext theHttpContext,
	                      final String theQuery,
	                      final String theBaseURI,
	                      final Map<String, Value> theBindings,
	                      final Dataset theDataset) throws ClientException {

		// Builds the form body. 'update' is always sent and 'baseURI' only when given. For a real
		// dataset it adds one using-graph-uri for each default graph, default remove graph and
		// default insert graph, and one using-named-graph-uri for each named graph.
		ApacheHttp.Parameters.ParameterListBuilder aBuilder = ApacheHttp.Parameters.builder();

		aBuilder.parameter("update", theQuery);

		if (theBaseURI != null) {
			aBuilder.parameter("baseURI", theBaseURI);
		}

		// NO_DATASET is compared by identity; an equal Dataset that is a different instance still
		// has its graphs sent.
		if (theDataset != null && theDataset != Datasets.NO_DATASET) {

			for (org.openrdf.model.URI aURI : theDataset.getDefaultGraphs()) {
				aBuilder.parameter("using-graph-uri", aURI.stringValue());
			}
			for (org.openrdf.model.URI aURI : theDataset.getNamedGraphs()) {
				aBuilder.parameter("using-named-graph-uri", aURI.stringValue());
			}
			for (org.openrdf.model.URI aURI : theDataset.getDefaultRemoveGraphs()) {
				aBuilder.parameter("using-graph-uri", aURI.stringValue());
			}
			if (theDataset.getDefaultInsertGraph() != null) {
				aBuilder.parameter("using-graph-uri", theDataset.getDefaultInsertGraph().stringValue());
			}
		}

		// Updates are always POSTed to updateURI, whatever their length, and the context's
		// transaction is not part of this path.
		HttpPost aPostRequest = post(updateURI, theHttpContext.getOptions());
		aPostRequest.setEntity(aBuilder.postBody());
		aPostRequest.addHeader(ACCEPT_BOOLEAN_HEADER);

		// Bindings are added as '$'-prefixed URI query parameters, even though the update itself
		// travels in the POST body.
		maybeAssertBindings(aPostRequest, theBindings);

		HttpResponse response = execute(aPostRequest, httpContext(theHttpContext), "update query");

		try {
			// Only an exact 200 counts as success: a 204 or any other status the call returns
			// gives false instead of an exception.
			return response.getStatusLine().getStatusCode() == 200;
		}
		finally {
			// Both the response and the form body are drained before returning, whatever the
			// status.
			ApacheHttp.HttpResponses.consumeQuietly(response);
			EntityUtils.consumeQuietly(aPostRequest.getEntity());
		}
	}

	@Override
	public GraphQueryResult graph(final SPECMessageContext theHttpContext,
	                              final String theQuery,
	                              final String theBaseURI,
	                              final long theLimit,
	                              final long theOffset,
	                              final Map<String, Value> theBindings,
	                              final Dataset theDataset) throws ClientException {


		HttpRequestBase get = getQueryMethod(queryURI(theHttpContext.getTx()),
		                                     theQuery,
		                                     theBaseURI,
		                                     theLimit,
		                                     theOffset,
		                                     theBindings,
		                                     theDataset,
		                                     theHttpContext.getOptions(),
		                                     getOptions());

		// As in ask, the filtered context options travel as connection-string parameters.
		addConnectionStringParams(get, filter(theHttpContext.getOptions()));

		get.addHeader(ACCEPT_TRIG_HEADER);

		HttpResponse aResponse = execute(get, httpContext(theHttpContext), "graph query");

		HttpEntity entity = aResponse.getEntity();

		Header contentType = entity.getContentType();

		// Uses TriG when there is no Content-Type header or the registry does not know its MIME
		// type.
		RDFFormat fmt = contentType == null
		                ? RDFFormat.TRIG
		                : RDFParserRegistry.getInstance().getFileFormatForMIMEType(contentType.getValue(), RDFFormat.TRIG);

		try {
			final InputStream content = entity.getContent();
			// Statements are parsed from the response stream with the default parser config built
			// for the 'tag:drasator:api:' prefix and exposed with Namespaces.DEFAULT.
			return new DelegatingGraphQueryResult(new IterationAsGraphQueryResult(StatementIterations.create(content,
			                                                                                                 fmt,
			                                                                                                 ParserConfigs.getDefaultParserConfig("tag:drasator:api:", true, true)),
			                                                                      Namespaces.DEFAULT)) {
				// Same ownership rule as in select: closing the result closes the stream, and a
				// failure to close it is only logged.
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
			// Drains the entity so the connection is released when no result is returned.
			EntityUtils.consumeQuietly(entity);
			Throwables.propagateIfInstanceOf(e, ClientException.class);
			throw new ClientException(e);
		}
	}

	@Override
	public boolean add(final SPECMessageContext theHttpContext, final StatementSource theStmtsToAdd) throws ClientException {

		// The path is base + transaction UUID + '/add', so the context needs a begun transaction.
		// With no transaction, toString() throws NullPointerException before any request is built.
		URI uri = URI.create(baseWithSlash + theHttpContext.getTx().toString() + "/" + "add");
		HttpPost post = post(uri, Options.empty());

		try {

			// The request body depends on the kind of statement source; see appendSourceToRequest.
			appendSourceToRequest(post, theStmtsToAdd);

			HttpResponse anAddResponse = execute(post, httpContext(theHttpContext), "adding data");

			// Uses the non-quiet consume so that a failure while reading the response surfaces and
			// is wrapped in ClientException.
			ApacheHttp.HttpResponses.consume(anAddResponse);

			// Returns true whenever no exception occurred; failures never produce false.
			return true;
		}
		catch (Exception e) {
			Throwables.propagateIfInstanceOf(e, ClientException.class);
			throw new ClientException(e);
		}
		finally {
			// Draining the request entity releases the file or iteration stream behind the body,
			// even when sending failed.
			EntityUtils.consumeQuietly(post.getEntity());
		}
	}

	@Override
	public boolean remove(final SPECMessageContext theHttpContext, final StatementSource theStmtsToAdd) throws ClientException {

		// Same flow as add but posts to '/remove'; theStmtsToAdd here holds the statements to
		// remove.
		URI uri = URI.create(baseWithSlash + theHttpContext.getTx().toString() + "/" + "remove");
		HttpPost post = post(uri, Options.empty());

		try {
			appendSourceToRequest(post, theStmtsToAdd);

			HttpResponse aRemoveResponse = execute(post, httpContext(theHttpContext), "removing data");

			ApacheHttp.HttpResponses.consume(aRemoveResponse);

			return true;
		}
		catch (Exception e) {
			Throwables.propagateIfInstanceOf(e, ClientException.class);
			throw new ClientException(e);
		}
		finally {
			EntityUtils.consumeQuietly(post.getEntity());
		}
	}

	@Override
	public boolean removeAll(final SPECMessageContext theHttpContext) throws ClientException {

		// Posts to the transaction's '/clear' path with no graph parameter; like add, this needs a
		// transaction in the context.
		URI uri = URI.create(baseWithSlash + theHttpContext.getTx().toString() + "/" + "clear");

		try {

			HttpResponse aRemoveAllResponse = execute(post(uri, Options.empty()), httpContext(theHttpContext), "clear database");

			ApacheHttp.HttpResponses.consume(aRemoveAllResponse);

			return true;
		}
		catch (Exception e) {
			Throwables.propagateIfInstanceOf(e, ClientException.class);
			throw new ClientException(e);
		}
	}

	@Override
	public boolean removeContext(final SPECMessageContext theHttpContext, final Resource theContextToRemove) throws ClientException {
		// A null context is sent as graph-uri=DEFAULT and any other resource as its string value,
		// giving .../<uuid>/clear?graph-uri=<value>.
		URI uri = ApacheHttp.URIs.uri(baseWithSlash + theHttpContext.getTx().toString() + "/" + "clear",
		                              ImmutableList.of(new BasicNameValuePair("graph-uri", (theContextToRemove == null) ? "DEFAULT"
		                                                                                                                : theContextToRemove.stringValue())));

		try {
			HttpResponse aRemoveContextResponse = execute(post(uri, Options.empty()), httpContext(theHttpContext), "clear context");

			ApacheHttp.HttpResponses.consume(aRemoveContextResponse);

			return true;
		}
		catch (Exception e) {
			Throwables.propagateIfInstanceOf(e, ClientException.class);
			throw new ClientException(e);
		}
	}

	@Override
	public SPECMessageContext begin(final SPECMessageContext theHttpContext) throws ClientException {

		// The response body is parsed as the new transaction's UUID and copied into a context
		// rebuilt from the old one, which the caller must use for transactional calls.
		HttpResponse response = execute(post(startTxURI, Options.empty()), httpContext(theHttpContext), "transaction start");

		try {
			return theHttpContext.toBuilder().tx(ApacheHttp.Entities.toUUID(response.getEntity())).build();
		}
		catch (Exception e) {
			Throwables.propagateIfInstanceOf(e, ClientException.class);
			throw new ClientException(e);
		}
	}

	@Override
	public SPECMessageContext commit(final SPECMessageContext theHttpContext) throws ClientException {
		// Runs the transaction check before getTx() is used to build the commit URI.
		SPECClientUtil.assertInTx(theHttpContext);

		// The URI is commitTxURIBase + UUID, giving .../transaction/commit/<uuid>.
		URI aCommitURI = URI.create(commitTxURIBase + theHttpContext.getTx().toString());
		HttpPost post = post(aCommitURI, Options.empty());

		try {

			HttpResponse response = execute(post, httpContext(theHttpContext), "transaction commit of '" + theHttpContext.getTx().toString() + "'");

			ApacheHttp.HttpResponses.consume(response);

			// The returned context has no transaction, so later queries go back to the
			// non-transactional query endpoint.
			return theHttpContext.toBuilder().tx(null).build();
		}
		catch (Exception e) {
			Throwables.propagateIfInstanceOf(e, ClientException.class);
			throw new ClientException(e);
		}
	}

	@Override
	public String explain(final SPECMessageContext theContext,
	                      final String theQuery,
	                      final String theBaseURI,
	                      final long theLimit,
	                      final long theOffset,
	                      final Map<String, Value> theBindings,
	                      final Dataset theDataset) throws ClientException {
		try {
			// Always targets explainURI rather than the transaction query path, sets no Accept
			// header, and returns the body as text.
			HttpResponse aResponse = execute(getQueryMethod(explainURI,
			                                                theQuery,
			                                                theBaseURI,
			                                                theLimit,
			                                                theOffset,
			                                                theBindings,
			                                                theDataset,
			                                                theContext.getOptions(),
			                                                getOptions()), httpContext(theContext), "explain query");

			return ApacheHttp.Entities.toString(aResponse.getEntity());
		}
		catch (Exception e) {
			Throwables.propagateIfInstanceOf(e, ClientException.class);
			throw new ClientException(e);
		}
	}

	@Override
	public SPECMessageContext rollback(final SPECMessageContext theHttpContext) throws ClientException {
		SPECClientUtil.assertInTx(theHttpContext);

		// The URI is rollbackTxURIBase + UUID, giving .../transaction/rollback/<uuid>.
		URI rollbackURI = URI.create(rollbackTxURIBase + theHttpContext.getTx().toString());
		HttpPost post = post(rollbackURI, Options.empty());

		try {

			HttpResponse response = execute(post, httpContext(theHttpContext), "transaction rollback of '" + theHttpContext.getTx().toString() + "'");

			ApacheHttp.HttpResponses.consume(response);

			// assume the tx is null now
			return theHttpContext.toBuilder().tx(null).build();
		}
		catch (Exception e) {
			Throwables.propagateIfInstanceOf(e, ClientException.class);
			throw new ClientException(e);
		}
	}

	@Override
	public long size(final SPECMessageContext theHttpContext) throws ClientException {
		// Builds the GET from the client's own options rather than the context's, and reads the
		// body as a long count.
		HttpGet get = get(sizeURI, getOptions());

		try {
			return ApacheHttp.Entities.toLong(execute(get, httpContext(theHttpContext), "size").getEntity());
		}
		catch (Exception e) {
			Throwables.propagateIfInstanceOf(e, ClientException.class);
			throw new ClientException(e);
		}
	}

	@Override
	public void export(final SPECMessageContext theHttpContext,
	                   final Set<org.openrdf.model.URI> theContexts,
	                   final RDFFormat theFormat,
	                   final Iterable<Namespace> theNamespaces,
	                   final OutputStream theOutput,
	                   final File theObfConfig) throws ClientException {

		// One graph-uri parameter per requested context; an empty set sends none.
		ApacheHttp.Parameters.ParameterListBuilder aBuilder = ApacheHttp.Parameters.builder();
		for (org.openrdf.model.URI aURI : theContexts) {
			aBuilder.parameter("graph-uri", aURI.toString());
		}

		// A null theObfConfig sends no 'obf' parameter. The Exporter default instance, compared by
		// identity, sends 'DEFAULT', and any other File sends its path string.
		if (theObfConfig != null) {
			if (theObfConfig == Exporter.DEFAULT_OBFUSCATION) {
				aBuilder.parameter("obf", "DEFAULT");
			}
			else {
				aBuilder.parameter("obf", theObfConfig.toString());
			}
		}

		HttpGet get = get(aBuilder.uri(baseWithSlash + "export"), Options.empty());

		// The Accept header asks for the requested format's default MIME type.
		ApacheHttp.HttpRequests.accept(get, theFormat.getDefaultMIMEType());

		HttpResponse aResponse = execute(get, httpContext(theHttpContext), "export");

		Closer aCloser = Closer.create();
		try {
			InputStream aStream = aResponse.getEntity().getContent();

			// Both theOutput and the response stream are registered with the Closer, so the
			// caller's output stream is closed when export returns, on success and on failure.
			aCloser.register(theOutput);
			aCloser.register(aStream);

			ByteStreams.copy(aStream, theOutput);
		}
		catch (Exception e) {
			Throwables.propagateIfInstanceOf(e, ClientException.class);
			throw new ClientException(e);
		}
		finally {
			// Close failures are only logged, so an error from the copy itself is not masked.
			closeQuietly(aCloser);
		}
	}

	@Override
	public String serverExport(final SPECMessageContext theHttpContext,
	                           final Set<org.openrdf.model.URI> theContexts,
	                           final RDFFormat theFormat,
	                           final File theObfConfig) throws ClientException {

		ApacheHttp.Parameters.ParameterListBuilder aBuilder = ApacheHttp.Parameters.builder();
		for (org.openrdf.model.URI aURI : theContexts) {
			aBuilder.parameter("graph-uri", aURI.toString());
		}

		// 'server-side' is added with a null value and 'file' carries the format name; the
		// response body is returned as a string.
		aBuilder.parameter("server-side", null)
		        .parameter("file", theFormat.getName());

		if (theObfConfig != null) {
			if (theObfConfig == Exporter.DEFAULT_OBFUSCATION) {
				aBuilder.parameter("obf", "DEFAULT");
			}
			else {
				aBuilder.parameter("obf", theObfConfig.toString());
			}
		}
		HttpGet get = get(aBuilder.uri(baseWithSlash + "export"), Options.empty());

		try {
			return ApacheHttp.Entities.toString(execute(get, httpContext(theHttpContext), "server side export").getEntity());
		}
		catch (Exception e) {
			Throwables.propagateIfInstanceOf(e, ClientException.class);
			throw new ClientException(e);
		}
	}

	/**
	 * Common query method (mostly) used by the query services
	 *
	 */
	public static HttpRequestBase getQueryMethod(final URI theHttpURI,
	                                             final String theQuery,
	                                             final String theBaseURI,
	                                             final long theLimit,
	                                             final long theOffset,
	                                             final Map<String, Value> theBindings,
	                                             final Dataset theDataset,
	                                             final Options theOptions,
	                                             final Options theConnectionOptions) {

		// Shared by ask, select, graph and explain; it is static, so it works only from its
		// arguments and does not read per-instance state.
		ApacheHttp.Parameters.ParameterListBuilder aBuilder = ApacheHttp.Parameters.builder();

		aBuilder.parameter("query", theQuery);


		if (theBaseURI != null) {
			aBuilder.parameter("baseURI", theBaseURI);
		}

		// -1 means no limit is sent; 0 or any other value is sent as it is. offset follows the
		// same rule.
		if (theLimit != -1L) {
			aBuilder.parameter("limit", String.valueOf(theLimit));
		}

		if (theOffset != -1L) {
			aBuilder.parameter("offset", String.valueOf(theOffset));
		}

		// Only default and named graphs are sent for queries, as default-graph-uri and
		// named-graph-uri; remove and insert graphs are ignored here.
		if (theDataset != null && theDataset != Datasets.NO_DATASET) {

			for (org.openrdf.model.URI aURI : theDataset.getDefaultGraphs()) {
				aBuilder.parameter("default-graph-uri", aURI.stringValue());
			}
			for (org.openrdf.model.URI aURI : theDataset.getNamedGraphs()) {
				aBuilder.parameter("named-graph-uri", aURI.stringValue());
			}
		}

		HttpRequestBase aRequest;

		// Only the query text's length is compared, with a strict less-than. With a maximum of
		// 1000, a 999-character query becomes a GET with all parameters in the URI, while a
		// 1000-character query becomes a POST with a form body.
		if (theQuery.length() < theConnectionOptions.get(HttpOptions.HTTP_MAX_HTTP_GET_QUERY_LENGTH)) {
			aRequest = get(aBuilder.uri(theHttpURI), theOptions);
		}
		else {
			HttpPost post = post(theHttpURI, theOptions);
			post.setEntity(aBuilder.postBody());
			aRequest = post;
		}

		// Bindings are appended after the GET/POST choice, so they always end up in the URI's
		// query string and never in the body.
		maybeAssertBindings(aRequest, theBindings);

		return aRequest;
	}

	private URI queryURI(final UUID txId) {
		// A transaction gives base + uuid + '/query'; no transaction gives base + 'query'.
		return URI.create((txId == null) ? txlessQueryURIBase : baseWithSlash + txId.toString() + "/" + "query");
	}

	/**
	 * Swallows and logs IOException so callers in finally blocks do not replace an earlier
	 * exception.
	 */
	private void closeQuietly(final Closer theCloser) {
		try {
			theCloser.close();
		}
		catch (IOException e) {
			LOGGER.error("There was an error closing the streams", e);
		}
	}


	/**
	 * Get the HTTP context from the spec context.  Throws error if none found
	 *
	 * @param theContext the context to find the session info in
	 * @return the HTTP context
	 */
	static HttpContext httpContext(final SPECMessageContext theContext) {
		// Every request method depends on this lookup; a context that was not produced by connect
		// fails here with IllegalArgumentException.
		HttpContext aHttpContext = theContext.get(HttpOptions.HTTP_CONTEXT);
		if (aHttpContext == null) {
			throw new IllegalArgumentException("SPEC Context missing HTTP context information");
		}
		return aHttpContext;
	}

	private static void maybeAssertBindings(final HttpRequestBase theRequest, final Map<String, Value> theBindings) {
		// A null or empty map leaves the request unchanged.
		if (theBindings == null || theBindings.isEmpty()) {
			return;
		}

		// Values are written in Turtle syntax, with the EXTENDED namespaces available for
		// prefixing.
		TurtleValueWriter tvw = new TurtleValueWriter(Namespaces.EXTENDED);

		// Starts from the request's current URI, so parameters already set for a GET are kept.
		URIBuilder aBuilder = new URIBuilder(theRequest.getURI());

		for (Map.Entry<String, Value> aEntry : theBindings.entrySet()) {
			// Bindings with a null value are skipped rather than sent empty.
			if (aEntry.getValue() != null) {
				aBuilder.addParameter("$" + aEntry.getKey(), tvw.write(aEntry.getValue()));
			}
		}

		try {
			// If the rebuilt URI cannot be built, the error is logged and the request keeps its
			// previous URI.
			theRequest.setURI(aBuilder.build());
		}
		catch (URISyntaxException e) {
			LOGGER.error(e.getMessage());
		}
	}

	/**
	 * Set the entity on the base request to hold the given statements.
	 *
	 * @param theBase      the request to set the entity on
	 * @param theSource the statements to add to the request
	 */
	private void appendSourceToRequest(final HttpEntityEnclosingRequestBase theBase,
	                                   final StatementSource theSource) throws DrasatorException {

		HttpEntity aEntity = null;

		// A file reference is sent as a JSON description built by FileReferenceOptions, not as the
		// file's contents.
		if (theSource instanceof RDFFileReference) {
			FileReferenceOptions aOpts = new FileReferenceOptions((RDFFileReference) theSource);

			StringEntity entity = new StringEntity(aOpts.toJsonString(), Charsets.UTF_8);
			entity.setContentType("application/json");
			aEntity = entity;
		}
		else if (theSource instanceof RDFFileSupplier) {
			RDFFileSupplier aRDFFileSupplier = (RDFFileSupplier) theSource;
			RDFFormat aFormat = aRDFFileSupplier.getFormat();

			// formats without contexts pass the source's graph as a request parameter
			if (!aFormat.supportsContexts() && theSource.getContext() != null) {
				ApacheHttp.HttpRequests.appendURIParameter(theBase, "graph-uri", theSource.getContext().stringValue());
			}

			try {
				// A supplier has three cases: no file (stream its input), a .zip or .bz2 file
				// (re-serialize its statements), or any other file (stream it raw).
				File aFile = aRDFFileSupplier.get();

				if (aFile == null) {
					// Gzip is decided from the format's compression here, because there is no file
					// name to inspect.
					boolean aGzip = RDFCompressedFormat.getCompression(aFormat) == RDFCompressedFormat.Compression.GZIP;

					BasicHttpEntity entity = new BasicHttpEntity();
					entity.setContent(aRDFFileSupplier.getInput());

					if (aGzip) {
						entity.setContentEncoding("gzip");
					}

					entity.setContentType(aFormat.getDefaultMIMEType());

					aEntity = entity;
				}
				else if (aFile.getName().endsWith(".zip") || aFile.getName().endsWith(".bz2")) {
					BasicHttpEntity entity = new BasicHttpEntity();
					entity.setContent(new StatementIterationInputStream(statements(theSource), mDefaultFormat));
					entity.setContentType(mDefaultFormat.getDefaultMIMEType());

					aEntity = entity;
				}
				else {
					// Only a '.gz' suffix adds gzip Content-Encoding: data.ttl.gz is sent
					// gzip-encoded with the Turtle MIME type, while data.ttl is sent as it is.
					boolean aGzip = aFile.getName().endsWith(".gz");

					String aEncoding = null;

					aEncoding = aGzip ? "gzip" : null;

					BasicHttpEntity entity = new BasicHttpEntity();
					entity.setContent(aRDFFileSupplier.getInput());

					if (aEncoding != null) {
						entity.setContentEncoding(aEncoding);
					}

					entity.setContentType(aFormat.getDefaultMIMEType());

					aEntity = entity;
				}
			}
			catch (IOException e) {
				// IOExceptions from get() or getInput() surface as DrasatorException, which the
				// add and remove callers wrap in ClientException.
				throw new DrasatorException(e);
			}
		}
		else {
			// Any other source is serialized from its statement iteration in mDefaultFormat.
			BasicHttpEntity entity = new BasicHttpEntity();

            entity.setContent(new StatementIterationInputStream(statements(theSource), mDefaultFormat));
            entity.setContentType(mDefaultFormat.getDefaultMIMEType());

            aEntity = entity;
		}

		// The entity's stream is consumed when the request is executed; add and remove drain it
		// afterwards in their finally blocks.
		theBase.setEntity(aEntity);
	}

    /**
     * Return the {@link StatementIteration} of all the statements from the source.
     *
     * @param source        the {@link StatementSource}
     * @return              the {@link StatementIteration}
     * @throws DrasatorException if there is an error obtaining the statements
     */
    private StatementIteration<? extends Exception> statements(final StatementSource source) throws DrasatorException {
        try {
            return source.iteration();
        }
        catch (Exception e) {
            // A DrasatorException from the source is rethrown unchanged, and any other exception is
            // wrapped in one.
            Throwables.propagateIfInstanceOf(e, DrasatorException.class);

            throw new DrasatorException(e);
        }
    }
}
