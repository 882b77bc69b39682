/*
 * Wraps a database server's HTTP protocol as Java calls. Each call builds a URI under the base
 * URL, sends it through a pooled Apache HttpClient, turns error responses into typed exceptions,
 * and parses the body into a boolean, UUID, number, text, or streamed tuple or graph result. Most
 * requests go through execute, which adds the protocol header and the sd-connection-string
 * parameter, sends the request, then runs checkResponseCode. beginTransaction returns a UUID that
 * later calls embed in their URIs for add, remove, clear, query, commit and rollback. Copies made
 * by getNonReasoningAPI share the client, context and closed flag with their source.
 */
package com.selrobex.drasator.protocols.http.client;

import com.selrobex.common.base.Option;
import com.selrobex.common.base.Options;
import com.selrobex.common.openrdf.query.DelegatingGraphQueryResult;
import com.selrobex.common.openrdf.query.DelegatingTupleQueryResult;
import com.selrobex.common.protocols.AuthenticationException;
import com.selrobex.common.protocols.AuthorizationException;
import com.selrobex.common.rdf.RDFFileSupplier;
import com.selrobex.common.rdf.StatementIteration;
import com.selrobex.common.rdf.StatementSource;
import com.selrobex.common.rdf.impl.RDFFileReference;
import com.selrobex.common.rdf.impl.StatementIterationInputStream;
import com.selrobex.common.rdf.impl.StatementIterations;
import com.selrobex.common.rdf.model.Namespaces;
import com.selrobex.common.rdf.query.GraphQueryResultIteration;
import com.selrobex.common.rdf.query.IOBindingSetIteration;
import com.selrobex.common.rdf.query.IterationAsGraphQueryResult;
import com.selrobex.common.rdf.query.IterationAsTupleQueryResult;
import com.selrobex.drasator.Datasets;
import com.selrobex.drasator.DrasatorConfiguration;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.ConnectionConfiguration;
import com.selrobex.drasator.api.admin.AdminConnection;
import com.selrobex.drasator.api.admin.AdminConnectionConfiguration;
import com.selrobex.drasator.protocols.http.FileReferenceOptions;
import com.selrobex.drasator.protocols.http.HTTPProtocolConsts;
import com.selrobex.drasator.protocols.http.ProtocolUtils;
import com.selrobex.drasator.reasoning.api.ReasoningType;
import com.selrobex.drasator.security.IllegalPasswordException;
import com.selrobex.drasator.security.OperationNotSupportedException;
import com.selrobex.drasator.security.ResourceExistsException;
import com.selrobex.drasator.security.ResourceInUseException;
import com.selrobex.drasator.security.ResourceNotFoundException;
import com.selrobex.drasator.security.DrasatorAuthenticationException;
import com.selrobex.drasator.security.DrasatorAuthorizationException;
import com.selrobex.drasator.server.DatabaseExistsException;
import com.selrobex.drasator.server.InvalidConnectionConfigurationException;
import com.selrobex.drasator.server.InvalidDatabaseNameException;
import com.selrobex.drasator.server.InvalidDatabaseStateException;
import com.selrobex.drasator.server.UnknownDatabaseException;
import com.selrobex.drasator.server.UnknownTransactionException;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Charsets;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpMessage;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.openrdf.model.Resource;
import org.openrdf.model.Value;
import org.openrdf.query.Dataset;
import org.openrdf.query.GraphQueryResult;
import org.openrdf.query.MalformedQueryException;
import org.openrdf.query.QueryEvaluationException;
import org.openrdf.query.TupleQueryResult;
import org.openrdf.query.resultio.TupleQueryResultFormat;
import org.openrdf.rio.RDFFormat;
import org.openrdf.rio.RDFParserRegistry;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A wrapper class to provide a first class API method abstraction over the conntection to the Http Endpoint
 */
public class HttpClientAPIUtil {

	private static final Logger LOGGER = LoggerFactory.getLogger(HttpClientAPIUtil.class);
    /**
     * Sent in the tuple Accept header, and used as the parse format when a select response has no
     * content type or an unrecognised one.
     */
    private static final TupleQueryResultFormat PREFERRED_TUPLE_FORMAT = TupleQueryResultFormat.BINARY;

    /**
     * Added to every request that passes through execute, via addProtocolHeaders; _execute does
     * not add it.
     */
    public static final Header PROTOCOL_VERSION_HEADER = new BasicHeader("SD-Protocol", String.valueOf(4));
	/**
	 * Assigned in the static block below; each query method adds the Accept header that matches
	 * the body it then parses.
	 */
	public static final Header ACCEPT_TUPLE_FORMAT_HEADER;
	public static final Header ACCEPT_BOOLEAN_HEADER;
	public static final Header ACCEPT_TRIG_HEADER;
    public static final Header ACCEPT_JSON_HEADER;
    public static final Header ACCEPT_TURTLE_HEADER;
    
    /**
     * Name of the parameter that carries the query text, both in a GET query string and in a POST
     * form body built by getQueryMethod or executeExplain.
     */
    private static final String QUERY_PARAMETER = "query";
	static {
        ACCEPT_TUPLE_FORMAT_HEADER = new BasicHeader("Accept", PREFERRED_TUPLE_FORMAT.getDefaultMIMEType());
        ACCEPT_BOOLEAN_HEADER = new BasicHeader("Accept", "text/boolean");
        ACCEPT_TRIG_HEADER = new BasicHeader("Accept", RDFFormat.TRIG.getDefaultMIMEType());
        ACCEPT_JSON_HEADER = new BasicHeader("Accept", "application/json");
        ACCEPT_TURTLE_HEADER = new BasicHeader("Accept", RDFFormat.TURTLE.getDefaultMIMEType());

    }

