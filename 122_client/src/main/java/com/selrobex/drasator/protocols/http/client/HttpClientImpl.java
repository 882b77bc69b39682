/*
 * Implements the database client over HTTP by turning each call into a request against URLs built
 * from one base address, then turning the response into a result. Query methods share
 * getQueryMethod, which encodes a request's fields as parameters and sends them as GET, or as POST
 * when the URI would be too long. Results are parsed lazily: select, plan and paths parse on a
 * daemon executor, and graph reads an iterator over the body. In each of these the HTTP response
 * stays open until the result's end callback (onResponseEnd) or error callback (onParseError)
 * runs. Transaction calls and updates take a UUID that goes into the path.
 */
package com.selrobex.drasator.protocols.http.client;

import com.selrobex.drasator.protocols.http.HTTPProtocolConsts;

import com.selrobex.common.base.Change;
import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.base.Option;
import com.selrobex.common.base.Options;
import com.selrobex.common.base.Streams;
import com.selrobex.common.base.SystemUtil;
import com.selrobex.common.cancellation.DummyCancellationPoint;
import com.selrobex.common.rdf.RDFFileSupplier;
import com.selrobex.common.rdf.StatementIterator;
import com.selrobex.common.rdf.StatementSource;
import com.selrobex.common.rdf.impl.StatementIterators;
import com.selrobex.common.rdf.impl.StreamStatementSources;
import com.selrobex.common.rdf.query.IteratorAsGraphQueryResult;
import com.selrobex.common.rdf.query.PathQueryResult;
import com.selrobex.common.rdf.query.TuplesAsPathQueryResult;
import com.selrobex.common.rdf.rio.ParserConfigs;
import com.selrobex.common.rdf.rio.TurtleValueWriter;
import com.selrobex.common.util.concurrent.DaemonExecutor;
import com.selrobex.drasator.CommitResult;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.TxInfo;
import com.selrobex.drasator.api.ConnectionConfiguration;
import com.selrobex.drasator.api.Exporter;
import com.selrobex.drasator.api.impl.ConnectionChangeType;
import com.selrobex.drasator.db.DatabaseOptions;
import com.selrobex.drasator.icv.shacl.ShaclBasedDataModelGenerator;
import com.selrobex.drasator.metadata.MetaProperty;
import com.selrobex.drasator.protocols.http.admin.JsonSerializableOptions;
import com.selrobex.drasator.protocols.http.admin.TxInfoOptions;
import com.google.common.base.MoreObjects;
import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.io.ByteStreams;
import com.google.common.io.Closer;
import com.drasator.model.DataModel;
import com.drasator.model.DataModelFormat;
import com.drasator.stark.Namespace;
import com.drasator.stark.Namespaces;
import com.drasator.stark.Resource;
import com.drasator.stark.Statement;
import com.drasator.stark.Value;
import com.drasator.stark.Values;
import com.drasator.stark.io.FileFormat;
import com.drasator.stark.io.RDFFormat;
import com.drasator.stark.io.RDFFormats;
import com.drasator.stark.io.RDFParsers;
import com.drasator.stark.query.Dataset;
import com.drasator.stark.query.Datasets;
import com.drasator.stark.query.GraphQueryResult;
import com.drasator.stark.query.QueryExecutionFailure;
import com.drasator.stark.query.SelectQueryResult;
import com.drasator.stark.query.io.QueryResultFormat;
import com.drasator.stark.query.io.QueryResultFormats;
import com.drasator.stark.query.io.QueryResultParsers;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Stream;

import org.apache.commons.io.input.CloseShieldInputStream;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.KerberosCredentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>Implementation of {@link com.selrobex.drasator.protocols.http.client.HttpClient}</p>
 */
public final class HttpClientImpl extends BaseHttpClient implements HttpClient {

	private static final Logger LOGGER = LoggerFactory.getLogger(HttpClientImpl.class);

	// Number of parsed query results to put in each batch.
	private static final int QUERY_RESULT_BATCH_SIZE = SystemUtil.getPropertyAsInt("com.drasator.client.result.batch", 1024);
	
	// reusable empty array
	private static final NameValuePair[] NO_PARAMS = new NameValuePair[0];

	/**
	 * Base URL that always ends in exactly one slash; every endpoint URL in this class is built by
	 * appending a path to it.
	 */
	private final String baseWithSlash;
	private final URI sizeURI;

	/**
	 * Fixed endpoints are built once in the constructor; the commit and rollback bases end in "/"
	 * so that only the transaction id has to be appended later.
	 */
	private final URI updateURI;
	private final URI startTxURI;
	private final String commitTxURIBase;
	private final String rollbackTxURIBase;

	/**
	 * RDF format used to serialize statement sources into request bodies, for add, remove and
	 * uploaded export configuration files.
	 */
	private final RDFFormat mDefaultFormat;

	/**
	 * Result format for select and plan: it is sent as the Accept MIME type, and the body is
	 * parsed as this format without checking the response Content-Type.
	 */
	private final QueryResultFormat mDefaultQueryResultFormat;

	/**
	 * Options keyed by each Option's toString form; it is filled once by the static block below
	 * and shared by all instances.
	 */
	private static final Map<String, Option> OPTS = Maps.newHashMap();