	/**
	 * Base URL guaranteed to end in a slash; every endpoint URI is built by appending a path
	 * segment or a transaction id to it.
	 */
	protected final String baseWithSlash;
	/**
	 * The commit and rollback bases end in a slash, so the transaction UUID is appended directly
	 * to form the final URI.
	 */
	protected final String commitTxURIBase;
	protected final String rollbackTxURIBase;
	protected final String txlessQueryURIBase;
	private final URI explainURI;
	private final URI sizeURI;
	private final URI startTxURI;
	private final URI homeURI;
	private final URI updateURI;
	/**
	 * Target host passed to every httpClient.execute call; the request objects carry only the URI.
	 */
	private final HttpHost host;
	private final HttpClient httpClient;
	/**
	 * One context object is reused for every request, including requests made by copies from
	 * getNonReasoningAPI.
	 */
	private final BasicHttpContext httpContext;
	private final RDFFormat format;
	/**
	 * Server URL plus credentials, used only to open admin connections on demand.
	 */
	private final AdminConnectionConfiguration dbmsLogin;
	/**
	 * Default options encoded into sd-connection-string when a query call passes no options of its
	 * own.
	 */
	private final Options mConnectionOptions;
	/**
	 * Closed flag shared by reference with every copy, so closing any of them marks all of them
	 * closed.
	 */
	private final AtomicBoolean mClosed;

    /**
     * Statuses below 300 return at once and leave the body for the caller. Otherwise the message
     * is the reason phrase, or the trimmed body when the phrase is empty, or "Failure during
     * <errorString>". An SD-Error-Code header selects a specific exception; without it, a few
     * status codes are mapped. Example: status 404, reason "Not Found", no header gives
     * ResourceNotFoundException("Not Found").
     */
    public static void checkResponseCode(String errorString, HttpResponse response) throws Exception {
        final int statusCode = response.getStatusLine().getStatusCode();

        if (statusCode >= 300) {
            try {
                String aMsg = response.getStatusLine().getReasonPhrase();

                // The body is read only as a fallback message; a read failure is ignored so the
                // status still produces an exception.
                try {
                    if (response.getEntity() != null) {
                        final String aEntity = EntityUtils.toString(response.getEntity()).trim();

                        if (Strings.isNullOrEmpty(aMsg) && !Strings.isNullOrEmpty(aEntity)) {
                            aMsg = aEntity;
                        }
                    }
                }
                catch (final IOException e) {
                    // ignore
                }

                if (Strings.isNullOrEmpty(aMsg)) {
                    aMsg = String.format("Failure during %s", errorString);
                }


                HTTPProtocolConsts.Error aError = null;

                try {
                    // The header value must be the exact name of an Error constant, because it is
                    // resolved with the enum's valueOf.
                    final Header aHeader = response.getLastHeader("SD-Error-Code");

                    if (aHeader != null) {
                        aError = HTTPProtocolConsts.Error.valueOf(aHeader.getValue());
                    }
                }
                catch (final NumberFormatException e) {
                    // no error
                }

                // An Error constant with no case below falls out of the switch and reaches the
                // generic DrasatorException at the end.
                if (aError != null) {
                    switch (aError) {
                        case NotSupported:
                            throw new OperationNotSupportedException(aMsg);
                        case Authentication:
                            throw new DrasatorAuthenticationException(aMsg);
                        case Authorization:
                            throw new DrasatorAuthorizationException(aMsg);
                        case DatabaseExists:
                            throw new DatabaseExistsException(aMsg);
                        case UnknownTx:
                            throw new UnknownTransactionException(aMsg);
                        case InvalidDatabaseName:
                            throw new InvalidDatabaseNameException(aMsg);
                        case UnknownDatabase:
                            throw new UnknownDatabaseException(aMsg);
                        case QueryEval:
                            // executeSelect passes the "search query" label for full-text search
                            // queries, so a query evaluation failure there is reported as disabled
                            // search instead of the server's message.
                            if (errorString.equals("search query")) {
                                throw new DrasatorException("The database has search functionality disabled; please enable it if you want literal search enabled as a service or in SPARQL query evaluation.");
                            }
                            throw new DrasatorException(new QueryEvaluationException(aMsg));
                        case MalformedQuery:
                            throw new DrasatorException(new MalformedQueryException(aMsg));

                        case InvalidDatabaseState:
                            throw new InvalidDatabaseStateException(aMsg);
                        case ResourceExists:
                            throw new ResourceExistsException(aMsg);
                        case ResourceInUse:
                            throw new ResourceInUseException(aMsg);
                        case ResourceNotFound:
                            throw new ResourceNotFoundException(aMsg);
                        case InvalidConnectionConfiguration:
                            throw new InvalidConnectionConfigurationException(aMsg);
                        case InvalidPassword:
                            throw new IllegalPasswordException(aMsg);
                    }
                }
                else {
                    // Without an error header only these status codes get specific exceptions. Any
                    // other code of 300 or more falls through to a plain DrasatorException.
                    if (statusCode == 401) {
                        throw new AuthenticationException(aMsg);
                    }
                    else if (statusCode == 403) {
                        throw new AuthorizationException(aMsg);
                    }
                    else if (statusCode == 409) {
                        throw new DatabaseExistsException(aMsg);
                    }
                    else if (statusCode == 406) {
                        throw new ResourceExistsException(aMsg);
                    }
                    else if (statusCode == 404) {
                        throw new ResourceNotFoundException(aMsg);
                    }
                }

                // Reached for Error constants with no case in the switch, and for codes such as
                // 500 or 302 that have no mapping of their own.
                throw new DrasatorException(aMsg != null ?
                                           aMsg :
                                           String.format("Internal server failure during %s.", errorString));
            }
            finally {
                // Runs even while an exception is propagating, so the error body is drained and
                // the pooled connection can be reused.
                consume(response);
            }
        }
    }

    /**
     * Reads the entity to its end so the connection goes back to the pool; a response with no
     * entity is a no-op, and a read failure is wrapped.
     */
    public static void consume(final HttpResponse response) throws DrasatorException {
        final HttpEntity entity = response.getEntity();

        if (entity != null) {
            try {
                EntityUtils.consume(entity);
            }
            catch (final IOException e) {
                throw new DrasatorException(e);
            }
        }
    }

    /**
     * The body streams from the caller's InputStream with no declared length. A content encoding
     * header is set only when one is given, e.g. "gzip" for a .gz file; the content type is the
     * format's default MIME type.
     */
    static HttpPost dataPushPost(final URI uri, final InputStream data, final RDFFormat format, final String theEncoding) {
        final HttpPost post = new HttpPost(uri);

        final BasicHttpEntity entity = new BasicHttpEntity();

        entity.setContent(data);
        if (theEncoding != null) {
            entity.setContentEncoding(theEncoding);
        }

        entity.setContentType(format.getDefaultMIMEType());

        post.setEntity(entity);
        return post;
    }

    /**
     * Statements are serialised lazily by StatementIterationInputStream in the given format while
     * the request body is written, so the whole set is never built in memory first.
     */
    static HttpPost dataPushPost(final URI uri, final StatementIteration<?> data, final RDFFormat format) {
        final HttpPost post = new HttpPost(uri);
        final BasicHttpEntity entity = new BasicHttpEntity();
        entity.setContent(new StatementIterationInputStream(data, format));
        entity.setContentType(format.getDefaultMIMEType());
        post.setEntity(entity);
        return post;
    }

    /**
     * Used for file-reference adds: the body is the JSON text of the options object, sent as
     * application/json.
     */
    private HttpPost dataPushPost(final URI uri, final JsonObject theJsonObj) throws UnsupportedEncodingException {
    	final HttpPost post = new HttpPost(uri);

    	final StringEntity entity = new StringEntity(theJsonObj.toString());
        entity.setContentType("application/json");
        post.setEntity(entity);
        return post;
    }

    /**
     * These four options are never written into the connection string built by getOptionsAsString.
     */
    private static final Set<Option<?>> OPTION_BLACK_LIST = Sets.newHashSet();

    static {
        OPTION_BLACK_LIST.add(ConnectionConfiguration.USERNAME);
        OPTION_BLACK_LIST.add(ConnectionConfiguration.PASSWORD);
        OPTION_BLACK_LIST.add(ConnectionConfiguration.DATABASE);
        OPTION_BLACK_LIST.add(ConnectionConfiguration.SERVER);
    }

    /**
     * Defaults the format of pushed statements to TriG.
     */
    public HttpClientAPIUtil(final URL url, final String username, final String passphrase, final Options options) {
        this(url, username, passphrase, RDFFormat.TRIG, options);
    }

    /**
     * Builds a pooled client for the URL's scheme and host and registers the credentials for that
     * host and port. Pool sizes: the total is HTTP_MAX_CONNECTIONS, the default per route is
     * max(10, total/10), and the route to this host may use the full total. Example: a total of
     * 200 gives 20 per other route; a total of 50 gives 10.
     */
    @VisibleForTesting
    public HttpClientAPIUtil(final URL url, final String username, final String passphrase, final RDFFormat fmt, final Options options) {

        final String hostname = url.getHost();
		// getPort returns -1 when the URL names no port; AuthScope then uses the scheme's default
		// port so the credentials still match requests.
		final int port = url.getPort();
		format = fmt;
		host = new HttpHost(hostname, url.getPort(), url.getProtocol());
		dbmsLogin = AdminConnectionConfiguration.toServer(url.toString()).credentials(username, passphrase);
		final SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http", 80, PlainSocketFactory.getSocketFactory()));
		schemeRegistry.register(new Scheme("https", 443, SSLSocketFactory.getSocketFactory()));

		final PoolingClientConnectionManager cm = new PoolingClientConnectionManager(schemeRegistry);

		cm.setMaxTotal(DrasatorConfiguration.get().HTTP_MAX_CONNECTIONS);
		cm.setDefaultMaxPerRoute(Math.max(10, DrasatorConfiguration.get().HTTP_MAX_CONNECTIONS / 10));
		cm.setMaxPerRoute(new HttpRoute(host), DrasatorConfiguration.get().HTTP_MAX_CONNECTIONS);

		final DefaultHttpClient dhc = new DefaultHttpClient(cm);
		final CredentialsProvider cp = dhc.getCredentialsProvider();
		cp.setCredentials(new AuthScope(hostname, port >= 0 ? port : url.getDefaultPort()),
                new UsernamePasswordCredentials(username, passphrase));
		httpContext = new BasicHttpContext();
		mClosed = new AtomicBoolean(false);
		httpClient = dhc;


		final String urlStr = url.toString();
		baseWithSlash = urlStr.endsWith("/") ? urlStr : urlStr + "/";
		mConnectionOptions = options;
		explainURI = URI.create(baseWithSlash + "explain");
		updateURI = URI.create(baseWithSlash + "update");
		sizeURI = URI.create(baseWithSlash + "size");
		homeURI = URI.create(baseWithSlash);

		startTxURI = URI.create(new StringBuilder().append(baseWithSlash)
				.append("transaction").append("/")
				.append("begin").toString());

		txlessQueryURIBase = baseWithSlash + "query";

		commitTxURIBase = new StringBuilder().append(baseWithSlash).append("transaction").append("/")
                .append("commit").append("/").toString();
		rollbackTxURIBase = new StringBuilder().append(baseWithSlash).append("transaction").append("/")
                .append("rollback").append("/").toString();
	}

    /**
     * Shares the client, context, closed flag and every URI with the source; only the options
     * differ. Closing either instance shuts down the shared connection manager.
     */
    private HttpClientAPIUtil(final HttpClientAPIUtil theAPI, final Options options) {
		format = theAPI.format;
		host = theAPI.host;
		dbmsLogin = theAPI.dbmsLogin;
		httpContext = theAPI.httpContext;
		httpClient = theAPI.httpClient;
		mClosed = theAPI.mClosed;

		baseWithSlash = theAPI.baseWithSlash;
		mConnectionOptions = options;
		explainURI = theAPI.explainURI;
		updateURI = theAPI.updateURI;
		sizeURI = theAPI.sizeURI;
		homeURI = theAPI.homeURI;
		startTxURI = theAPI.startTxURI;
		txlessQueryURIBase = theAPI.txlessQueryURIBase;
		commitTxURIBase = theAPI.commitTxURIBase;
		rollbackTxURIBase = theAPI.rollbackTxURIBase;
    }