	static {
		// pre-populate the static options map
		Stream.concat(Stream.<MetaProperty>of(
			DatabaseOptions.NAMESPACES,
			DatabaseOptions.ARCHETYPES,
			DatabaseOptions.CONNECTION_TIMEOUT,
			DatabaseOptions.ONLINE,
			DatabaseOptions.QUERY_ALL_GRAPHS,
			DatabaseOptions.QUERY_PLAN_REUSE,
			DatabaseOptions.QUERY_TIMEOUT,
			DatabaseOptions.NAME,
			DatabaseOptions.CREATION_TIME,
			DatabaseOptions.STRICT_PARSING,
			DatabaseOptions.PRESERVE_BNODE_IDS,
			DatabaseOptions.MODIFICATION_TIME,
			DatabaseOptions.TRANSACTION_LOGGING),
			Streams.stream(DatabaseOptions.defaults("").iterator()))
			// make an option
			.map(mp -> Option.create(mp.getName(), mp.getDefaultValue()))
			// store it in the map
			.forEach(aOpt -> {
				// The explicit properties come first in the stream and the defaults after them, so
				// when both yield the same key, the later put replaces the earlier entry.
				final Option option = OPTS.put(aOpt.toString(), aOpt);
			});
	}

	/**
	 * Create a new client for the database endpoint at the given URL.
	 * <p/>
	 * This method doesn't test the URL to ensure that it is valid, so it is up
	 * to the caller to ensure that it is.
	 *
	 * @param theURL     the URL for the database
	 * @param theOptions Any required options are provided directly
	 */
	public HttpClientImpl(final URL theURL, final Options theOptions) {
		// The formats are read from theOptions here; the URL is not checked, and only a trailing
		// slash is added when needed.
		super(theURL, theOptions);

		this.mDefaultFormat = theOptions.get(HttpOptions.DEFAULT_RDF_FORMAT);
		this.mDefaultQueryResultFormat = theOptions.get(HttpOptions.DEFAULT_QUERY_RESULT_FORMAT);

		final String aURLStr = theURL.toString();

		baseWithSlash = aURLStr.endsWith("/") ? aURLStr : aURLStr + "/";

		sizeURI = URI.create(baseWithSlash + "size");

		updateURI = URI.create(baseWithSlash + "update");
		// Unlike the commit and rollback bases, startTxURI has no trailing slash, so begin()
		// appends "/" and the id itself.
		startTxURI = URI.create(baseWithSlash + "transaction" + "/" + "begin");
		rollbackTxURIBase = baseWithSlash + "transaction" + "/" + "rollback" + "/";
		commitTxURIBase = baseWithSlash + "transaction" + "/" + "commit" + "/";
	}

	@Override
	public Options connect(final String theUser, final char[] thePW) throws DrasatorException {
		// The password array is copied into a String for the Apache credentials object; the
		// credentials are then handled by the Credentials overload.
		final UsernamePasswordCredentials aCreds = new UsernamePasswordCredentials(theUser, String.valueOf(thePW));

		return connect(aCreds);
	}

	@Override
	public Options connect(final Credentials theCredentials) throws DrasatorException {
		// resetContext receives the credentials before any request is sent, so the authenticate
		// call below already goes out with them.
		resetContext(theCredentials);

		// Only Kerberos credentials cause a round trip here; for other credentials connect sends
		// no request, and it returns an empty Options in both cases.
		if (theCredentials instanceof KerberosCredentials) {
			consumeResponse(executeHttpGet("authenticate"));
		}

		return Options.create();
	}

	@Override
	public boolean ask(final QueryRequest theRequest) throws DrasatorException {
		// Sent to the "query" endpoint, asking for a boolean result, which toBoolean reads from
		// the response.
		final HttpRequestBase aRequest = getQueryMethod(theRequest);
		aRequest.addHeader(ACCEPT_BOOLEAN_HEADER);
		try {
			HttpResponse aResponse = execute(aRequest);
			return ApacheHttp.HttpResponses.toBoolean(aResponse);
		} catch (IOException e) {
			// IO failures that are already the client's own exception type are rethrown unchanged;
			// any other IOException is wrapped.
			Throwables.propagateIfInstanceOf(e, DrasatorException.class);
			throw new DrasatorException(e);
		}
	}

	@Override
	public SelectQueryResult select(final QueryRequest theRequest) throws DrasatorException {
		final HttpRequestBase aRequest = getQueryMethod(theRequest);
		aRequest.addHeader(new BasicHeader("Accept", mDefaultQueryResultFormat.defaultMimeType()));

		// The response is not closed on success, because the returned result keeps reading its
		// body.
		final HttpResponse aResponse = execute(aRequest);
		final HttpEntity aEntity = aResponse.getEntity();

		// The response will be closed by onResponseEnd() in the QueryResult handlers.
		try {
			return getTupleResultsFromHttpContext(aEntity, mDefaultQueryResultFormat, aResponse);
		} catch (Exception e) {
			// On a parse setup failure the body is drained so the connection is released before
			// the error is rethrown.
			ApacheHttp.HttpResponses.consumeQuietly(aResponse);
			Throwables.propagateIfInstanceOf(e, DrasatorException.class);
			throw new DrasatorException(e);
		}
	}