	/**
	 * Joins every option not in OPTION_BLACK_LIST as name=value with "&" between pairs, using the
	 * option's toString and its value. Example: options a=1 and b=2 give "a=1&b=2". Values are not
	 * escaped here; the whole string is encoded later as a single parameter value. The result is
	 * empty when only blacklisted options are present.
	 */
	private static String getOptionsAsString(final Options options) {
		final StringBuilder aBuilder = new StringBuilder();

		int index = 0;
		for (final Option<?> anOption : options) {
			if (!OPTION_BLACK_LIST.contains(anOption)) {

                if (index > 0) {
                    aBuilder.append("&");
                }

				aBuilder.append(anOption.toString())
				        .append("=")
				        .append((Object) options.get(anOption));

				index++;
			}
		}

		return aBuilder.toString();
	}

	/**
	 * Works on a copy of the options, so this instance keeps its own reasoning setting while the
	 * returned API sends REASONING=NONE.
	 */
	HttpClientAPIUtil getNonReasoningAPI() throws DrasatorException {
		final Options options = mConnectionOptions.copy();
		options.set(ConnectionConfiguration.REASONING, ReasoningType.NONE);
		return new HttpClientAPIUtil(this, options);
	}

	Options getOptions() {
		return mConnectionOptions;
	}

	/**
	 * Opens a new admin connection on each call, using the stored server URL and credentials.
	 */
	AdminConnection getAdminConnection() throws DrasatorException {
		return dbmsLogin.connect();
	}

	public String getBaseWithSlash() {
		return baseWithSlash;
	}

	void close() {
		// compareAndSet shuts the connection manager down at most once, even across repeated or
		// concurrent calls and across copies that share the flag.
		if (mClosed.compareAndSet(false, true)) {
            httpClient.getConnectionManager().shutdown();
		}
	}

	boolean isClosed() {
		return mClosed.get();
	}

    /**
     * Called by execute on every request before it is sent.
     */
    public void addProtocolHeaders(final HttpMessage message) {
        message.addHeader(PROTOCOL_VERSION_HEADER);
    }

    /**
     * If the protocol doesn't already contain a connection string parameter, add it to the URI
     */
    public void addConnectionStringParam(final HttpMessage message) {
        // Only requests that expose a URI are changed. Only the URI's query string is checked for
        // the parameter; a form body is not inspected. When absent, the parameter is built from
        // this instance's connection options.
        if (message instanceof HttpRequestBase) {
            final URIBuilder aBuilder = new URIBuilder(((HttpRequestBase) message).getURI());
            boolean aHasParam = false;
            for (final NameValuePair aPair : aBuilder.getQueryParams()) {
                if ("sd-connection-string".equals(aPair.getName())) {
                    aHasParam = true;
                    break;
                }
            }
            if (!aHasParam) {
                aBuilder.addParameter("sd-connection-string", getOptionsAsString(mConnectionOptions));
                try {
                    ((HttpRequestBase) message).setURI(aBuilder.build());
                }
                catch (final URISyntaxException e) {
                    // If the rebuilt URI is invalid, the request keeps its original URI; the error
                    // is only logged.
                    LOGGER.error(e.getMessage());
                }
            }
        }
    }

	/**
	 * Add data into an open transaction
	 */
	public void appendAdd(final UUID txId, final GraphQueryResult data) throws DrasatorException {
		// Adapts the graph result to a statement iteration and sends it through the streamed add.
		appendAdd(txId, new GraphQueryResultIteration(data));
	}

	/**
	 * Picks how to upload. File references send a JSON description of the file, not its content. A
	 * file supplier is uploaded as raw bytes unless its format cannot carry contexts while a
	 * context is set, or the file is a zip; in those cases its statements are re-serialised. Any
	 * other source is sent as statements. Example: "data.ttl.gz" is posted raw with encoding gzip;
	 * "data.zip" is parsed and re-sent.
	 */
	public void appendAdd(final UUID txId, final StatementSource data) throws DrasatorException {
        if (data instanceof RDFFileReference) {
            appendAdd(txId, new FileReferenceOptions((RDFFileReference) data));
        }
        else if (data instanceof RDFFileSupplier) {
            final RDFFileSupplier aRDFFileSupplier = (RDFFileSupplier) data;

            // Re-serialising in the connection format keeps the source's context, which a
            // context-less file format would otherwise drop.
            if (!(((RDFFileSupplier) data).getFormat().supportsContexts()) && (data.getContext() != null)) {
                appendAdd(txId, statements(data));
            }
            else {

                try {
                    final File aFile = aRDFFileSupplier.get();

                    if (aFile.getName().endsWith(".zip")) {
                        appendAdd(txId, statements(data));
                    }
                    else {
                        // the content encoding is inferred from the file extension
                        final boolean aGzip = aFile.getName().endsWith(".gz");

                        final String aEncoding = aGzip ? "gzip" : null;
                        // The supplier is asked for the file again here, and the stream it opens
                        // becomes the request body.
                        appendAdd(txId, new FileInputStream(aRDFFileSupplier.get()), aRDFFileSupplier.getFormat(), aEncoding);
                    }
                }
                catch (final IOException e) {
                    throw new DrasatorException(e);
                }
            }
        }
        else {
            appendAdd(txId, statements(data));
        }
    }

	/**
	 * Posts to base/txId/add, e.g. ".../db/<uuid>/add"; execute checks the status and consume then
	 * releases the connection.
	 */
	private void appendAdd(final UUID txId, final InputStream theStream, final RDFFormat theFormat, final String theEncoding) throws DrasatorException {
		try {
			final URI uri = URI.create(new StringBuilder().append(baseWithSlash).append(txId.toString())
					.append("/").append("add").toString());

            final HttpPost post = dataPushPost(uri, theStream, theFormat, theEncoding);
			consume(execute(post, "add of data"));
		}
		catch (final Exception e) {
            // A DrasatorException is rethrown unchanged so specific subclasses from
            // checkResponseCode survive; anything else is wrapped.
            Throwables.propagateIfInstanceOf(e, DrasatorException.class);
			throw new DrasatorException(e);
		}
	}