	/**
	 * Uses the same result format as select queries.
	 * @param theRequest a query request
	 * @return a select query result that is the plan
	 */
	@Override
	public SelectQueryResult plan(final QueryRequest theRequest) throws DrasatorException {
		// Built exactly like select, against the same "query" endpoint and with the same Accept
		// type; only the fields of theRequest make the server return a plan.
		final HttpRequestBase aRequest = getQueryMethod(theRequest);
		aRequest.addHeader(new BasicHeader("Accept", mDefaultQueryResultFormat.defaultMimeType()));

		final HttpResponse aResponse = execute(aRequest);
		final HttpEntity aEntity = aResponse.getEntity();

		// The response will be closed by onResponseEnd() in the QueryResult handlers.
		try {
			return getTupleResultsFromHttpContext(aEntity, mDefaultQueryResultFormat, aResponse);
		} catch (Exception e) {
			ApacheHttp.HttpResponses.consumeQuietly(aResponse);
			Throwables.propagateIfInstanceOf(e, DrasatorException.class);
			throw new DrasatorException(e);
		}
	}

	@Override
	public void update(final QueryRequest theRequest) throws DrasatorException {
		// always use POST

		final ApacheHttp.Parameters.ParameterListBuilder aBuilder = ApacheHttp.Parameters.builder();

		// Updates are always POSTed with form parameters in the body, so a long update string is
		// never limited by URI length.
		aBuilder.parameter("update", theRequest.query());

		if (theRequest.baseURI() != null) {
			aBuilder.parameter("baseURI", theRequest.baseURI());
		}

		final Dataset aDataset = theRequest.dataset();
		if (aDataset != null) {
			// Datasets.NO_DATASET is compared by identity and, like null, adds no graph
			// parameters.
			if (aDataset != Datasets.NO_DATASET) {
				for (Resource aURI : aDataset.defaultGraphs()) {
					aBuilder.parameter("using-graph-uri", aURI.toString());
				}

				for (Resource aURI : aDataset.namedGraphs()) {
					aBuilder.parameter("using-named-graph-uri", aURI.toString());
				}

				for (Resource aURI : aDataset.defaultRemoveGraphs()){
					aBuilder.parameter("remove-graph-uri", aURI.toString());
				}

				// At most one insert graph is sent, and only when the Optional holds a value.
				if (aDataset.defaultInsertGraph().isPresent()) {
					aBuilder.parameter("insert-graph-uri", aDataset.defaultInsertGraph().get().toString());
				}

				for (Resource aURI : aDataset.excludedGraphs()) {
					aBuilder.parameter(HTTPProtocolConsts.EXCLUDE_GRAPH_URI, aURI.toString());
				}
			}
		}

		// without a schema the operation doesn't use reasoning
		if (theRequest.schema() != null) {
			// A non-null schema adds two parameters: reasoning=true and the schema name.
			aBuilder.parameter("reasoning", "true");
			aBuilder.parameter("schema", theRequest.schema());
		}

		addHints(aBuilder, theRequest.hints());

		// A timeout of -1 means none was set, so no parameter is sent.
		if (theRequest.timeout() != -1) {
			aBuilder.parameter("timeout", String.valueOf(theRequest.timeout()));
		}

		final UUID aTx = theRequest.tx().orElse(null);
		// With a transaction id such as abc the target is base + "abc/update"; without one it is
		// the shared updateURI.
		HttpPost aPostRequest = new HttpPost(aTx == null ? updateURI : URI.create(baseWithSlash + aTx.toString() + "/" + "update"));

		aPostRequest.setEntity(aBuilder.postBody());
		aPostRequest.addHeader(ACCEPT_BOOLEAN_HEADER);

		// Bindings go into the request URI as query parameters even though the other parameters
		// are in the POST body.
		maybeAssertBindings(aPostRequest, theRequest.bindings());

		// The response body is drained and ignored; a failed update surfaces only through
		// execute().
		ApacheHttp.HttpResponses.consumeQuietly(execute(aPostRequest));
	}

	@Override
	public GraphQueryResult graph(final QueryRequest theRequest) throws DrasatorException {
		final HttpRequestBase aRequest = getQueryMethod(theRequest);
		// The Accept header asks for TriG; the body is parsed in the format named by the response
		// Content-Type, falling back to TriG when the header is missing or the MIME type is
		// unknown.
		aRequest.addHeader(ACCEPT_TRIG_HEADER);
		final HttpResponse aResponse = execute(aRequest);
		final HttpEntity aEntity = aResponse.getEntity();
		final Header contentType = aEntity.getContentType();
		final RDFFormat fmt = contentType == null ? RDFFormats.TRIG : RDFFormats.forMime(contentType.getValue()).orElse(RDFFormats.TRIG);
		try {
			final InputStream content = aEntity.getContent();
			// CloseShieldInputStream keeps the parser from closing the entity stream; the response
			// is released separately through onResponseEnd.
			final CloseableIterator<Statement> statements = StatementIterators.create(new CloseShieldInputStream(content), fmt, ParserConfigs.lax());

			// The end callback releases the response when iteration finishes, and parse errors are
			// mapped through onParseError so that an error reported by the server in trailers
			// takes precedence.
			return new IteratorAsGraphQueryResult(statements, Namespaces.DEFAULT, () -> onResponseEnd(aResponse), (err) -> onParseError(err, aResponse));
		}
		catch (IOException e) {
			ApacheHttp.HttpResponses.consumeQuietly(aResponse);
			Throwables.propagateIfInstanceOf(e, DrasatorException.class);
			throw new DrasatorException(e);
		}
	}