	/**
	 * Same endpoint as the stream variant, but the body is the statements serialised in this
	 * connection's format.
	 */
	private void appendAdd(final UUID txId, final StatementIteration<?> data) throws DrasatorException {
		try {
			final URI uri = URI.create(new StringBuilder().append(baseWithSlash).append(txId.toString())
					.append("/").append("add").toString());

            final HttpPost post = dataPushPost(uri, data, format);
			consume(execute(post, "add of data"));
		}
		catch (final Exception e) {
            Throwables.propagateIfInstanceOf(e, DrasatorException.class);
			throw new DrasatorException(e);
		}
	}

    /**
     * Posts only a JSON description of a file reference to base/txId/add.
     */
    private void appendAdd(final UUID txId, final FileReferenceOptions theOptions) throws DrasatorException {
        try {
            final URI uri = URI.create(new StringBuilder().append(baseWithSlash).append(txId.toString())
                                               .append("/").append("add").toString());

            final HttpPost post = dataPushPost(uri, theOptions.toJsonObject());
            consume(execute(post, "add of data"));
        }
        catch (final Exception e) {
            Throwables.propagateIfInstanceOf(e, DrasatorException.class);
            throw new DrasatorException(e);
        }
    }

	/**
	 * Remove data from on open transaction
	 */
	public void appendRemove(final UUID txId, final GraphQueryResult data) throws DrasatorException {
        appendRemove(txId, new GraphQueryResultIteration(data));
    }

    /**
     * Removal has no file shortcut; every source is read as statements and re-serialised in the
     * connection format.
     */
    public void appendRemove(final UUID txId, final StatementSource data) throws DrasatorException {
        appendRemove(txId, statements(data));
    }

    /**
     * Obtains the source's statement iteration; a DrasatorException is rethrown unchanged and any
     * other failure is wrapped.
     */
    private StatementIteration<? extends Exception> statements(final StatementSource source) throws DrasatorException {
        try {
            return source.iteration();
        } catch (Exception e) {
            Throwables.propagateIfInstanceOf(e, DrasatorException.class);
            throw new DrasatorException(e);
        }
    }

    /**
     * Posts to base/txId/remove with the statements serialised in the connection format.
     */
    private void appendRemove(final UUID txId, final StatementIteration<?> data) throws DrasatorException {
		try {
			final URI uri = URI.create(new StringBuilder().append(baseWithSlash).append(txId.toString())
					.append("/").append("remove").toString());

            final HttpPost post = dataPushPost(uri, data, format);
			consume(execute(post, "remove of data"));
		}
		catch (final Exception e) {
            Throwables.propagateIfInstanceOf(e, DrasatorException.class);
			throw new DrasatorException(e);
		}
	}

	/**
	 * Called to begin a tx over the neet.
	 */
	public UUID beginTransaction() throws DrasatorException {
		// execute has already thrown for any status of 300 or more; the body of a successful reply
		// is the new transaction's UUID as text.
		final HttpPost post = new HttpPost(startTxURI);
        final HttpResponse response = execute(post, "transaction start");
		final HttpEntity entity = response.getEntity();
		if (entity == null) {
			throw new DrasatorException("Empty response to transaction start request");
		}

		try {
			// Reading the entity to a string also drains it, so no separate consume is needed.
			return UUID.fromString(EntityUtils.toString(entity, Charsets.UTF_8));
		} catch (final IOException e) {
			throw new DrasatorException("Error parsing response to transaction start request", e);
		}
	}

	/**
	 * Called to clear an open tx. Note: this does NOT close the tx.
	 */
	public void clear(final UUID txId) throws DrasatorException {
		// Posts to base/txId/clear with no parameters; clearContext uses the same path with a
		// graph-uri parameter.
		final URI uri = URI.create(new StringBuilder().append(baseWithSlash).append(txId.toString())
				.append("/").append("clear").toString());

		final HttpPost post = new HttpPost(uri);
        consume(execute(post, "clear"));
	}

	public void clearContext(final UUID txId, final Resource context) throws DrasatorException {
        final List<NameValuePair> aParams = Lists.newArrayList();

        // A null context is sent as "DEFAULT", so the default graph is cleared, e.g.
        // ".../<uuid>/clear?graph-uri=DEFAULT".
        aParams.add(new BasicNameValuePair("graph-uri", context == null ? "DEFAULT" : context.stringValue()));

        final URI uri = uri(new StringBuilder().append(baseWithSlash).append(txId.toString())
				.append("/").append("clear").toString(), aParams);

		final HttpPost post = new HttpPost(uri);
        consume(execute(post, "clear context"));
	}

    /**
     * Varargs convenience that delegates to the list form below.
     */
    private URI uri(String theBase, final NameValuePair... thePairs) {
        return uri(theBase, Lists.newArrayList(thePairs));
    }

    /**
     * Adds "?" and the UTF-8 form-encoded pairs only when the list is non-null and non-empty.
     * Example: base "b/clear" with graph-uri=urn:g gives "b/clear?graph-uri=urn%3Ag"; with no
     * pairs the base is returned unchanged.
     */
    public static URI uri(final String theBase, final List<? extends NameValuePair> thePairs) {
        return URI.create(theBase + (thePairs != null && thePairs.size() > 0
                                     ? "?" + URLEncodedUtils.format(thePairs, Charsets.UTF_8.displayName())
                                     : ""));
    }

    /**
	 * Called to commit a tx over the net. Doesnt close the tx.
	 */
	public void commitTransaction(final UUID txId) throws DrasatorException {
		Preconditions.checkNotNull(txId);
		// Example: commitTxURIBase ".../transaction/commit/" plus the UUID gives
		// ".../transaction/commit/<uuid>".
		final URI commitURI = URI.create(commitTxURIBase+txId.toString());
		final HttpPost post = new HttpPost(commitURI);
        consume(execute(post, "transaction commit of '"+txId+"'"));
	}