	@Override
	public PathQueryResult paths(final QueryRequest theRequest) throws DrasatorException {
		final HttpRequestBase aRequest = getQueryMethod(theRequest);

		aRequest.addHeader(ACCEPT_TUPLE_FORMAT_HEADER);

		final HttpResponse aResponse = execute(aRequest);
		final HttpEntity aEntity = aResponse.getEntity();
		final Header contentType = aEntity.getContentType();
		// Unlike select, the tuple format comes from the response Content-Type, falling back to
		// PREFERRED_TUPLE_FORMAT when the header is missing or unknown.
		final QueryResultFormat fmt = contentType == null ? PREFERRED_TUPLE_FORMAT : QueryResultFormats.forMime(contentType.getValue()).orElse(PREFERRED_TUPLE_FORMAT);
		try {
			final SelectQueryResult aTuples = getTupleResultsFromHttpContext(aEntity, fmt, aResponse);

			// The tuples parsed from the body are adapted into path results by
			// TuplesAsPathQueryResult.
			return new TuplesAsPathQueryResult(aTuples);
		}
		catch (Exception e) {
			ApacheHttp.HttpResponses.consumeQuietly(aResponse);
			Throwables.propagateIfInstanceOf(e, DrasatorException.class);
			throw new DrasatorException(e);
		}
	}


	/**
	 * Starts parsing the body asynchronously on the shared daemon executor, delivering
	 * QUERY_RESULT_BATCH_SIZE tuples per batch (default 1024), with no cancellation and with
	 * callbacks that release or report on theResponse.
	 */
	private SelectQueryResult getTupleResultsFromHttpContext(final HttpEntity theEntity, final QueryResultFormat theFormat, final HttpResponse theResponse) throws IOException {
		InputStream content = theEntity.getContent();

		try {
			SelectQueryResult result = QueryResultParsers.readSelectAsync(
					content,
					DaemonExecutor.get(),
					theFormat,
					QUERY_RESULT_BATCH_SIZE,
					new DummyCancellationPoint(),
					() -> onResponseEnd(theResponse),
					(err) -> onParseError(err, theResponse));
			// A failure raised by this first read falls into the catch below, which releases the
			// response before rethrowing, instead of appearing later during iteration.
			result.hasNext(); // Force it to open() and reach the first tuple.
			return result;
		}
		catch (Exception e) {
			// The response is ended here, and the caller then drains it again through
			// consumeQuietly.
			onResponseEnd(theResponse);
			throw e;
		}
	}

	/**
	 * The body is drained first because HTTP chunked trailers arrive only after the last chunk, so
	 * they can be read only then. A server-side error in the trailers is returned; otherwise the
	 * parse error is wrapped in QueryExecutionFailure.
	 */
	private RuntimeException onParseError(final Exception err, final HttpResponse theResponse) {
		ApacheHttp.HttpResponses.consumeQuietly(theResponse);

		final RuntimeException errFromServer = httpTrailersToException(ApacheHttp.HttpResponses.getHttpTrailers(theResponse));

		return MoreObjects.firstNonNull(errFromServer, new QueryExecutionFailure(err));
	}

	@Override
	public InputStream executeReadQuery(final QueryRequest theRequest) throws DrasatorException {
		// Returns the raw entity stream in the format the request asks for; on success the caller
		// owns the stream and must close it to release the connection.
		final HttpRequestBase aRequest = getQueryMethod(theRequest);
		aRequest.addHeader(new BasicHeader("Accept", theRequest.format().defaultMimeType()));

		final HttpResponse aResponse = execute(aRequest);
		final HttpEntity aEntity = aResponse.getEntity();

		try {
			return aEntity.getContent();
		}
		catch (Exception e) {
			ApacheHttp.HttpResponses.consumeQuietly(aResponse);
			Throwables.propagateIfInstanceOf(e, DrasatorException.class);
			throw new DrasatorException(e);
		}
	}