	/**
	 * Order matters: headers and the connection string are added, the request is sent, and the
	 * status is checked, which drains the body and throws on failure. Expired pooled connections
	 * are then closed. On success the body is still open and the caller must consume or read it.
	 * Common auth exceptions become their Drasator types, a DrasatorException passes through, and
	 * anything else is wrapped.
	 */
	public HttpResponse execute(final HttpRequest post, final String errorString) throws DrasatorException {
        addProtocolHeaders(post);
        addConnectionStringParam(post);

        try {
			final HttpResponse response = httpClient.execute(host, post, httpContext);
			checkResponseCode(errorString, response);
			httpClient.getConnectionManager().closeExpiredConnections();
			return response;
		} catch (final ClientProtocolException e) {
			throw new DrasatorException(String.format("Unexpected HTTP error during %s: '%s'", errorString, e.getMessage()), e);
		} catch (final IOException e) {
			throw new DrasatorException(String.format("Error during %s.  Cause was %s: %s",
                errorString, e.getClass().getSimpleName(), e.getMessage()), e);
		} catch (final AuthenticationException e) {
			throw new DrasatorAuthenticationException(e);
		} catch (final AuthorizationException e) {
			throw new DrasatorAuthorizationException(e);
		} catch (final Exception e) {
            Throwables.propagateIfInstanceOf(e, DrasatorException.class);
			throw new DrasatorException(e);
		}
	}

	/**
	 * Sends the request as is: no protocol header, no connection string and no status check, so
	 * the caller must inspect and consume the response.
	 */
	HttpResponse _execute(final HttpRequest theRequest) throws DrasatorException {
		try {
			return httpClient.execute(host, theRequest, httpContext);
		}
		catch (final IOException e) {
			e.printStackTrace();
			throw new DrasatorException(e);
		}
	}

	/**
	 * Per-query options, when given, replace the connection options in the connection string. The
	 * reply is parsed with Boolean.valueOf, so any body other than "true" (in any case) yields
	 * false.
	 */
	public boolean executeAsk(final UUID txId,
							  final String query,
							  final String theBase,
							  final long theLimit,
							  final long theOffset,
							  final Map<String, Value> theBindings,
							  final Dataset theDataset,
							  final Options theQueryOptions) throws DrasatorException {
		final String aConnString = getOptionsAsString((theQueryOptions != null) ? theQueryOptions : mConnectionOptions);

		final HttpRequestBase get = getQueryMethod(txId, query, theBase, theLimit, theOffset, theDataset, aConnString);
        get.addHeader(ACCEPT_BOOLEAN_HEADER);

        maybeAssertBindings(get, theBindings);

		final HttpResponse response = execute(get, "ask query");
		final HttpEntity entity = response.getEntity();
		if (entity == null) {
			throw new DrasatorException("Empty response to ask query");
		}

		try {
			return Boolean.valueOf(EntityUtils.toString(entity, Charsets.UTF_8));
		} catch (final IOException e) {
			throw new DrasatorException("Error parsing response to ask query", e);
		}
	}

	/**
	 * Always a GET to the explain endpoint, outside any transaction, whatever the query length. A
	 * limit or offset of -1 is left out, and the connection string is added only when non-empty.
	 */
	public String executeExplain(final String query,
								 final String theBaseURI,
								 final long theLimit,
								 final long theOffset,
								 final Map<String, Value> theBindings,
								 final Dataset theDataset,
								 final Options theQueryOptions) throws DrasatorException {
		final List<BasicNameValuePair> aParams = Lists.newArrayList();
		aParams.add(new BasicNameValuePair(QUERY_PARAMETER, query));
		if (theBaseURI != null) {
			aParams.add(new BasicNameValuePair("baseURI", theBaseURI));
		}

		if (theLimit != -1) {
			aParams.add(new BasicNameValuePair("limit", String.valueOf(theLimit)));
		}

		if (theOffset != -1) {
			aParams.add(new BasicNameValuePair("offset", String.valueOf(theOffset)));
		}

		final String aConnString = getOptionsAsString((theQueryOptions != null) ? theQueryOptions : mConnectionOptions);

		if (!Strings.isNullOrEmpty(aConnString)) {
			aParams.add(new BasicNameValuePair("sd-connection-string", aConnString));
		}

		final HttpGet get = new HttpGet(uri(explainURI.toString(), aParams));

		maybeAssertBindings(get, theBindings);

		final HttpResponse response = execute(get, "explain query");
		final HttpEntity entity = response.getEntity();
		if (entity == null) {
			throw new DrasatorException("Empty response to explain query");
		}

		try {
			return EntityUtils.toString(entity, Charsets.UTF_8);
		} catch (final IOException e) {
			throw new DrasatorException("Error getting content in response to explain query", e);
		}
	}

    /**
     * Best effort only, and every failure is swallowed so the caller's own exception is the one
     * that surfaces. Bodies of zero length are skipped.
     */
    public static void consumeEntity(final HttpEntity entity) {
        try {
            if (entity.getContent() != null && entity.getContentLength() != 0) {
                EntityUtils.consume(entity);
            }
        }
        catch (final Throwable f) {
            // ignore
        }
    }

    /**
     * Returns a streamed result, not a loaded one. The parser is chosen from the response content
     * type and falls back to TriG when it is absent or unknown. The caller must close the result;
     * that closes the parser and then the response stream, which frees the connection.
     */
    public GraphQueryResult executeGraph(final UUID txId,
										 final String query,
										 final String theBaseURI,
										 final long theLimit,
										 final long theOffset,
										 final Map<String, Value> theBindings,
										 final Dataset theDataset,
										 final Options theQueryOptions) throws DrasatorException {

		final String aConnString = getOptionsAsString((theQueryOptions != null) ? theQueryOptions : mConnectionOptions);

		final HttpRequestBase get = getQueryMethod(txId, query, theBaseURI, theLimit, theOffset, theDataset, aConnString);
        get.addHeader(ACCEPT_TRIG_HEADER);

        maybeAssertBindings(get, theBindings);

		final HttpResponse response = execute(get, "graph query");
		final HttpEntity entity = response.getEntity();
		if (entity == null) {
			throw new DrasatorException("Empty response to graph query");
		}
        try {
            final org.apache.http.Header contentType = entity.getContentType();

            final RDFFormat fmt = contentType == null
                             ? RDFFormat.TRIG
                             : RDFParserRegistry.getInstance().getFileFormatForMIMEType(contentType.getValue(), RDFFormat.TRIG);

			try {
                final InputStream content = entity.getContent();
                return new DelegatingGraphQueryResult(new IterationAsGraphQueryResult(
                        StatementIterations.create(content, fmt, DrasatorConfiguration.getDefaultParserConfig()), Namespaces.DEFAULT)) {
                    // super.close runs first and the stream is closed in finally, so the stream is
                    // released even if closing the parser throws.
                    @Override
                    public void close() throws QueryEvaluationException {
                        try {
                            super.close();
                        }
                        finally {
                            try {
                                content.close();
                            }
                            catch (final IOException e) {
                                LOGGER.warn("There was an error while closing the response from the server", e);
                            }
                        }
                    }
                };
            } catch (final IOException e) {
                // Drains the body before throwing, so the pooled connection is not left holding an
                // unread response.
                consumeEntity(entity);
				throw new DrasatorException("Error getting content in response to graph query", e);
			}
        }
        catch(final DrasatorException e) {
            // Any DrasatorException raised while building the result also drains the body before
            // it propagates.
            consumeEntity(entity);
            throw e;
        }
	}
	
	/**
	 * A null or empty map adds nothing; otherwise all bindings are encoded into one
	 * SD-Query-Bindings header.
	 */
	private void maybeAssertBindings(HttpRequestBase theRequest, final Map<String, Value> theBindings) throws DrasatorException {
		if (theBindings != null && !theBindings.isEmpty()) {
            try {
                theRequest.addHeader(new BasicHeader("SD-Query-Bindings", ProtocolUtils.encodeBindings(theBindings)));
            }
            catch (JSONException e) {
                throw new DrasatorException("Query bindings could not be encoded", e);
            }
        }
	}

	public TupleQueryResult executeSelect(final UUID txId,
										  final String query,
										  final String theBaseURI,
										  final long theLimit,
										  final long theOffset,
										  final Dataset theDataset,
										  final Options theQueryOptions) throws DrasatorException {
		// Passes an empty bindings map, so no bindings header is sent.
		return executeSelect(txId, query, theBaseURI, theLimit, theOffset, Maps.<String, Value>newHashMap(), theDataset, theQueryOptions);
	}
	
	/**
	 * Same streaming and close rules as executeGraph, but it parses tuples in the format named by
	 * the response content type, falling back to the binary format.
	 */
	public TupleQueryResult executeSelect(final UUID txId,
										  final String query,
										  final String theBaseURI,
										  final long theLimit,
										  final long theOffset,
										  final Map<String, Value> theBindings,
										  final Dataset theDataset,
										  final Options theQueryOptions) throws DrasatorException {

        final String aConnString = getOptionsAsString((theQueryOptions != null) ? theQueryOptions : mConnectionOptions);

		final HttpRequestBase get = getQueryMethod(txId, query, theBaseURI, theLimit, theOffset, theDataset, aConnString);

        get.addHeader(ACCEPT_TUPLE_FORMAT_HEADER);

        maybeAssertBindings(get, theBindings);

        // Queries that use the textMatch property get the "search query" label, which
        // checkResponseCode uses to report disabled search on a query evaluation error.
        final HttpResponse response = query.contains("http://jena.hpl.hp.com/ARQ/property#textMatch")
                ? execute(get, "search query")
                : execute(get, "select query");

		final HttpEntity entity = response.getEntity();
		if (entity == null) {
			throw new DrasatorException("Empty response to select query");
		}
        try {
			final org.apache.http.Header contentType = entity.getContentType();

            final TupleQueryResultFormat fmt = contentType == null
                                         ? PREFERRED_TUPLE_FORMAT
                                         : TupleQueryResultFormat.forMIMEType(contentType.getValue(), PREFERRED_TUPLE_FORMAT);

			try {
                final InputStream content = entity.getContent();
                final IOBindingSetIteration i = new IOBindingSetIteration(content, fmt);
				// Forces the first read now, so a failure to start parsing surfaces inside this
				// try and is wrapped after the body is drained, not on the caller's first use.
				i.hasNext();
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
                            catch (final IOException e) {
                                LOGGER.warn("There was an error closing the response from the server", e);
                            }
                        }
                    }
                };
            } catch (final Exception e) {
				consumeEntity(entity);
				throw new DrasatorException("Error getting content in response to select query", e);
			}
        }
        catch(final DrasatorException e) {
            consumeEntity(entity);
            throw e;
        }
	}

	/**
	 * True only when query options are given and their reasoning setting differs from the
	 * connection's.
	 */
	private boolean updateHeader(final Options theQueryOptions) {
		return theQueryOptions != null && !mConnectionOptions.get(ConnectionConfiguration.REASONING).equals(theQueryOptions.get(ConnectionConfiguration.REASONING));
	}

	/**
	 * Builds the shared parameter list. The query and the optional baseURI always go in; a limit
	 * or offset of -1 is left out; the connection string is added when non-empty. Each default or
	 * named graph of a real dataset adds its own repeated parameter. A transaction id routes to
	 * base/txId/query, otherwise to base/query.
	 */
	private HttpRequestBase getQueryMethod(final UUID txId,
										   final String query,
										   final String theBaseURI,
										   final long theLimit,
										   final long theOffset,
										   final Dataset theDataset,
										   final String theConnString) throws DrasatorException {
		final List<BasicNameValuePair> aParams = Lists.newArrayList();
		aParams.add(new BasicNameValuePair(QUERY_PARAMETER, query));
		if (theBaseURI != null) {
			aParams.add(new BasicNameValuePair("baseURI", theBaseURI));
		}

		if (theLimit != -1) {
			aParams.add(new BasicNameValuePair("limit", String.valueOf(theLimit)));
		}

		if (theOffset != -1) {
			aParams.add(new BasicNameValuePair("offset", String.valueOf(theOffset)));
		}

		if (!Strings.isNullOrEmpty(theConnString)) {
			aParams.add(new BasicNameValuePair("sd-connection-string", theConnString));
		}

		// Add graph information
		if (theDataset != null && theDataset != Datasets.NO_DATASET) {
			for (final org.openrdf.model.URI aURI : theDataset.getDefaultGraphs()) {
				aParams.add(new BasicNameValuePair("default-graph-uri", aURI.stringValue()));
			}
			for (final org.openrdf.model.URI aURI : theDataset.getNamedGraphs()) {
				aParams.add(new BasicNameValuePair("named-graph-uri", aURI.stringValue()));
			}
		}

		// Short queries become a GET with the parameters in the URI. At or above the configured
		// limit, the same parameters move to a form-encoded POST body.
		if (query.length() < DrasatorConfiguration.get().HTTP_MAX_HTTP_GET_QUERY_LENGTH) {
            final String uriBase = (txId == null
                                    ? txlessQueryURIBase
                                    : new StringBuilder().append(baseWithSlash).append(txId).append("/").append("query").toString());

            final URI queryURI = uri(uriBase, aParams);
            return new HttpGet(queryURI);
		}
        else {
			final URI queryURI = URI.create(txId == null
                                            ? txlessQueryURIBase
                                            : new StringBuilder().append(baseWithSlash).append(txId.toString())
                                                    .append("/").append("query").toString());

            final HttpPost post = new HttpPost(queryURI);

			final HttpEntity entity = new StringEntity(URLEncodedUtils.format(aParams, Charsets.UTF_8.displayName()),
					ContentType.APPLICATION_FORM_URLENCODED);

			post.setEntity(entity);
			return post;
		}
	}

	/**
	 * Runs with no bindings and no dataset.
	 */
	public Boolean executeUpdate(final String query, final String theBaseURI) throws DrasatorException {
		return executeUpdate(query, theBaseURI, Maps.<String, Value>newHashMap(), Datasets.NO_DATASET);
	}
	
	/**
	 * Always a form POST to the update endpoint, outside any transaction. Default and named graphs
	 * become using-graph-uri and using-named-graph-uri; the dataset's remove graphs and its insert
	 * graph are also sent as using-graph-uri.
	 */
	public Boolean executeUpdate(final String query, 
								 final String theBaseURI, 
								 final Map<String, Value> theBindings,
								 final Dataset theDataset) throws DrasatorException {
		final HttpPost aPostRequest = new HttpPost(updateURI);

		final List<BasicNameValuePair> aParams = Lists.newArrayList();
		aParams.add(new BasicNameValuePair("update", query));
		if (theBaseURI != null) {
			aParams.add(new BasicNameValuePair("baseURI", theBaseURI));
		}
		
		if (theDataset != null && theDataset != Datasets.NO_DATASET) {
			for (final org.openrdf.model.URI aURI : theDataset.getDefaultGraphs()) {
				aParams.add(new BasicNameValuePair("using-graph-uri", aURI.stringValue()));
			}
			
			for (final org.openrdf.model.URI aURI : theDataset.getNamedGraphs()) {
				aParams.add(new BasicNameValuePair("using-named-graph-uri", aURI.stringValue()));
			}
			
			for (final org.openrdf.model.URI aURI : theDataset.getDefaultRemoveGraphs()) {
				aParams.add(new BasicNameValuePair("using-graph-uri", aURI.stringValue()));
			}
			
			if (theDataset.getDefaultInsertGraph() != null) {
				aParams.add(new BasicNameValuePair("using-graph-uri", theDataset.getDefaultInsertGraph().stringValue()));
			}
		}

		final HttpEntity aReqEntity = new StringEntity(URLEncodedUtils.format(aParams, Charsets.UTF_8.displayName()),
				ContentType.APPLICATION_FORM_URLENCODED);
		aPostRequest.setEntity(aReqEntity);

		aPostRequest.addHeader(ACCEPT_BOOLEAN_HEADER);

        maybeAssertBindings(aPostRequest, theBindings);

		final HttpResponse response = execute(aPostRequest, "update query");
		final int aStatusCode = response.getStatusLine().getStatusCode();
		consume(response);
		// execute has already thrown for statuses of 300 or more, so false means a success code
		// other than 200, such as 204.
		return aStatusCode == 200;
	}

	/**
	 * Called to terminant (rollback) a tx over a net.
	 */
	public void rollbackTransaction(final UUID txId) throws DrasatorException {
		// Fails before any URI is built or any request is sent.
		if (txId == null) {
			throw new NullPointerException();
		}
		final URI rollbackURI = URI.create(rollbackTxURIBase+txId.toString());
		final HttpPost post = new HttpPost(rollbackURI);
        consume(execute(post, "transaction rollback"));
	}

	public long size() throws DrasatorException {
		final HttpGet get = new HttpGet(sizeURI);
		// Asks the server to close the connection after this reply instead of keeping it in the
		// pool.
		get.setHeader("Connection", "close");
		final HttpResponse response = execute(get, "size query");
		final HttpEntity entity = response.getEntity();
		try {
			if (entity == null) {
				throw new DrasatorException("Empty response to size query");
			} else {
				try {
					// The body must be a plain decimal long; any other text becomes "Malformed
					// response to size query".
					return Long.parseLong(EntityUtils.toString(entity, Charsets.UTF_8));
				} catch (final IOException e) {
					throw new DrasatorException("Error parsing response to size query", e);
				} catch (final NumberFormatException e) {
					throw new DrasatorException("Malformed response to size query", e);
				}
			}
		} finally {
			// Drains the body quietly on every path, including the empty and malformed cases.
			if (entity != null) {
				EntityUtils.consumeQuietly(entity);
			}
		}
	}

	public void home() throws DrasatorException {
		// A HEAD request, so no body is expected; success means the base URL answered with a
		// status below 300.
		final HttpHead get = new HttpHead(homeURI);
		get.setHeader("Accept", "text/html");
		final HttpResponse response = execute(get, "connect");
		try {
			checkResponseCode("Could not contact server.", response);
            // Releases the connection; any non-Drasator failure here is wrapped in a
            // DrasatorException.
            consume(response);
		} catch (final Exception e) {
            Throwables.propagateIfInstanceOf(e, DrasatorException.class);
			throw new DrasatorException(e);
		}
	}
}