	@Override
	public CommitResult applyChange(final UUID theTxId, final Change<ConnectionChangeType, Object> theChange, TxAction action) throws DrasatorException {

		// Capacity 3 covers the most parameters this method adds: begin, commit and graph-uri.
		final List<NameValuePair> aParams = Lists.newArrayListWithCapacity(3);

		if (action == TxAction.BEGIN || action == TxAction.BEGIN_AND_COMMIT) {
			// begin and commit are valueless flags; BEGIN_AND_COMMIT sends both in one request.
			aParams.add(new BasicNameValuePair("begin", null));
		}
		if (action == TxAction.COMMIT || action == TxAction.BEGIN_AND_COMMIT) {
			aParams.add(new BasicNameValuePair("commit", null));
		}

		// For transaction id abc and an Add change the path is base + "abc/add"; RemoveContext and
		// RemoveAll both map to "clear" and differ only by graph-uri.
		String aURL = baseWithSlash + theTxId.toString() + "/";
		final ConnectionChangeType aChangeType = theChange.getChangeType();
		switch (aChangeType) {
			case Add:
				aURL += "add";
				break;
			case Remove:
				aURL += "remove";
				break;
			case RemoveContext:
				aURL += "clear";
				final Resource aContextToRemove = (Resource) theChange.getChange();
				final String aContextParam =
					aContextToRemove == null ? "default" : Value.lex(aContextToRemove);
				aParams.add(new BasicNameValuePair("graph-uri", aContextParam));
				break;
			case RemoveAll:
				aURL += "clear";
				break;
			default:
				// This is thrown before the try block, so it reaches the caller as an
				// IllegalArgumentException and is not wrapped.
				throw new IllegalArgumentException(theChange.getChangeType() + " is not supported");
		}

		final URI aURI = ApacheHttp.URIs.uri(aURL, aParams);
		final HttpPost aRequest = new HttpPost(aURI);

		try {
			// Only Add and Remove carry statements, which are serialized as the request body;
			// clear requests have no body.
			if (aChangeType == ConnectionChangeType.Add || aChangeType == ConnectionChangeType.Remove) {
				appendSourceToRequest(aRequest, (StatementSource) theChange.getChange());
			}
			final HttpResponse aResponse = execute(aRequest);

			// The server's answer, whether the transaction was only begun or also committed, is
			// parsed into a CommitResult.
			return ApacheHttp.HttpResponses.toObject(aResponse, CommitResult.class);
		}
		catch (Exception e) {
			Throwables.propagateIfInstanceOf(e, DrasatorException.class);
			throw new DrasatorException(e);
		}
		finally {
			// we built up the request entity ourselves, so release its
			// entity stream / statement source here
			EntityUtils.consumeQuietly(aRequest.getEntity());
		}
	}

	@Override
	public void begin(final UUID theTxId, final String theSchema) throws DrasatorException {
		try {
			// For id abc and schema s this POSTs to base + "transaction/begin/abc?schema=s";
			// without a schema no parameter is added.
			HttpResponse response = execute(new HttpPost(ApacheHttp.URIs.uri(startTxURI + "/" + theTxId.toString(), reasoningParam(theSchema))));
			ApacheHttp.HttpResponses.consume(response);
		}
		catch (Exception e) {
			// Unlike the other methods, begin rethrows unchecked exceptions as they are. Only
			// checked exceptions are wrapped in DrasatorException.
			Throwables.throwIfInstanceOf(e, DrasatorException.class);
			Throwables.throwIfUnchecked(e);
			throw new DrasatorException(e);
		}
	}

	private NameValuePair[] reasoningParam(final String theSchema) {
		// NO_PARAMS is a shared empty array, so the common case without a schema allocates
		// nothing.
		return theSchema != null ? new NameValuePair[]{new BasicNameValuePair("schema", theSchema)} : NO_PARAMS;
	}

	private static void assertInTx(final UUID theTxId) throws DrasatorException {
		// Checked before any URL is built, so a missing id gives a descriptive error instead of a
		// NullPointerException from toString.
		if (theTxId == null) {
			throw new DrasatorException("Cannot initiate transaction operation, transaction credentials are missing.");
		}
	}

	@Override
	public CommitResult commit(final UUID theTxId) throws DrasatorException {
		assertInTx(theTxId);
		// POSTs to base + "transaction/commit/" + id and asks for JSON, which is parsed into the
		// CommitResult.
		final HttpPost post = new HttpPost(URI.create(commitTxURIBase + theTxId.toString()));
		post.addHeader(new BasicHeader("Accept", "application/json"));
		
		try {
			final HttpResponse aResponse = execute(post);
			return ApacheHttp.HttpResponses.toObject(aResponse, CommitResult.class);
		}
		catch (Exception e) {
			Throwables.propagateIfInstanceOf(e, DrasatorException.class);
			throw new DrasatorException(e);
		}
	}
	
	@Override
	public String explain(QueryRequest theRequest) throws DrasatorException {
		try {
			// Uses the "explain" endpoint, placed under the transaction path when the request has
			// a transaction, and returns the response body as text.
			return ApacheHttp.HttpResponses.toString(execute(getQueryMethod("explain", theRequest)));
		} catch (Exception e) {
			Throwables.throwIfInstanceOf(e, DrasatorException.class);
			throw new DrasatorException(e);
		}
	}

	@Override
	public void rollback(final UUID theTxId) throws DrasatorException {
		assertInTx(theTxId);
		// POSTs to base + "transaction/rollback/" + id; the response body is drained and nothing
		// is returned.
		final HttpPost post = new HttpPost(URI.create(rollbackTxURIBase + theTxId.toString()));

		try {
			ApacheHttp.HttpResponses.consume(execute(post));
		}
		catch (Exception e) {
			Throwables.propagateIfInstanceOf(e, DrasatorException.class);
			throw new DrasatorException(e);
		}	
	}

	/**
	 * GETs sizeURI with exact=true or exact=false and, when theTx is given, a transaction
	 * parameter, then parses the body as a long.
	 */
	private long size(final boolean theExact, final UUID theTx) {
		final ApacheHttp.Parameters.ParameterListBuilder aBuilder = ApacheHttp.Parameters.builder();

		try {
			aBuilder.parameter("exact", theExact);

			if (theTx != null) {
				aBuilder.parameter("transaction", theTx.toString());
			}

			return ApacheHttp.HttpResponses.toLong(execute(new HttpGet(aBuilder.uri(sizeURI))));
		}
		catch (Exception e) {
			Throwables.propagateIfInstanceOf(e, DrasatorException.class);
			throw new DrasatorException(e);
		}
	}

	@Override
	public long size() throws DrasatorException {
		// The fast count: exact is false and no transaction is given.
		return size(false, null);
	}

	@Override
	public long exactSize(final UUID theTx) throws DrasatorException {
		// exactSize passes theTx straight through, so a null id counts outside any transaction.
		return size(true, theTx);
	}

	private StatementSource createStatementSource(final File theFile) {
		try {
			// The RDF format is chosen from the file name, with Turtle when it cannot be told; the
			// source has a null context, which means the default graph.
			return StreamStatementSources.oneTime().create(RDFFormats.forFile(theFile, RDFFormats.TURTLE), theFile, null);
		}
		catch (IOException e) {
			throw new DrasatorException(e);
		}
	}

	/**
	 * Builds a GET to the export endpoint, or a POST when a configuration file other than the
	 * default sentinel must be uploaded; theServerSideFormat is null when the data should come
	 * back in the response body.
	 */
	private HttpRequest createExportRequest(final Collection<Resource> theContexts, final File theObfConfig, final RDFFormat theServerSideFormat, final RDFFormat theFormat) throws DrasatorException {
		final ApacheHttp.Parameters.ParameterListBuilder aBuilder = ApacheHttp.Parameters.builder();

		// PRETTY_TURTLE has Turtle's mime type: the server tells them apart by this parameter, as for queries
		if (theFormat.equals(RDFFormats.PRETTY_TURTLE)) {
			aBuilder.parameter("prettify", "true");
		}

		for (Resource aURI : theContexts) {
			aBuilder.parameter("graph-uri", aURI.toString());
		}

		if (theServerSideFormat != null) {
			// server-side is a valueless flag; the format is sent by its base name and any
			// compression as a separate parameter.
			aBuilder.parameter("server-side", null)
							.parameter("format", RDFFormats.baseFormat(theServerSideFormat).name());

			final FileFormat.Compression aCompression = RDFFormats.compressionOf(theServerSideFormat);
			if (aCompression != null) {
				aBuilder.parameter("compression", aCompression.name());
			}
		}

		if (theObfConfig != null) {
			if (theObfConfig != Exporter.DEFAULT_OBFUSCATION) {
				// client side obfuscation
				if (!theObfConfig.exists()) {
					throw new DrasatorException("Configuration file not found: " + theObfConfig);
				}

				// use post request because it needs to contain an entity

				final HttpPost post = new HttpPost(aBuilder.uri(baseWithSlash + "export"));

				// The configuration file is read as statements and serialized into the POST body
				// in mDefaultFormat.
				appendSourceToRequest(post, createStatementSource(theObfConfig));

				return post;
			}

			// server-side obfuscation
			aBuilder.parameter("obf", "DEFAULT");
		}

		return new HttpGet(aBuilder.uri(baseWithSlash + "export"));
	}


	@Override
	public void export(final Collection<Resource> theContexts, final RDFFormat theFormat, final Iterable<Namespace> theNamespaces, final OutputStream theOutput, final File theObfConfig) throws DrasatorException {
		// A null server-side format makes the server stream the export back, and the bytes are
		// copied to theOutput.
		final HttpRequest request = createExportRequest(theContexts, theObfConfig, null, theFormat);

		// The Accept header is the requested format's default MIME type.
		ApacheHttp.HttpRequests.accept(request, theFormat.defaultMimeType());

		final Closer aCloser = Closer.create();

		final HttpResponse aResponse = execute(request);

		try {
			final InputStream aStream = aResponse.getEntity().getContent();
			// both streams are closed once the copy is done

			aCloser.register(theOutput);
			// Guava's Closer closes in reverse order of registration, so the response stream is
			// closed before theOutput.
			aCloser.register(aStream);

			ByteStreams.copy(aStream, theOutput);
		}
		catch (Exception e) {
			Throwables.propagateIfInstanceOf(e, DrasatorException.class);
			throw new DrasatorException(e);
		}
		finally {
			// Both streams are closed, with errors only logged, and then the response is drained,
			// whether the copy succeeded or failed.
			closeQuietly(aCloser);
			ApacheHttp.HttpResponses.consumeQuietly(aResponse);
		}
	}

	@Override
	public String serverExport(final Collection<Resource> theContexts, final RDFFormat theFormat, final File theObfConfig) throws DrasatorException {
		// theFormat serves as both the server-side format and the requested format; the response
		// body is returned as text.
		final HttpRequest request = createExportRequest(theContexts, theObfConfig, theFormat, theFormat);

		try {
			return ApacheHttp.HttpResponses.toString(execute(request));
		}
		catch (Exception e) {
			Throwables.propagateIfInstanceOf(e, DrasatorException.class);
			throw new DrasatorException(e);
		}
	}

	@Override
	public DataModel generateModel(DataModelFormat theInputFormat, Options theOptions) throws DrasatorException {
		// Asks the model endpoint to turn the given input format into prettified SHACL, which is
		// then parsed as Turtle and built into a DataModel.
		ApacheHttp.Parameters.ParameterListBuilder aBuilder = ApacheHttp.Parameters.builder();
		aBuilder.parameter("input", theInputFormat.getName());
		aBuilder.parameter("prettify", "true");
		aBuilder.parameter("output", DataModelFormat.SHACL.getName());

		// The schema comes from this client's connection options, not from theOptions; theOptions
		// only supply connection-string parameters and configure the generator.
		final String aSchema = getOptions().get(ConnectionConfiguration.REASONING_SCHEMA);
		if (null != aSchema) {
			aBuilder.parameter("schema", aSchema);
		}

		final HttpGet aHttpGet = new HttpGet(aBuilder.uri(this.baseWithSlash + "model"));
		BaseHttpClient.addConnectionStringParams(aHttpGet, theOptions);

		// try-with-resources closes the response after the model is fully built from the parsed
		// statements.
		try (CloseableHttpResponse aResponse = execute(aHttpGet)) {
			return new ShaclBasedDataModelGenerator(RDFParsers.read(aResponse.getEntity().getContent(), RDFFormats.TURTLE)).generate(theOptions).build();
		} catch (Exception e) {
			Throwables.propagateIfInstanceOf(e, DrasatorException.class);
			throw new DrasatorException(e);
		}
	}

	/**
	 * Each hint goes as a "pragma.NAME=VALUE" parameter.
	 */
	private static void addHints(final ApacheHttp.Parameters.ParameterListBuilder theBuilder, final Map<String, String> theHints) {
		// For example a hint x=y becomes the parameter HINT_PREFIX + "x" with value y; an empty
		// map adds nothing.
		theHints.forEach((theName, theValue) -> theBuilder.parameter(HTTPProtocolConsts.HINT_PREFIX + theName, theValue));
	}

	public HttpRequestBase getQueryMethod(QueryRequest theRequest) {
		// Plain queries go to the "query" endpoint, under the transaction path when the request
		// has a transaction.
		return getQueryMethod("query", theRequest);
	}
	
	public HttpRequestBase getQueryMethod(String thePath, QueryRequest theRequest) {
		return getQueryMethod(uri(thePath, theRequest.tx()), theRequest);
	}
	
	/**
	 * Encodes every set field of req as a parameter; limit, offset and timeout use -1 to mean
	 * unset.
	 */
	public HttpRequestBase getQueryMethod(final URI theHttpURI, QueryRequest req) {
		
		String theQuery = req.query();
		String theBaseURI = req.baseURI();
		long theLimit = req.limit();
		long theOffset = req.offset();
		long theTimeout = req.timeout();
		Map<String, Value> theBindings = req.bindings();
		Dataset theDataset = req.dataset();
		String theSchema = req.schema();
		FileFormat theFormat = req.format();
		boolean theVerbose = req.isVerbose();
		boolean theRefreshGA = req.refreshGraphAliases();
		
		final ApacheHttp.Parameters.ParameterListBuilder aBuilder = ApacheHttp.Parameters.builder();

		aBuilder.parameter("query", theQuery);

		if (theBaseURI != null) {
			aBuilder.parameter("baseURI", theBaseURI);
		}

		if (theLimit != -1) {
			aBuilder.parameter("limit", String.valueOf(theLimit));
		}

		if (theOffset != -1) {
			aBuilder.parameter("offset", String.valueOf(theOffset));
		}

		if (theTimeout != -1) {
			aBuilder.parameter("timeout", String.valueOf(theTimeout));
		}

		// Update requests use using-graph-uri names, but queries use default-graph-uri and
		// named-graph-uri; excluded graphs share one name in both.
		if (theDataset != null && theDataset != Datasets.NO_DATASET) {
			for (Resource aURI : theDataset.defaultGraphs()) {
				aBuilder.parameter("default-graph-uri", aURI.toString());
			}

			for (Resource aURI : theDataset.namedGraphs()) {
				aBuilder.parameter("named-graph-uri", aURI.toString());
			}

			for (Resource aURI : theDataset.excludedGraphs()) {
				aBuilder.parameter(HTTPProtocolConsts.EXCLUDE_GRAPH_URI, aURI.toString());
			}
		}

		// without a schema the query doesn't use reasoning
		if (theSchema != null) {
			aBuilder.parameter("reasoning", "true");
			aBuilder.parameter("schema", theSchema);
		}

		if (theVerbose) {
			aBuilder.parameter("verbose", true);
		}

		// Any requested format turns on useNamespaces; only PRETTY_TURTLE also adds prettify,
		// because it shares Turtle's MIME type.
		if (theFormat != null) {
			aBuilder.parameter("useNamespaces", "true");

			if (theFormat.equals(RDFFormats.PRETTY_TURTLE)) {
				aBuilder.parameter("prettify", "true");
			}
		}

		if (theRefreshGA) {
			aBuilder.parameter("refresh_ga", true);
		}

		if (req.isProfile()) {
			aBuilder.parameter(HTTPProtocolConsts.PARAM_PROFILE, true);
		}

		addHints(aBuilder, req.hints());

		final URI aReqURI = aBuilder.uri(theHttpURI);

		// fall back to POST when the GET request would be too long
		final HttpRequestBase aRequest;
		// The comparison is strict: with a limit of 1000, a 999-character URI is sent by GET,
		// while 1000 or more is POSTed to theHttpURI with the parameters in the body.
		if (aReqURI.toString().length() < getOptions().get(HttpOptions.HTTP_MAX_HTTP_GET_QUERY_LENGTH)) {
			aRequest = new HttpGet(aReqURI);
		}
		else {
			final HttpPost aPostRequest = new HttpPost(theHttpURI);

			aPostRequest.setEntity(aBuilder.postBody());

			aRequest = aPostRequest;
		}

		// Bindings are added after GET or POST is chosen, so they always go into the URI query and
		// are not counted in the length check.
		maybeAssertBindings(aRequest, theBindings);

		return aRequest;
	}
	
	private URI uri(String endpoint, Optional<UUID> txId) {
		// With transaction abc and endpoint "query" this yields base + "abc/query"; with no
		// transaction it yields base + "query".
		return URI.create(baseWithSlash + txId.map(id -> id + "/").orElse("") + endpoint);
	}
	
	private URI sizeURI(final UUID txId) {
		return URI.create(txId == null ? baseWithSlash + "size" : baseWithSlash + txId.toString() + "/" + "size");
	}

	/**
	 * Failures to close are logged and not rethrown, so cleanup never replaces the exception
	 * already being thrown.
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
	 * Each binding with a non-null value is added to the existing URI query as "$name", with the
	 * value written in Turtle syntax using the extended namespaces; null values and empty or null
	 * maps add nothing.
	 */
	private static void maybeAssertBindings(HttpRequestBase theRequest, Map<String, Value> theBindings) {
		if (theBindings != null && !theBindings.isEmpty()) {
			TurtleValueWriter tvw = new TurtleValueWriter(Namespaces.EXTENDED);

			URIBuilder aBuilder = new URIBuilder(theRequest.getURI());

			theBindings.entrySet().stream()
				.filter(aEntry -> aEntry.getValue() != null)
				.forEach(aEntry -> aBuilder.addParameter("$" + aEntry.getKey(), tvw.write(aEntry.getValue())));

			try {
				theRequest.setURI(aBuilder.build());
			}
			catch (URISyntaxException e) {
				LOGGER.error(e.getMessage());
			}
		}
	}

	private void appendSourceToRequest(final HttpEntityEnclosingRequestBase theBase, final StatementSource theSource) throws DrasatorException {
		// The source is serialized in mDefaultFormat; only file sources with a named, non-default
		// context also add a graph-uri parameter to the URI.
		HttpEntity aEntity = ApacheHttp.Entities.create(theSource, mDefaultFormat);

		// if it's a file type and the context isn't default, use the graph-uri
		// parameter (a null context is the default graph)
		if (theSource instanceof RDFFileSupplier && theSource.getContext() != null && !Values.isDefaultGraph(theSource.getContext())) {
			ApacheHttp.HttpRequests.appendURIParameter(theBase, "graph-uri", theSource.getContext().toString());
		}

		theBase.setEntity(aEntity);
	}

	@Override
	public Map<String, Object> status() throws DrasatorException {
		// GETs the status endpoint as JSON and converts the parsed object to a map; an IOException
		// while reading is wrapped with a message.
		final HttpGet get = new HttpGet(url("status"));
		get.addHeader(ACCEPT_JSON_HEADER);
		
		try (CloseableHttpResponse response = execute(get)) {
			return HttpAdminClientImpl.toMap(parseResponseAsJsonObject(response));
		} catch (IOException e) {
			throw new DrasatorException("Error while getting db status", e);
		}
	}

	/**
	 * Any failure opening the source's statements is rethrown as the client's own exception type,
	 * wrapping it when needed.
	 */
	private StatementIterator statements(final StatementSource source) throws DrasatorException {
		try {
			return source.statements();
		}
		catch (Exception e) {
			Throwables.propagateIfInstanceOf(e, DrasatorException.class);
			throw new DrasatorException(e);
		}
	}

	@Override
	public Collection<TxInfo> transactions(String theDb) {
		// GETs the transaction list as JSON, parses it into TxInfoOptions and returns its
		// transactions; the response is closed by try-with-resources.
		final HttpGet get = new HttpGet(url("transaction"));
		get.addHeader(ACCEPT_JSON_HEADER);
		
		try (CloseableHttpResponse response = execute(get)) {
			JsonSerializableOptions<TxInfoOptions> aResult = parseResponseAsJson(response, TxInfoOptions.class);
			return aResult.getObject().getTransactions();
		} catch (IOException e) {
			throw new DrasatorException("Error while getting transactions", e);
		}
	}
}
